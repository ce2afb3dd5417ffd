/*
 * Holds one queue's numeric ID and name, defaulting to 0 and null.
 */
package com.qualerex.cloudroomvideosdk.model;

public class QueueInfo {
    public int queID = 0;
    public String name = null;
}
