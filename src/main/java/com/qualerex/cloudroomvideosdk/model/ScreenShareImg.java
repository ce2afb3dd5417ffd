/*
 * Int pixel array with its width and height, passed to the native RGB getters.
 */
package com.qualerex.cloudroomvideosdk.model;

public class ScreenShareImg {
    public int[] rgbDat = null;
    public int rgbWidth = 0;
    public int rgbHeight = 0;
}
