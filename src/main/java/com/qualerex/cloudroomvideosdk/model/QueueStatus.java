/*
 * Holds a queue ID and its wait_num value, both defaulting to 0.
 */
package com.qualerex.cloudroomvideosdk.model;

public class QueueStatus {
    public int queID = 0;
    public int wait_num = 0;
}
