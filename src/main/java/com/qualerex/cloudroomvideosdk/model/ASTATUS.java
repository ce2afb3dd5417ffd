/*
 * An enum with no constants, so its variables can hold only null.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum ASTATUS {
}
