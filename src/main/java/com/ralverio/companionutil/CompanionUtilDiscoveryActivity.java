/*
 * Lists the servers that the session service finds and returns the one chosen to the caller.
 * onCreate binds the service. Once it is connected, the activity registers itself as callback and
 * starts discovery, and onResultReady forwards add, delete and change events through a main-thread
 * Handler into the list's adapter. Every exit puts a CompanionUtilServerData under the
 * "ServerData" extra: a clicked or automatically matched server carries error RESULT_OK, a cancel
 * carries an empty server with error 0, and a network failure carries error 3 under result code 3.
 * Discovery is stopped on pause and restarted on resume.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CompanionUtilDiscoveryActivity extends ListActivity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = "CompanionUtilDiscoveryActivity";

	/**
	 * These are the message codes onResultReady uses to pass each service event to the handler.
	 */
	private static final int MSG_ADD_SERVER = 0;
	private static final int MSG_DELETE_SERVER = 1;
	private static final int MSG_CHANGE_SERVER = 2;
	private ICompanionUtilSessionService mSessionServiceIf = null;
	private ArrayList<CompanionUtilServerData> mList = null;
	private CompanionUtilServerListAdapter mAdapter = null;

	private CompanionUtilDiscoveryHandler handler;
	private Button mButtonCancel;
	/**
	 * Set just before finish in onListItemClick and never cleared, so it affects only the pause
	 * that follows that click.
	 */
	private boolean mIsClickListener = false;

	/**
	 * Holds the activity weakly, so a queued message does not keep a destroyed activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	private static class CompanionUtilDiscoveryHandler extends Handler {
		private final WeakReference<CompanionUtilDiscoveryActivity> mActivity;

		public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
			mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilDiscoveryActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_ADD_SERVER:
					CompanionUtilLogUtil.d(TAG + ":addServer", ((CompanionUtilServerData) msg.obj).toString());
					activity.mAdapter.add((CompanionUtilServerData) msg.obj);
					// An added server whose GUID equals the value CompanionUtilConnectedDevice.get
					// returns is chosen without a click, giving the same result a list click
					// produces.
					if (CompanionUtilConnectedDevice.get(activity).equals(((CompanionUtilServerData) msg.obj).getGuid())) {
						CompanionUtilServerData serverData = (CompanionUtilServerData) msg.obj;
						Intent intent = new Intent();
						serverData.setError(Activity.RESULT_OK);
						serverData.setDetailError(0);
						intent.putExtra("ServerData", serverData);
						activity.setResult(RESULT_OK, intent);
						if (activity.mSessionServiceIf != null) {
							// Sent before finish; mIsClickListener is still false on this path, so
							// the onPause that follows also sends COMMAND_STOP_DISCOVERY.
							activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_STOP_DISCOVERY, null);
						}
						activity.finish();
					}
					break;

				case MSG_DELETE_SERVER:
					activity.mAdapter.remove((CompanionUtilServerData) msg.obj);
					break;

				case MSG_CHANGE_SERVER:
					activity.mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Without Wi-Fi (emulators excepted) mSessionServiceIf stays null, so later lifecycle
			// calls send no commands; onDestroy still unbinds.
			if (isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
				CompanionUtilLogUtil.d(TAG, "onServiceConnected");
				// The cast only succeeds for the service's local binder class, so the service
				// object is reached directly in the same process.
				mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
				mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);

				String result[] = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_START_DISCOVERY, null);
				// A first result of "false" means discovery did not start. The callback is
				// dropped, but mSessionServiceIf stays set, so later pause and resume calls still
				// send commands.
				if ((result != null) && (result[0].equals("false"))) {
					mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
					showNetworkErrorDialog();
				}

			} else {
				showNetworkErrorDialog();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, CompanionUtilSessionService.class);
		// The connection callback is delivered on the main thread after onCreate returns, so
		// handler and mAdapter below exist before onServiceConnected uses them.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		handler = new CompanionUtilDiscoveryHandler(this);
		// This must come before setContentView, or the window feature request throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.com_ralverio_companionutil_layout_activity_discovery);
		mList = new ArrayList<CompanionUtilServerData>();
		// mList backs the adapter; the handler changes it only through mAdapter's add and remove.
		mAdapter = new CompanionUtilServerListAdapter(this, R.layout.com_ralverio_companionutil_layout_column, mList);
		setListAdapter(mAdapter);

		mButtonCancel = (Button) findViewById(R.id.com_ralverio_companionutil_id_discovery_cancel_button);
		mButtonCancel.setOnClickListener(new OnButtonCancelClick());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// COMMAND_STOP_DISCOVERY is sent on every pause except the one that follows a list click;
		// onResume sends COMMAND_START_DISCOVERY again.
		if (mIsClickListener == false)
		{
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_STOP_DISCOVERY, null);
			}
		}
		// The callback is released only when finishing, so a plain pause keeps the service for
		// onResume. The binding made in onCreate is released in onDestroy.
		if (isFinishing()) {
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(this);
				mSessionServiceIf = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is null on the first resume, which runs before the service connects; discovery then
		// starts from onServiceConnected.
		if (mSessionServiceIf != null) {
			// Clears the list before reissuing COMMAND_START_DISCOVERY, so servers reported again
			// do not appear twice.
			mAdapter.clear();
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_START_DISCOVERY, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy");
		// Also reached without finishing, e.g. on a configuration change
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		// Runs even when onServiceConnected never arrived, matching the bind that onCreate makes
		// every time.
		unbindService(mConnection);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		CompanionUtilServerData serverData = (CompanionUtilServerData) l.getItemAtPosition(position);
		// Error 0 with RESULT_OK marks a real selection; mIsClickListener then stops onPause from
		// sending COMMAND_STOP_DISCOVERY.
		serverData.setError(Activity.RESULT_OK);
		serverData.setDetailError(0);
		CompanionUtilLogUtil.i(TAG, String.format("onListItemClick: %s", serverData.getName()));
		
		Intent intent = new Intent();
		intent.putExtra("ServerData", serverData);
		setResult(RESULT_OK, intent);
		mIsClickListener = true;
		finish();
	}

	class OnButtonCancelClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Builds an empty server with error 0 under result code RESULT_OK; the caller tells a
			// cancel from a selection only by the error field.
			CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
			serverData.setError(0);
			serverData.setDetailError(0);
			
			CompanionUtilLogUtil.d(TAG, String.format("OnButtonCancelClick: %s", serverData.getName()));
			
			Intent intent = new Intent();
			intent.putExtra("ServerData", serverData);
			setResult(RESULT_OK, intent);
			
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_STOP_DISCOVERY, null);
			}
			
			finish();
		}
	}

    // ネットワークの接続状態を確認する
    static public boolean isNetworkConnected(Context context){
        ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network counts; mobile data gives false unless
        // isEmulator reports true. For example, a phone on mobile data alone gets false, so
        // onServiceConnected shows the error dialog instead of starting discovery.
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) || CompanionUtilDummyActivity.isEmulator();
    }

	/**
	 * Both the OK button and cancelling the dialog, such as with Back, set the same network-error
	 * result and finish, so the caller sees one outcome either way.
	 */
	private void showNetworkErrorDialog(){
        String msg = getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);
        CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(3);
                serverData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);
    
                Intent intent = new Intent();
                intent.putExtra("ServerData", serverData);
                setResult(3, intent);
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setError(3);
                serverData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);
    
                Intent intent = new Intent();
                intent.putExtra("ServerData", serverData);
                setResult(3, intent);
                finish();
            }
        });
        dialog.show();

	}
	
	@Override
	public void onResultReady(int command, Object dataMap) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");

		switch (command) {
		case CompanionUtilSessionService.RESULT_SERVER_ADDED:
			handler.sendMessage(Message.obtain(handler, MSG_ADD_SERVER, dataMap));
			break;

		case CompanionUtilSessionService.RESULT_SERVER_DELETED:
			handler.sendMessage(Message.obtain(handler, MSG_DELETE_SERVER, dataMap));
			break;

		case CompanionUtilSessionService.RESULT_SERVER_CHANGED:
			handler.sendMessage(Message.obtain(handler, MSG_CHANGE_SERVER, dataMap));
			break;
		}
	}
}
