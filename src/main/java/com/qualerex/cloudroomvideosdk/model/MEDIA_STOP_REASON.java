package com.qualerex.cloudroomvideosdk.model;

public enum MEDIA_STOP_REASON {
    /**
     * This is the only constant, so a reason is this or null.
     */
    MEDIA_CLOSE     //stopped by the user who plays it
}
