/*
 * Empty class: it declares no members, and its instances store nothing.
 */
package com.qualerex.cloudroomvideosdk.model;

public class NetDiskDocFilePageInfo {
}
