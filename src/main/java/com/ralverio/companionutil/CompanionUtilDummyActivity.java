/*
 * Acts as a relay between the caller and the companion screens. onCreate reads request_code and
 * result_code from the launching intent and then does one of three things: binds
 * CompanionUtilSessionService, forwards to the sign-in activity, or echoes the result and closes.
 * Once bound, onServiceConnected checks the stored access token and goes either to sign-in or to
 * doConnectAndStartGame, which asks the service for the current connection and opens the
 * connecting activity directly or runs discovery first. onActivityResult chains the sign-in,
 * discovery and connecting results through the COMMAND_ request codes and keeps the outcome in
 * mServerData. setResultAndFinish hands that object back under "ServerData", and onDestroy
 * unregisters the callback and unbinds.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself as the session service callback once bound; the fields below are shared between
 * the lifecycle methods, the service connection and onActivityResult.
 */
public class CompanionUtilDummyActivity extends Activity implements ICompanionUtilSessionServiceCallback {
	/** ログ出力タグ */
    private static final String TAG = "CompanionUtilDummyActivity";

	/** サービス */
	private ICompanionUtilSessionService mSessionServiceIf = null;

	/** True from bindService until unbindService */
	private boolean mIsBound = false;

	/** サーバーデータ */
	private CompanionUtilServerData mServerData = null;

	/** サインインニテント遷移に使用するrequestCode */
	private static final int COMMAND_SIGNIN = 1;

	/** ディスカバリへのインテント遷移に使用するrequestCode */
	private static final int COMMAND_DISCOVERY = 2;

	/** コネクトアンドスタートゲームのコネクティングアクティビティのインテント遷移に使用するrequestCode */
	private static final int COMMAND_CONNECT = 3;

	/** コネクションスタートゲームのコネクティングアクティビティのインテント遷移に使用するrequestCode */
	private static final int COMMAND_START_GAME = 4;

    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CompanionUtilLogUtil.d(TAG, "onCreate start");

        // Requests are dispatched only on first creation; a recreated activity with saved state
        // does nothing here.
        if (savedInstanceState == null) {
            // Both extras default to 0 when absent.
            int request_code = getIntent().getIntExtra("request_code", 0);
            int result_code = getIntent().getIntExtra("result_code", 0);

            switch(request_code){
            case 256:
            	// Connect-and-start needs Wi-Fi, or an emulator (see isWifiConnected); otherwise
            	// the network error dialog returns the failure and the service is never bound.
            	if(isWifiConnected() == false){
                    showConnectAndStartGameNetworkErrorDialog();
                    return;
            	}

            	Intent intent = new Intent(this, CompanionUtilSessionService.class);
            	// The return value of bindService is kept so that onDestroy unbinds only a binding
            	// that was made; the flow continues in mConnection.onServiceConnected.
            	mIsBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

                break;
            case CompanionUtilManager.REQUEST_SIGNIN:
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
            	// Sign-in needs only a connected network of any type, unlike the Wi-Fi check
            	// above.
            	if(isNetworkConnected(this) == false){
                    showSigninNetworkErrorDialog();
                    return;
            	}

            	//CompanionUtilSigninActivity
                Intent intent2 = new Intent(this, CompanionUtilSigninActivity.class);
                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result slot to the sign-in
                // activity, so finishing right after lets the sign-in result reach this activity's
                // caller directly.
                intent2.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent2.putExtra("request_code", request_code);
                startActivity(intent2);

                finish();
                break;
            case 258:
            case CompanionUtilManager.REQUEST_BIND_SERVICE:
            case CompanionUtilManager.REQUEST_UNBIND_SERVICE:
            	//ディスカバリを実施しているアプリは、onDestroy()等のタイミングで
            	//CompanionUtilSessionService.operationCommand([DISCONNECT]コマンド)を発行してください。
                setResult(result_code);

                // These requests do no work here: the caller's result_code is set back unchanged,
                // and overridePendingTransition(0, 0) after finish suppresses the exit animation.
                finish();
                overridePendingTransition(0, 0);
                break;
            default:
            	break;
        	}
        }
	}

	/**
	 * {@inheritDoc}
     * キー入力が戻るボタンだった場合は何もしない
	 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーを押した場合のイベント取得
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        // 戻るボタンを制御
	        switch (event.getKeyCode()) {
	        	// Only the key-down of BACK is consumed, so the back button cannot leave the flow;
	        	// other keys and actions go to the base class.
	        	case KeyEvent.KEYCODE_BACK:
	        		CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
	                return true;
	        	default:
	        		// 処理なし：基底クラス処理コール
	        		break;
	        }
        }

        return super.dispatchKeyEvent(event);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

        CompanionUtilLogUtil.d(TAG, "onResume()");
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy()");

		// The callback is unregistered before unbinding. The binding is released even when the
		// connection was lost and the interface cleared.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
	        mSessionServiceIf      = null;
        }
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}


	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "]," + "resultCode[" + resultCode + "]");
		switch (requestCode) {
    	case COMMAND_SIGNIN:		//サインインアクティビティの終了通知
    		if(resultCode == Activity.RESULT_OK){
        		// A successful sign-in continues the same way as a stored token does in
        		// onServiceConnected.
        		doConnectAndStartGame();
    		}else{
    			//サインインエラーが発生した場合の処理
    			mServerData = new CompanionUtilServerData("","","",0);
    			// Failure details come from the SigninData extra when one is present; otherwise
    			// the raw resultCode becomes the error and the detail is 0.
    			CompanionUtilSigninData signinData = null;

    			if(data != null){
    				Bundle getBundle = data.getExtras();
			    	if (getBundle != null) {
			    		//エラー情報を取得
			    		signinData = (CompanionUtilSigninData)getBundle.getSerializable("SigninData");
        			}
    			}

    			if(signinData != null){
    				mServerData.setError(signinData.getError());
    				mServerData.setDetailError(signinData.getDetailError());
    			}else{
        			//通常はこのルートを通る場合は発生しないはずだが
        			//エラーが発生した場合に処理が止まらないように
        			//以降の処理をつづける。
        			mServerData.setError(resultCode);
        			mServerData.setDetailError(0);
    			}

		        // サービスへの結果返却処理
		        setResultAndFinish();
    		}
    		break;
    	case COMMAND_DISCOVERY:		// ディスカバリアクティビティの終了通知
    		// isDiscoverySuccess also replaces mServerData with the discovery result, which the
    		// branch below passes to the service.
    		if (isDiscoverySuccess(data)) {
        		// ディスカバリ結果をサービスに伝える
        		ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<String, Object>();
        		param.put("ServerData", mServerData);
        		// COMMAND_SET_SERVER hands the discovered server to the service before the connecting
        		// activity starts. start_mode 0 marks the discovery route; doConnectAndStartGame
        		// uses 1.
        		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_SET_SERVER, param);

        		// 次のコネクティングアクティビティへ遷移する
                Intent connectingIntent = new Intent(this, CompanionUtilConnectingActivity.class);
                connectingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        		connectingIntent.putExtra("start_mode", 0);

                startActivityForResult(connectingIntent, COMMAND_CONNECT);
	        } else {
	        	// ディスカバリ処理が失敗とみなされる場合の処理
        		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_STOP_DISCOVERY, null);

		        // サービスへの結果返却処理
		        setResultAndFinish();
	        }

            break;
    	case COMMAND_CONNECT:
    		// This guard gives the error setters below an object to write into.
    		if(mServerData == null){
    			mServerData = new CompanionUtilServerData("","","",0);
    		}
    		if(resultCode == Activity.RESULT_OK){
    			// コネクティングアクティビティからの終了通知
    			mServerData.setError(-1);
    			mServerData.setDetailError(0);

    			// 接続処理が成功したためサービスへ終了を伝える
    			setResultAndFinish();
    		}else if(resultCode == CompanionUtilConnectingActivity.RESULT_SESSION_FAILED){
    			// RESULT_SESSION_FAILED is a session failure. The detail code comes from the
    			// "errorDetail" extra.
    			CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
    			mServerData.setError(resultCode);
    			mServerData.setDetailError(data.getExtras().getInt("errorDetail"));

    			setResultAndFinish();
    		}else if (resultCode == 101){
    			// Result 101 clears the error and reopens discovery. Its result returns as
    			// COMMAND_DISCOVERY, so discovery, connect and retry loop until a final result.
    			mServerData.setError(0);
    			mServerData.setDetailError(0);

	    		CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");

    			//リトライ選択時はDiscoverActivityを再度起動して
    			//ディスカバリ選択画面を起動する
                Intent discoveryIntent = new Intent(this, CompanionUtilDiscoveryActivity.class);
                discoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(discoveryIntent, COMMAND_DISCOVERY);
    		}else{
    			// Any other result code, including cancellation, returns with error and detail
    			// cleared to 0.
    			mServerData.setError(0);
    			mServerData.setDetailError(0);

    			setResultAndFinish();
    		}
			break;
    	// Handles results of the connecting activity that doConnectAndStartGame opened in
    	// start_mode 1, in the same way as COMMAND_CONNECT.
    	case COMMAND_START_GAME:
    		if(mServerData == null){
    			mServerData = new CompanionUtilServerData("","","",0);
    		}

    		if(resultCode == Activity.RESULT_OK){
    			// コネクティングアクティビティからの終了通知
    			mServerData.setError(-1);
    			mServerData.setDetailError(0);

    			// 接続処理が成功したためサービスへ終了を伝える
    			setResultAndFinish();
    		}else if(resultCode == CompanionUtilConnectingActivity.RESULT_SESSION_FAILED){
    			CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
    			mServerData.setError(resultCode);
    			mServerData.setDetailError(data.getExtras().getInt("errorDetail"));

    			setResultAndFinish();
    		}else if (resultCode == 101){
    			mServerData.setError(0);
    			mServerData.setDetailError(0);

	    		CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");

    			//リトライ選択時はDiscoverActivityを再度起動して
    			//ディスカバリ選択画面を起動する
                Intent discoveryIntent = new Intent(this, CompanionUtilDiscoveryActivity.class);
                discoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The retry comes back as COMMAND_DISCOVERY, so the connect that follows it is
                // tracked as COMMAND_CONNECT rather than COMMAND_START_GAME.
                startActivityForResult(discoveryIntent, COMMAND_DISCOVERY);
    		}else{
    			mServerData.setError(0);
    			mServerData.setDetailError(0);

    			setResultAndFinish();
    		}

    		break;
		default:
			CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			break;
		}
	}

    /**
     * サービスへの結果返却と終了処理<br>
     */
    private void setResultAndFinish() {
        // The result code is always RESULT_OK; success or failure travels only in the error fields
        // of mServerData, which must be non-null here because its name is logged.
        Intent intent = new Intent();
        intent.putExtra("ServerData", mServerData);
        setResult(RESULT_OK, intent);

        CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
        // アクティビティを終了させる
        finish();
    }

    
	/**
	 * @return true:エミュレータ  false:実機
	 */
	static boolean isEmulator() {
		// Matches emulator product names by the substring google_sdk or the prefix sdk;
		// isWifiConnected uses this to skip its Wi-Fi check.
		return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk");
	}

	/**
	 * ディスカバリが正常終了したか否かを取得する.
	 *
	 * @param data ディスカバリアクティビティの結果
	 * @return true:ディスカバリ成功  false:ディスカバリ失敗
	 */
	private boolean isDiscoverySuccess(Intent data) {
		boolean result = false;

        try {
			// ディスカバリアクティビティから得られた結果を取得しておく
			mServerData = (CompanionUtilServerData)data.getExtras().getSerializable("ServerData");

			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());

			// Success needs both error -1 from discovery and a bound service, because the caller
			// sends COMMAND_SET_SERVER through mSessionServiceIf.
			if (mServerData.getError() == -1 &&
				mSessionServiceIf != null) {
				result = true;
	        }
	   	} catch (Exception e) {
        	// 例外はエラーにはしない。
        	mServerData = new CompanionUtilServerData("","","",0);
        	mServerData.setError(0);
        	mServerData.setDetailError(0);
        }

        return result;
	}

	/**
	 * コネクションスタートゲームからの処理.
     * またはディスカバリ経由からの接続処理開始
	 */
	private void doConnectAndStartGame() {
        // COMMAND_CONNECTION returns the current connection. Empty means not connected, so
        // discovery runs; otherwise the connecting activity starts directly in start_mode 1.
        String[] strAry = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.COMMAND_CONNECTION, null);
    	// The wrapper decides whether the reply is empty and builds the server data from the
    	// returned strings.
    	CompanionUtilStringArray sAry = new CompanionUtilStringArray(strAry);

        if (!sAry.isEmpty()) {
            // 既に接続済みの場合、ここからの処理は接続処理のみであることが前提。

        	mServerData = sAry.getServerData();

        	// 各PSVitaから受信した情報を表示する
        	CompanionUtilLogUtil.v(TAG, "Already Connect");
        	CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
        	CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getIpAddress());
        	CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getName());
        	CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
        	CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

            // コネクティングアクティビティに遷移
            Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
            intent.putExtra("start_mode", 1);
            // Tracked as COMMAND_START_GAME so that its result is handled apart from the discovery
            // route.
            startActivityForResult(intent, COMMAND_START_GAME);
        } else {
			// PSVitaとは接続されていない状態のためディスカバリを起動する

	        CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
			Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
	        // Its result comes back as COMMAND_DISCOVERY, which leads to the connecting activity
	        // in start_mode 0.
	        startActivityForResult(intent, COMMAND_DISCOVERY);
		}
	}


	/**
	 * CompanionUtilSessionServiceConnection class.
	 * <br>
	 * サービスのライフサイクルを管理する。<br>
	 * サービスとアクティビティが接続/切断されるとコールバックメソッドが呼ばれる<br>
	 * <br>
	 */
    private ServiceConnection mConnection = new ServiceConnection() {

		/**
		 * サービス接続時に呼び出される.
		 * サービスからのデータを処理する.
		 *
		 * @param className 	接続したサービスのコンポーネント名
		 * @param service 		通信するサービスの{@link IBinder}
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        CompanionUtilLogUtil.d(TAG, "onServiceConnected()");

	        // サービス接続
	        mSessionServiceIf   =   ((CompanionUtilSessionService.SessionServiceBinder)service).getService();

	        // サービスからのコールバック通知を受け取るインスタンスを登録
	        mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);

        	// アクセストークンがない場合はログイン画面へ遷移。
        	CompanionUtilStoreToken token = CompanionUtilStoreToken.getInstance();
        	// With a token, sign-in is skipped; without one, sign-in runs first and its
        	// COMMAND_SIGNIN result decides whether to continue.
        	if (token.hasAccessToken() ==  true) {
    			// 接続済みか否かを判別する
                doConnectAndStartGame();
        	} else {
        		//※サインインチェックが終わってからディスカバリに遷移する
        		boolean isCon = isNetworkConnected(CompanionUtilDummyActivity.this);
        		// Without any connected network, the connect-route error dialog ends the flow
        		// instead of opening sign-in.
        		if (isCon == true) {
    				//アクセストークンがない場合はログイン画面へ遷移
    				Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilSigninActivity.class);
    				startActivityForResult(intent,COMMAND_SIGNIN);
        		} else {
        			//ネットワークエラーダイアログ表示
        			showConnectAndStartGameNetworkErrorDialog();
        		}
        	}
		}


		/**
		 * サービス切断時に呼び出される.
		 *
		 * @param className 	切断したサービスのコンポーネント名
		 */
	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	        CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

	        // Clearing the interface here leaves mIsBound set, so onDestroy still unbinds; later
	        // code cannot assume the service is available.
	        if (mSessionServiceIf != null) {
	        	mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
		        mSessionServiceIf   =   null;
	        }
	    }
	};


	/**
	 * ICompanionUtilSessionServiceCallbackのコールバックメソッド
	 *
	 * @param nRecv 通知される受信コマンド
	 * @param result 通知される結果(本クラスでは利用しない)
	 */
	@Override
	public void onResultReady(int nRecv, Object result) {
		// Notifications are only logged; the flow is driven by activity results, not by service
		// callbacks.
		CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + nRecv + "]");
	}

	/**
	 * True when there is an active network in the connected state, of any type; false when there
	 * is no active network.
	 */
	public static boolean isNetworkConnected(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Wi-Fi接続チェック<br>
	 * @return true，即ちWi-Fi接続できているか，false，ネットワークに接続できていないか
	 */
    private boolean isWifiConnected() {
        final ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        //wifi接続かつ接続できているか
        if((info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) || isEmulator()) {
            return true;
        } else {
        	return false;
        }
    }
    
    /**
     * ネットワークエラーダイアログ表示(サインイン時)
     */
	private void showSigninNetworkErrorDialog() {
        String errorString = getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);

        CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
        dialog.setMessage(errorString);
        dialog.setPositiveButton(
                getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    /**
                     * ダイアログのOKボタンを押したときの処理<br>
                     */
                    @Override
                    public void onClick(View vw) {
                        Intent sigIntent = new Intent();
                        CompanionUtilSigninData sData = new CompanionUtilSigninData();
                        sData.setError(CompanionUtilSigninActivity.ERROR_SIGNIN_FAILED);
                        sData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);

                        // エラー情報をデータとしてセット
                        sigIntent.putExtra("SigninData", sData);
                        // The sign-in route reports failure as result code 3 with a SigninData
                        // extra, unlike the connect route below, which returns RESULT_OK with the
                        // error inside ServerData.
                        setResult(3, sigIntent);

                        CompanionUtilDummyActivity.this.finish();
                    }
                }
        );
        // Cancelling the dialog returns exactly the same failure as pressing OK, so the caller
        // gets a result either way.
        dialog.setOnCancelListener(
        		new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
                        Intent sigIntent = new Intent();
                        CompanionUtilSigninData sData = new CompanionUtilSigninData();
                        sData.setError(CompanionUtilSigninActivity.ERROR_SIGNIN_FAILED);
                        sData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);

                        // エラー情報をデータとしてセット
                        sigIntent.putExtra("SigninData", sData);
                        setResult(3, sigIntent);

        				CompanionUtilDummyActivity.this.finish();
        			}
        		}
        );
        dialog.show();
	}
	
	/**
	 * ネットワークエラーダイアログ表示(接続・開始時)
	 */
	private void showConnectAndStartGameNetworkErrorDialog() {
        String errorString = getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);
        
        CompanionUtilAlertDialog dialog = new CompanionUtilAlertDialog(this);
        dialog.setMessage(errorString);
        dialog.setPositiveButton(
                getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    /**
                     * alertDialogのOKボタンを押したときの処理<br>
                     */
                    @Override
                    public void onClick(View vw) {
                    	// Error 3 with the network detail code, returned through
                    	// setResultAndFinish like every other outcome of the connect route.
                    	mServerData = new CompanionUtilServerData("","","",0);
    			    	mServerData.setError(3);
    			    	mServerData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);

    			        // サービスへの結果返却処理
    			        setResultAndFinish();
                    }
                }
        );
        // Cancelling returns the same failure as the OK button.
        dialog.setOnCancelListener(
        		new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				mServerData = new CompanionUtilServerData("","","",0);
    			    	mServerData.setError(3);
    			    	mServerData.setDetailError(CompanionUtilConnectingActivity.ERROR_DETAIL_NETWORK);

    			        // サービスへの結果返却処理
    			        setResultAndFinish();
        			}
        		}
        );
        dialog.show();
	}
}
