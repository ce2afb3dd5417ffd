/*
 * Holds a meeting's numeric ID and password, defaulting to 0 and null.
 */
package com.qualerex.cloudroomvideosdk.model;

public class MeetInfo {
    public int ID = 0;
    public String pswd = null;
}
