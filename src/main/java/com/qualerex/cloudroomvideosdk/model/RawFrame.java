/*
 * One frame's bytes, format, size and timestamp, with fmt also exposed as an int code through
 * private accessors.
 */
package com.qualerex.cloudroomvideosdk.model;

public class RawFrame {
    public byte[] dat;
    public VIDEO_FORMAT fmt;
    public int frameWidth;
    public int frameHeight;
    public long frmTime;
    public int camShowNo;

    /**
     * Keeps the current array when the length matches, otherwise allocates one of that length.
     */
    private byte[] getDat(int length) {
        if (dat == null || dat.length != length) {
            dat = new byte[length];
        }
        return dat;
    }

    private int RawFrame_getFmt() {
        return fmt.value();
    }

    private void RawFrame_setFmt(int fmt) {
        this.fmt = VIDEO_FORMAT.valueOf(fmt);
    }
}
