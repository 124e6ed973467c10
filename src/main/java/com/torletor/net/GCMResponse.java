/*
 * Holds a GCM id that neither constructor parses; it stays null until setGcmId is called.
 */
package com.torletor.net;

import org.json.JSONObject;

public class GCMResponse extends BaseResponse {
    private String gcmId;

    public GCMResponse(JSONObject responseObject) {
        super(responseObject);
    }

    public GCMResponse(int errorCode) {
        super(errorCode);
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }
}
