/*
 * Form input is read on the UI thread, the HTTP exchange runs on a worker thread, and the result
 * is posted back to finish the activity. The result code is the data's error field itself, so
 * success returns Activity.RESULT_OK and any failure returns ERROR_SIGNIN_FAILED.
 * CompanionUtilManager.getResult reads the same "SigninData" extra.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in to the console network's sign-in service (CompanionUtilManager.serverUrl() + "/signin")
 * with the user and password typed in, and keeps the access token and online id in
 * CompanionUtilStoreToken. Finishes with RESULT_OK, or with 3; both carry a "SigninData" extra.
 */
public class CompanionUtilSigninActivity extends Activity {
	private static final String TAG = "CompanionUtilSigninActivity";

	static final int ERROR_SIGNIN_FAILED = 3;

	private EditText mUser;
	private EditText mPassword;
	private Button mButtonSignin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_ralverio_companionutil_layout_activity_signin);
		mUser = (EditText) findViewById(R.id.com_ralverio_companionutil_id_signin_user);
		mPassword = (EditText) findViewById(R.id.com_ralverio_companionutil_id_signin_password);
		mButtonSignin = (Button) findViewById(R.id.com_ralverio_companionutil_id_signin_button);
		mButtonSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled and never re-enabled, so a second tap cannot start a
				// parallel request; the activity finishes once the answer arrives.
				mButtonSignin.setEnabled(false);
				// The text is copied here so the worker thread never touches the views.
				final String user = mUser.getText().toString();
				final String password = mPassword.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						final CompanionUtilSigninData data = signin(user, password);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.putExtra("SigninData", data);
								setResult(data.getError(), intent);
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	private static CompanionUtilSigninData signin(String user, String password) {
		CompanionUtilSigninData data = new CompanionUtilSigninData();
		CompanionUtilInitialInfo info = CompanionUtilManager.sInitialInfo;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(CompanionUtilManager.serverUrl() + "/signin").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// When setInitialInfo never succeeded, sInitialInfo is null and an empty client_id is
			// sent instead.
			String form = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&client_id=" + URLEncoder.encode(info == null ? "" : info.getClientId(), "UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				JSONObject json = new JSONObject(read(connection.getInputStream()));
				// expires_in is in seconds. A missing or wrongly typed field throws JSONException
				// and is handled below as a network error.
				CompanionUtilStoreToken.getInstance().set(json.getString("access_token"), json.getString("online_id"), json.getLong("expires_in"));
				data.setError(RESULT_OK);
			} else {
				data.setError(ERROR_SIGNIN_FAILED);
				// The detail is the HTTP status itself, for example 401, so callers can tell a
				// refused sign-in from a network failure.
				data.setDetailError(status);
			}
		} catch (IOException | JSONException e) {
			CompanionUtilLogUtil.e(TAG, "signin " + e);
			data.setError(ERROR_SIGNIN_FAILED);
			// Connect or read failures and unparsable JSON all get the same detail code as a
			// failed console login.
			data.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);
		}
		return data;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream. The buffer is never empty, so a return of 0 does
			// not occur and the loop stops only at the end.
			for (int n; (n = stream.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
