/*
 * Fetches a GCM registration token, stores it in preferences and reports the outcome on the event
 * bus as a GCMResponse. A successful response carries the token. Any exception instead produces a
 * failure response that carries the exception message and no token.
 */
package com.torletor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.torletor.net.GCMResponse;
import com.torletor.utility.BusProvider;
import com.elvadex.TwistApplication;

public class RegisterIntentService extends IntentService {

	private static final String TAG = RegisterIntentService.class.getSimpleName();
	private String projectId = "YOUR_GCM_SENDER_ID";
	private GCMResponse gcmResponse;

	public RegisterIntentService() {
		super("RegisterIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		registerGCM();
	}

	private void registerGCM() {

		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// getToken blocks on the network; onHandleIntent runs on the IntentService worker
			// thread, so the main thread is not held.
			String token = instanceID.getToken(projectId, "GCM", null);

			TwistApplication.getInstance().getPrefManager().setGcmId(token);
			// The token is sent to the server only once a user id exists; the bus event carries it
			// either way.
			if(!TwistApplication.getInstance().getPrefManager().getUserId().isEmpty()) {
				sendRegistrationToServer(token);
				TwistApplication.getInstance().getPrefManager().setIsSentGCmTokenToServer(true);

			}
			gcmResponse = new GCMResponse(null);
			gcmResponse.setSuccess(true);
			gcmResponse.setMessage("Registered Successfully.");
			gcmResponse.setGcmId(token);

		} catch (Exception e) {

			Log.e(TAG, "Failed to complete token refresh", e);
			gcmResponse = new GCMResponse(null);
			gcmResponse.setSuccess(false);
			gcmResponse.setMessage(e.getMessage());
		}
		// The response is posted on both the success and the failure path, so a bus subscriber
		// receives one response per registration attempt.
		BusProvider.getInstance().post(gcmResponse);
	}

	private void sendRegistrationToServer(String token) {
		// Add custom implementation, as needed.
	}

}
