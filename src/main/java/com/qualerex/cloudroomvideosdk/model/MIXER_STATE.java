/*
 * Declares no constants, so the only value it can take is null.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum MIXER_STATE {
}
