/*
 * Video formats with integer codes that RawFrame converts to and from its fmt field.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum VIDEO_FORMAT {
    VFMT_UNKNOW(-1),
    VFMT_YUV420P(0),
    VFMT_ARGB32(2),
    VFMT_H264(3);

    private int value;

    private VIDEO_FORMAT(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    private int VIDEO_FORMAT_value() {
        return value();
    }


    /**
     * Linear search by code; an unmatched code such as 1 yields VFMT_YUV420P, not VFMT_UNKNOW.
     */
    protected static VIDEO_FORMAT valueOf(int value) {
        VIDEO_FORMAT tmp = VFMT_YUV420P;
        VIDEO_FORMAT[] vals = VIDEO_FORMAT.values();
        for (VIDEO_FORMAT val : vals) {
            if (val.value() == value) {
                tmp = val;
                break;
            }
        }
        return tmp;
    }
}
