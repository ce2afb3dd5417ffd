/*
 * Where the user queues: queID, position, queuingTime; queID 0 means not queuing.
 */
package com.qualerex.cloudroomvideosdk.model;

public class QueuingInfo {
    public int queID = 0;
    public int position = 0;
    public int queuingTime = 0;
}
