package com.qualerex.cloudroomvideosdk.model;

/**
 * The order is the native level number (QualerexVideoSDK.writeLog passes the ordinal).
 */
public enum SDK_LOG_LEVEL_DEF {
    /**
     * DEBUG is ordinal 0 and CRIT is 4. Inserting a constant shifts every later level.
     */
    SDKLEVEL_DEBUG,
    SDKLEVEL_INFO,
    SDKLEVEL_WARN,
    SDKLEVEL_ERR,
    SDKLEVEL_CRIT
}
