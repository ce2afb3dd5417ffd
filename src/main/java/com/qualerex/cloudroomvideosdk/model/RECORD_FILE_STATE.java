/*
 * An enum declaring no constants, so its variables are always null.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum RECORD_FILE_STATE {
}
