/*
 * Names one video by user and camera number. Equal fields mean equal IDs, so lists and hash sets
 * match by value.
 */
package com.qualerex.cloudroomvideosdk.model;

public class UsrVideoId {
    public String userId = null;
    public short videoID = -1;

    public UsrVideoId() {
    }

    public UsrVideoId(String userId, short videoID) {
        this.userId = userId;
        this.videoID = videoID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UsrVideoId)) {
            return false;
        }
        UsrVideoId other = (UsrVideoId) o;
        return videoID == other.videoID && (userId == null ? other.userId == null : userId.equals(other.userId));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal IDs build the same text, e.g. "u1.2", and hence the same
        // hash.
        return (userId + "." + videoID).hashCode();
    }

    @Override
    public String toString() {
        return userId + "." + videoID;
    }
}
