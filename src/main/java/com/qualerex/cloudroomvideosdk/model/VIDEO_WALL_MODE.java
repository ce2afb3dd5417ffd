/*
 * An enum with no constants; only null fits a variable of it.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum VIDEO_WALL_MODE {
}
