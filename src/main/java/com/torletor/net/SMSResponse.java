/*
 * Reads an SMS gateway reply, treating ErrorCode 0 as success and ErrorMessage as the message; the
 * int constructor holds only an HTTP error code.
 */
package com.torletor.net;

import android.util.Log;

import org.json.JSONObject;

public class SMSResponse extends BaseResponse {
    private static final String TAG = "SMSResponse";
    public SMSResponse(JSONObject response) {
        super(response);
        try {

            int code = response.getInt("ErrorCode");
            success = code == 0;
            message = response.getString("ErrorMessage");

        } catch (Exception ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }
    }

    public SMSResponse(int responseCode) {
        super(responseCode);
    }
}
