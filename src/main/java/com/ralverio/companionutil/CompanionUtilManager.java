package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The app's entry to the companion library. Requests go through CompanionUtilDummyActivity with
 * the request code plus the offset given here, and come back to the app's onActivityResult, where
 * getResult() reads them.
 */
public class CompanionUtilManager {
	static final int REQUEST_BIND_SERVICE = 259;
	static final int REQUEST_UNBIND_SERVICE = 260;
	static final int REQUEST_SIGNIN = 261;
	static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;

	/** The stored access token has expired: sign in again. */
	static final int ERROR_EXPIRED_ACCESS_TOKEN = 0x82200202;

	/** The last initial info set, read by the sign-in activity. */
	static CompanionUtilInitialInfo sInitialInfo = null;

	private final int mRequestCodeOffset;
	private Activity mActivity = null;
	private Handler mHandler = null;
	private ICompanionUtilSessionService mService = null;

	/** Hands the session service's results on to the app's handler. */
	private final ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
		@Override
		public void onResultReady(int command, Object result) {
			mHandler.sendMessage(mHandler.obtainMessage(command, result));
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			mService.registerCallback(mCallback);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	public CompanionUtilManager(int requestCodeOffset) {
		mRequestCodeOffset = requestCodeOffset;
	}

	/** Base URL of the sign-in service and the web API: the system property companionutil.server.url. */
	static String serverUrl() {
		return System.getProperty("companionutil.server.url", "http://localhost:8787");
	}

	public void setInitialInfo(CompanionUtilInitialInfo initialInfo) throws CompanionUtilException {
		if (initialInfo == null) {
			throw new CompanionUtilException("initial info is null");
		}
		if (initialInfo.getClientId().isEmpty()) {
			throw new CompanionUtilInitialInfoException("client id is empty", CompanionUtilInitialInfoException.ERROR_CLIENT_ID);
		}
		if (initialInfo.getClientSecret().isEmpty()) {
			throw new CompanionUtilInitialInfoException("client secret is empty", CompanionUtilInitialInfoException.ERROR_CLIENT_SECRET);
		}
		sInitialInfo = initialInfo.clone();
	}

	/** Binds the session service to the activity; the outcome comes back as REQUEST_BIND_SERVICE. */
	public void bindService(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		boolean bound = activity.bindService(new Intent(activity, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
		startDummy(REQUEST_BIND_SERVICE, bound ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	}

	public void unbindService() throws CompanionUtilException {
		checkBound();
		if (mService != null) {
			mService.unregisterCallback(mCallback);
			mService = null;
		}
		mActivity.unbindService(mConnection);
		mActivity = null;
	}

	public void signin() throws CompanionUtilException {
		checkBound();
		startDummy(REQUEST_SIGNIN, 0);
	}

	public void signinAsAnotherUser() throws CompanionUtilException {
		checkBound();
		startDummy(REQUEST_SIGNIN_AS_ANOTHER_USER, 0);
	}

	private void checkBound() throws CompanionUtilException {
		if (mActivity == null) {
			throw new CompanionUtilException("service is not bound");
		}
	}

	private void startDummy(int requestCode, int resultCode) {
		Intent intent = new Intent(mActivity, CompanionUtilDummyActivity.class);
		intent.putExtra("request_code", requestCode);
		intent.putExtra("result_code", resultCode);
		mActivity.startActivityForResult(intent, requestCode + mRequestCodeOffset);
	}

	/**
	 * An Integer (the result code) for bind and unbind, CompanionUtilSigninData for the sign-in
	 * requests, null for any other request code.
	 */
	public Object getResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode - mRequestCodeOffset) {
		case REQUEST_BIND_SERVICE:
		case REQUEST_UNBIND_SERVICE:
			return Integer.valueOf(resultCode);
		case REQUEST_SIGNIN:
		case REQUEST_SIGNIN_AS_ANOTHER_USER:
			CompanionUtilSigninData signinData = data == null ? null : (CompanionUtilSigninData) data.getSerializableExtra("SigninData");
			if (signinData == null) {
				signinData = new CompanionUtilSigninData();
				signinData.setError(resultCode);
			}
			return signinData;
		default:
			return null;
		}
	}

	public boolean isSignin() {
		return CompanionUtilStoreToken.getInstance().hasAccessToken();
	}

	public String getAccessToken() {
		return CompanionUtilStoreToken.getInstance().getAccessToken();
	}

	public String getOnlineId() {
		return CompanionUtilStoreToken.getInstance().getOnlineId();
	}

	/**
	 * Sends the request, whose URI is relative to the API group, to the web API with the access
	 * token, and returns what the handler makes of the answer.
	 */
	public <T> T psnWebApiSendRequest(String apiGroup, AndroidHttpClient client, HttpRequestBase request,
			ResponseHandler<? extends T> handler)
			throws CompanionUtilWebApiException, CompanionUtilNotSigninException, IOException, URISyntaxException {
		CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
		if (!token.hasAccessToken()) {
			throw new CompanionUtilNotSigninException("not signed in");
		}
		if (token.isExpired()) {
			throw new CompanionUtilWebApiException("access token expired", ERROR_EXPIRED_ACCESS_TOKEN, null);
		}
		request.setURI(new URI(serverUrl() + "/" + apiGroup + "/").resolve(request.getURI()));
		request.addHeader("Authorization", "Bearer " + token.getAccessToken());
		return client.execute(request, handler);
	}
}
