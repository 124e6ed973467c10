package com.torletor.net;

import org.json.JSONObject;

/**
 * Outcome of a backend call. The subclasses parse the reply; the int constructor is for a request
 * that got no reply (-1) or an HTTP error code.
 */
public class BaseResponse {
    protected boolean success;
    protected String message;

    public BaseResponse(JSONObject response) {
    }

    public BaseResponse(int responseCode) {
        success = false;
        message = responseCode == -1 ? "Unable to reach the server, please try again"
                : "Server error " + responseCode + ", please try again";
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
