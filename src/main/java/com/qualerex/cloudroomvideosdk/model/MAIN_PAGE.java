/*
 * An enum with no constants; a variable of it holds only null.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum MAIN_PAGE {
}
