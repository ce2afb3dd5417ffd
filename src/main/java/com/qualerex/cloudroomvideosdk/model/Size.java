/*
 * Width and height pair, both 0 by default; notifyMediaOpened reports one.
 */
package com.qualerex.cloudroomvideosdk.model;

public class Size {
    public int width = 0;
    public int height = 0;
}
