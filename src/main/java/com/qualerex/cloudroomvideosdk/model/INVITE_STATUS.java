/*
 * No constants, so notifyCallMorePartyStatus can only ever receive null here.
 */
package com.qualerex.cloudroomvideosdk.model;

public enum INVITE_STATUS {
}
