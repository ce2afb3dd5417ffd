/*
 * Frame holder: byte buffer, width, height and frameTime, all empty by default.
 */
package com.qualerex.cloudroomvideosdk.model;

public class MediaFrame {
    public byte[] buf = null;
    public int w = 0;
    public int h = 0;
    public long frameTime = 0;
}
