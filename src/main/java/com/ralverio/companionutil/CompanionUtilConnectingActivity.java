/*
 * Binds to the session service, reads the server it holds, and runs a TCP login to that server on
 * a worker thread. The outcome is posted back to the UI thread, which either records success in
 * the service and the preferences or returns the error code to the caller. Binding is the trigger:
 * nothing starts until onServiceConnected, and the server is read only once, there.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Logs in to the server chosen in the session service: sends CompanionUtilPacketLoginRequest over
 * TCP and reads CompanionUtilPacketLoginResult. Finishes with RESULT_OK, or with 3 and the
 * "errorDetail" extra (the console's result, or the network error).
 */
public class CompanionUtilConnectingActivity extends Activity {
	private static final String TAG = "CompanionUtilConnectingActivity";

	static final int RESULT_SESSION_FAILED = 3;
	/**
	 * This detail code covers every socket or packet failure, and the sign-in activity reuses it
	 * for its own network errors.
	 */
	static final int ERROR_DETAIL_NETWORK = -2131228671;
	/**
	 * In milliseconds, applied both to the connect and to each blocking read, so a silent console
	 * fails the login after about five seconds per step instead of hanging.
	 */
	private static final int TIMEOUT = 5000;

	private CompanionUtilSessionService mService = null;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			final CompanionUtilServerData server = mService.getServerData();
			// Socket work must stay off the main thread, so login runs here and finishWith is
			// handed back through runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final int result = login(server);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishWith(server, result);
						}
					});
				}
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "start_mode " + getIntent().getIntExtra("start_mode", 0));
		bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			unbindService(mConnection);
			mService = null;
		}
	}

	/** The console's login result, 0 for success, or ERROR_DETAIL_NETWORK. */
	private static int login(CompanionUtilServerData server) {
		// readFully blocks until exactly SIZE_PACKET bytes arrive. A closed stream (EOFException),
		// a read timeout or a packet that fails to parse all end in the catch and become
		// ERROR_DETAIL_NETWORK.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(server.getIpAddress(), server.getPort()), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			CompanionUtilPacketLoginRequest request = new CompanionUtilPacketLoginRequest(
					CompanionUtilPacketLoginRequest.INFO_DEVICE_ANDROID, CompanionUtilStoreToken.getInstance().getOnlineId(),
					Build.MODEL, Build.VERSION.RELEASE, Build.MODEL, "", "");
			socket.getOutputStream().write(request.getBytes());
			byte[] packet = new byte[CompanionUtilPacketLoginResult.SIZE_PACKET];
			new DataInputStream(socket.getInputStream()).readFully(packet);
			CompanionUtilPacketLoginResult result = new CompanionUtilPacketLoginResult(ByteBuffer.wrap(packet));
			CompanionUtilLogUtil.d(TAG, "login " + result);
			return result.getResult();
		} catch (IOException | CompanionUtilPacketCreateException e) {
			CompanionUtilLogUtil.e(TAG, "login " + e);
			return ERROR_DETAIL_NETWORK;
		}
	}

	private void finishWith(CompanionUtilServerData server, int result) {
		if (result == 0) {
			// The service may have disconnected while the login ran; then only the preference is
			// stored, and command 0 keeps returning an empty array.
			if (mService != null) {
				mService.setConnected();
			}
			CompanionUtilConnectedDevice.set(this, server.getGuid());
			setResult(RESULT_OK);
		} else {
			Intent intent = new Intent();
			intent.putExtra("errorDetail", result);
			setResult(RESULT_SESSION_FAILED, intent);
		}
		finish();
	}
}
