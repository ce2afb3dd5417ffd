package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.QueueStatus;

/**
 * Adapter with empty bodies for every queue callback, so a subclass overrides only the events it
 * needs.
 */
public class CRQueueCallback implements QualerexQueue.QualerexQueueCallback
{
    public void initQueueDatRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void startQueuingRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    /**
     * This also answers QualerexQueue.refreshAllQueueStatus, once for each queue.
     */
    public void queueStatusChanged(QueueStatus queStatus) {}
}
