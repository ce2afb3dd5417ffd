/*
 * Current video session: meetingID, password, callID and peerID; meetingID 0 means none.
 */
package com.qualerex.cloudroomvideosdk.model;

public class VideoSessionInfo {
    public int meetingID = 0;
    public String meetingPswd = null;
    public String callID = null;
    public String peerID = null;
}
