/*
 * Holds the two init strings, sdkDatSavePath and oemID, as public fields.
 */
package com.qualerex.cloudroomvideosdk.model;

public class SdkInitDat {
    public String sdkDatSavePath = null;
    public String oemID = "";
}
