/*
 * Holds the url, access token and three params that Business.parseHelpArgs fills from JSON, and
 * can return the params as a string map.
 */
package com.app.demo;

import java.util.HashMap;
import java.util.Map;

public class HelpBean {
    public String url;
    public String access_token;
    public Params params = new Params();

    @Override
    public String toString() {
        return "HelpBean{" +
                "url='" + url + '\'' +
                ", access_token='" + access_token + '\'' +
                ", params=" + params +
                '}';
    }

    public Map<String, String> getMapParams() {
        Map<String, String> stringStringMap = new HashMap<>();
        // Each call builds a new map; with params set all three keys are present, null for
        // unassigned fields, and it is empty only if params was nulled.
        if (params != null) {
            stringStringMap.put("user_id", params.user_id);
            stringStringMap.put("source_type", params.source_type);
            stringStringMap.put("pkvalue", params.pkvalue);
        }
        return stringStringMap;
    }

    /**
     * Non-static inner class, so each Params needs an enclosing HelpBean to be created.
     */
    public class Params {
        public String user_id;
        public String source_type;
        public String pkvalue;

        @Override
        public String toString() {
            return "Params{" +
                    "user_id='" + user_id + '\'' +
                    ", source_type='" + source_type + '\'' +
                    ", pkvalue='" + pkvalue + '\'' +
                    '}';
        }
    }
}
