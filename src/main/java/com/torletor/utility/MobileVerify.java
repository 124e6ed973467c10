/*
 * Verifies a phone number by texting a random six-digit code and waiting for that code to come
 * back to the device. A click on the verify view checks the typed number against Patterns.PHONE
 * and asks for RECEIVE_SMS if needed. sendOTP then builds the message, posts it through
 * HttpUtility and, when the reply's ErrorCode is 0, starts waitForOTP. The nested SmsReceiver
 * parses incoming texts and rebroadcasts the code locally. The fragment's own receiver, registered
 * only between onResume and onPause, compares that code to otpMessage and on a match stores the
 * number and calls SplashActivity.moveToApp. otpMessage, otpVerified and loginDialog are shared by
 * the UI thread, the background tasks and that receiver.
 */
package com.torletor.utility;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.elvadex.R;
import com.elvadex.SplashActivity;
import com.elvadex.TwistApplication;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerify extends UtillFragment {

		public static final String TAG = MobileVerify.class.getSimpleName();

		/**
		 * Activity Broadcast Tags
		 */
		public final static String SMS_BROADCAST_TAG = "SMS_BROADCAST_TAG";
		public final static String MESSAGE = "message";

		private ProgressDialog loginDialog;
		private EditText mobileNo;
		private String mobileNoString;
		private TextView verify;
		/**
		 * Code generated in sendOTP's background step; it stays 0 until then, and the receiver
		 * ignores incoming codes while it is 0.
		 */
		private int otpMessage;
		/**
		 * Last code rebroadcast by SmsReceiver; the extra defaults to 0 when missing, which the
		 * receiver treats as no code.
		 */
		private int smsMessage;
		/**
		 * Set by the receiver on a match and polled by waitForOTP's loop; cleared after a
		 * successful wait so a later round starts unverified.
		 */
		private boolean otpVerified;
		private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 101;

		/**
		 * Created once in onCreate and kept with the retained instance, so the same object is
		 * registered in onResume and unregistered in onPause.
		 */
		private BroadcastReceiver smsReceiver;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			smsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "SMS Received");

					smsMessage = intent.getIntExtra(MESSAGE,0);
					// Both values must be nonzero: 0 means either no extra in the intent or no
					// code generated yet, so a broadcast that arrives before sendOTP cannot verify
					// anything.
					if(smsMessage!=0 && otpMessage!=0){
						if(smsMessage==otpMessage)
						{
							otpVerified = true;
							Toast.makeText(getActivity(),"Otp verified Successfull",Toast.LENGTH_LONG).show();
							// Persists the number captured on the verify click before handing
							// control to the host, which must be a SplashActivity for the cast to
							// hold.
							TwistApplication.getInstance().getPrefManager().setMobileNo(mobileNoString);
							System.out.println("Message Broadcast Received ");
							((SplashActivity)getActivity()).moveToApp();
						}
					}

				}
			};

			// Keeps this instance, and with it the receiver, the pending code and the entered
			// number, across configuration changes instead of recreating them.
			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			View view = inflater.inflate(R.layout.mobile_verification_fragment, container, false);

			verify = (TextView)view.findViewById(R.id.verify);
			mobileNo = (EditText) view.findViewById(R.id.mobileNo);

			mobileNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Reacts to a hardware Enter key or the keyboard's Done action; a valid number
					// is only stored here, and sending starts only from the verify click.
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
						if(Patterns.PHONE.matcher(mobileNo.getText()).matches()){
							mobileNoString = mobileNo.getText().toString();
						}
						else{
							Toast.makeText(getActivity(),"Please Enter a valid mobile no",Toast.LENGTH_LONG).show();
						}
					}
					// Returning false leaves the event unconsumed, so the default editor handling
					// still runs.
					return false;
				}
			});

			verify.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The number is re-read and re-validated on each click rather than relying on
					// the value captured by the editor action.
					if(Patterns.PHONE.matcher(mobileNo.getText()).matches()){
						mobileNoString = mobileNo.getText().toString();
						checkSMSPermission();
					}
					else{
						Toast.makeText(getActivity(),"Please Enter a valid mobile no",Toast.LENGTH_LONG).show();
					}
				}
			});

			return view;
		}


	/**
	 * Sends the code straight away when RECEIVE_SMS is already granted; otherwise it asks for the
	 * permission, and onRequestPermissionsResult continues with sendOTP once it is granted.
	 */
	public void checkSMSPermission() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
		}
		else{
			sendOTP();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_RECEIVE_SMS: {
				// An empty grantResults array counts as a denial, the same as an explicit refusal.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendOTP();

				} else {
					Toast.makeText(getActivity(),"You require SMS permission for receive otp",Toast.LENGTH_LONG).show();
				}
				return;
			}

		}
	}

		@Override
		public void fragmentVisible() {
			getActivity().setTitle("Verify Mobile");
		}

		@Override
		public void placeFound(Place place) {

		}

		@Override
		public void onResume() {
			getActivity().setTitle("Verify Mobile");
			super.onResume();
			// Codes are received only while the fragment is resumed, so a text that arrives while
			// it is paused is dropped even though waitForOTP keeps counting down.
			LocalBroadcastManager.getInstance(getActivity()).
					registerReceiver(smsReceiver,
							new IntentFilter(SMS_BROADCAST_TAG));
		}

		@Override
		public void onPause() {
			super.onPause();
			LocalBroadcastManager.getInstance(getActivity()).
					unregisterReceiver(smsReceiver);
		}

		/**
		 * Runs in three phases. The UI thread shows a non-cancelable progress dialog, and the
		 * background thread generates the code and calls the gateway. onPostExecute then either
		 * shows the gateway's error text or starts waiting for the reply SMS.
		 */
		private void sendOTP(){
			AsyncTask<Void, Void, Boolean> AsyncTask = new AsyncTask<Void, Void, Boolean>() {
				// Error text set in the background step and shown by onPostExecute when sending
				// fails.
				String message = "";

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// Stored in the shared field so onPostExecute can dismiss it; waitForOTP later
					// replaces it with its own dialog.
					loginDialog = new ProgressDialog(getActivity());
					loginDialog.setMessage("Registering....");
					loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					loginDialog.setCancelable(false);
					loginDialog.setCanceledOnTouchOutside(false);
					loginDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {


					String url = "https://sms-gateway.example/SendSms.php?mobileNo=mobileNoString&message=message_to_fill";
					// The template's placeholders are filled by plain string replacement.
					url = url.replace("mobileNoString",mobileNoString);
					SecureRandom r = new SecureRandom();
					// nextInt(999999 - 123456) yields 0 to 876542, so the code lies in
					// 123456..999998 and always has six digits, which SmsReceiver's six-character
					// parse relies on.
					otpMessage =  123456 + r.nextInt(999999-123456);
					// Spaces are pre-encoded as %20, and no separator follows the code. Code
					// 482913, for example, reads "is 482913Please", and the receiver cuts exactly
					// six characters after the prefix.
					url = url.replace("message_to_fill","Dear%20Customer%20your%20One-Time%20password(OTP)%20is%20"+otpMessage+"Please%20enter%20the%20otp%20to%20proceed");
					System.out.println("url "+url);
					String resp = HttpUtility.postData(url, null);
					System.out.println("response "+resp);
					try {
						JSONObject object = new JSONObject(resp);
						// ErrorCode 0 is the only success. Any other value returns false with the
						// gateway's ErrorMessage, and an unparsable reply or a missing key lands
						// in the catch with a generic message.
						int errorCode =	object.getInt("ErrorCode");
						if(errorCode==0)
							return true;
						else
							message = object.getString("ErrorMessage");



					} catch (JSONException e) {
						e.printStackTrace();
						message = "Unable to send OTP, please try again";
					}

					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// result is the Boolean from doInBackground: false shows the stored error, and
					// true moves on to waiting for the code to come back.
					loginDialog.dismiss();
					if(!result)
					{
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
					else{
						waitForOTP();
					}
					super.onPostExecute(result);
				}
			};
			AsyncTask.execute();
		}

		/**
		 * Waits up to 30 seconds behind a non-cancelable dialog. It does not verify anything
		 * itself; it only watches otpVerified, which the fragment's receiver sets.
		 */
		private void waitForOTP(){

			AsyncTask<Void, Void, Boolean> AsyncTask = new AsyncTask<Void, Void, Boolean>() {
				long timeInMillis;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					long now = System.currentTimeMillis();
					// The deadline is fixed on the UI thread before the loop starts. For example,
					// now = 1,000,000 ms gives 1,030,000 ms, which allows roughly thirty
					// one-second passes.
					timeInMillis  =  now + (30 * 1000);

					loginDialog = new ProgressDialog(getActivity());
					loginDialog.setMessage("Waiting For OTP....");
					loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					loginDialog.setCancelable(false);
					loginDialog.setCanceledOnTouchOutside(false);
					loginDialog.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {


					// Poll once a second until the OTP arrives or the timeout passes
					while (System.currentTimeMillis() < timeInMillis) {

						// Checked before each sleep, so a match is noticed within about one second
						// of the receiver setting the flag.
						if(otpVerified){
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}


					}
					// Returns the flag rather than true, so a timeout yields false even though the
					// loop ended normally.
					return otpVerified;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					loginDialog.dismiss();
					if(!result)
					{
						Toast.makeText(getActivity(), "Unable To Receive Otp try again", Toast.LENGTH_LONG).show();
					}
					else{
						otpVerified = false;
					}
					super.onPostExecute(result);
				}
			};
			AsyncTask.execute();
		}


		/**
		 * Public and static, so it can be created without a fragment instance; it only extracts
		 * the code and forwards it through a local broadcast.
		 */
		public static class SmsReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle bundle = intent.getExtras();
				SmsMessage[] msgs;
				String str = "";
				if (bundle != null) {
					// Each PDU is one part of the incoming SMS, and each part is decoded and
					// checked on its own.
					Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						str += "SMS from " + msgs[i].getOriginatingAddress();
						str += " : ";
						System.out.println("msgs[i].getOriginatingAddress() "+msgs[i].getOriginatingAddress());
						// Only senders whose address ends with the fixed suffix are parsed for a
						// code; other texts are appended to the summary but produce no broadcast.
						if(msgs[i].getOriginatingAddress().endsWith("-ELVADEX")){
							String msgBody= msgs[i].getMessageBody();

							String otpPrefix = "(OTP) is ";
							int index = msgBody.indexOf(otpPrefix);

							String subString;
							// The OTP is the six characters following the prefix
							int pos = index+otpPrefix.length();
							try {
								// The code is the six characters right after "(OTP) is ", so
								// "(OTP) is 482913Please" gives "482913". Any substring or
								// number-format failure is caught and logged, and no broadcast is
								// sent.
								subString = msgBody.substring(pos,pos+6);
								int smscode = Integer.parseInt(subString);
								sendBroadCast(smscode, context);
							}catch (Exception e){
								System.out.println(" "+e.getMessage());
							}
						}

						str += msgs[i].getMessageBody().toString();
						str += "\n";
					}

				}

			}

			/**
			 * Sends the code under SMS_BROADCAST_TAG with the MESSAGE key, the same action and key
			 * that the fragment's receiver filters on and reads.
			 */
			private void sendBroadCast(int smscode,Context context) {
				Log.d(MobileVerify.TAG, "sendBroadCast");
				Intent in = new Intent();
				in.setAction(SMS_BROADCAST_TAG);
				in.putExtra(MESSAGE, smscode);
				LocalBroadcastManager.getInstance(context).sendBroadcast(in);

			}

		}

	}
