/*
 * Hosts the Unity player and bridges static calls from Unity scripts to a CompanionUtilManager
 * sign-in session, an OTG services object and a friend-list web request, sending results back to
 * Unity with UnitySendMessage. onCreate stores the activity in the static mInstance, which every
 * static entry point dereferences, so these entry points need onCreate to have run. Sign-in runs
 * in stages: the manager signs in, onActivityResult hands its access token to OTG services, and
 * the OTGListener callbacks set mOTGSignedIn and report LoggedIn to Unity. RequestFriendsList runs
 * FriendListLoadTask, whose response handler forwards the raw JSON to Unity; an expired-token
 * error posts MSG_ACCESS_TOKEN_EXPIRED to InternalHandler, which starts sign-in again.
 */
package com.ralverio.petsapp;

import android.app.Activity;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Config;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNotSigninException;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilWebApiException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OTGListener so the OTG services object built in onCreate can report login, gift and
 * debug results back to this activity.
 */
public class ElnoRiaActivity extends UnityPlayerNativeActivity implements OTGListener
{

    /**
     * The only use of this value is the CompanionUtilManager constructor in onCreate.
     */
    private static final int REQUEST_CODE_OFFSET = 255;

    private static final String TAG = "ElnoRia";        
    
    /**
     * Created and bound in onCreate and unbound by terminate from onDestroy; the static Unity
     * entry points reach it through mInstance.
     */
    private CompanionUtilManager mCompanionManager;
    /**
     * Assigned in onCreate and never cleared; the static methods read it without a null check, so
     * they must not be called before onCreate.
     */
    private static ElnoRiaActivity mInstance = null;
    
    /**
     * Request codes matched in onActivityResult to decide which type mCompanionManager.getResult
     * returns and how it is handled.
     */
    private static final int REQUEST_BIND_SERVICE = 514;
    private static final int REQUEST_UNBIND_SERVICE = 515;
    private static final int REQUEST_SIGNIN = 516;
    private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 517;
    
    // Handler
    private MyHandler mLibHandler;
    /**
     * Receives MSG_ACCESS_TOKEN_EXPIRED from the friend-list error handlers and responds by
     * starting sign-in again.
     */
    private InternalHandler mInternalHandler;
    
    /**
     * The only message type InternalHandler acts on; any other what value is ignored.
     */
    private static final int MSG_ACCESS_TOKEN_EXPIRED = 1;

    // App information
    private final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * setup() copies both values into CompanionUtilInitialInfo before SignInToPSN calls signin.
     */
    private final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
       
    /**
     * Name of the Unity object that receives messages, set by registerUnityObject; while it is
     * null, callUnityFunction drops every message.
     */
    private static String unityObject = null;
    /**
     * Counter advanced by getNumber; it is static, so it is shared across activity instances and
     * never reset.
     */
    private static int number = 0;
    
    /**
     * Given the access token after a successful manager sign-in; it reports login and gift
     * outcomes through the OTGListener methods below.
     */
    private OTGServices mOTGServices;
    
    /**
     * True only after OnOTGLoginSuccess; a new sign-in result or an OTG login failure sets it back
     * to false.
     */
    private boolean mOTGSignedIn = false;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle myBundle)
    {               
        super.onCreate(myBundle);
        
        // Order matters: the handler must exist before bindService, which receives it, and
        // mInstance is published first so the static entry points can find the activity.
        mInstance = this;
        
        //Create CompanionUtilManager
        mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);        
        //Create handler
        mLibHandler = new MyHandler(this);        
        //Bind service
        mCompanionManager.bindService(this, mLibHandler);
        
        //Internal handler
        mInternalHandler = new InternalHandler(this);
        
        // The activity, which implements OTGListener, is passed in so the OTG services object can
        // call back into it.
        mOTGServices = new OTGServices(this);
    }

    @Override
    protected void onResume()
    {
        // The lifecycle logging is only done when Config.DEBUG is set.
        if (Config.DEBUG)
            Log.d(TAG, "onResume");
        
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onStop()
    {
        if (Config.DEBUG)
            Log.d(TAG, "onStop");

        super.onStop();
    }  
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();        
        
        // Unbinding runs after super.onDestroy; terminate catches and prints its own exception, so
        // onDestroy still completes.
        terminate();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {            
        super.onActivityResult(requestCode, resultCode, data);
        
        // super has already seen the result; only the four companion request codes are handled
        // here, and each casts getResult to the type for that code.
        switch (requestCode) {
            case REQUEST_BIND_SERVICE:
            {                
                // For bind and unbind the result is an Integer error code, which is only logged.
                Integer error = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);
                Log.d(TAG, "REQUEST_BIND_SERVICE:" + error.intValue());
                break;
            }
    
            case REQUEST_UNBIND_SERVICE:            
            {                
                Integer error = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);
                Log.d(TAG, "REQUEST_UNBIND_SERVICE:" + error.intValue());      
                break;
            }
            
            case REQUEST_SIGNIN:
            {
                // For sign-in the result is CompanionUtilSigninData, and its getError value is
                // compared against Activity.RESULT_OK.
                CompanionUtilSigninData signinData = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, resultCode, data);       
                Log.d(TAG, "REQUEST_SIGNIN:" + signinData.getError());
                
                // On success the OTG flag is cleared before logging in again, so IsSignedInToPSN()
                // stays false until OnOTGLoginSuccess arrives. Any other result, a cancel or an
                // error, tells Unity that the login failed.
                if (signinData.getError() == Activity.RESULT_OK)
                {
                	mOTGSignedIn = false;
                    // The token from the manager goes to OTG services before LoginToServices; the
                    // outcome returns later through OnOTGLoginSuccess or OnOTGLoginFailure.
                    mOTGServices.SetPSNToken(mCompanionManager.getAccessToken());
                    mOTGServices.LoginToServices();
                }
                else
                {
                    callUnityFunction("LoggedIn", "Fail");
                }
                break;
            }
            case REQUEST_SIGNIN_AS_ANOTHER_USER:                    
            {
                CompanionUtilSigninData signinData = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, resultCode, data);                  
                Log.d(TAG, "REQUEST_SIGNIN_AS_ANOTHER_USER:" + signinData.getError()); 
                
                // Same handling as REQUEST_SIGNIN: on success the OTG flag is reset and OTG login
                // restarts with the new token, otherwise Unity gets LoggedIn Fail.
                if (signinData.getError() == Activity.RESULT_OK)
                {
                	mOTGSignedIn = false;
                	mOTGServices.SetPSNToken(mCompanionManager.getAccessToken());
                    mOTGServices.LoginToServices();
                }
                else
                {
                    callUnityFunction("LoggedIn", "Fail");
                }
                
                break;
            }
            // Any other request code is left to the super call above.
            default:
                break;
        }  
    }
    
    //Terminate
    private void terminate()
    {
        
        try {
            // A CompanionUtilException from unbinding is printed and not rethrown.
            mCompanionManager.unbindService();
        } catch (CompanionUtilException e) {
            e.printStackTrace();
        }
    }    
    
  //Setup
    private void setup()
    {
        //Create CompanionUtilInitialInfo
        try {
            // A fresh CompanionUtilInitialInfo is built each time SignInToPSN finds the manager
            // signed out; the server selector 0 is passed as it stands.
            CompanionUtilInitialInfo initialInfo = new CompanionUtilInitialInfo();
            initialInfo.setClientId(CLIENT_ID);                               
            initialInfo.setClientSecret(CLIENT_SECRET);
            initialInfo.setServer(0);
            
            //Setup
            mCompanionManager.setInitialInfo(initialInfo);
         
        } catch (CompanionUtilInitialInfoException e) {
            // Setup failures are only logged, and SignInToPSN still calls signin right afterwards.
            Log.d(TAG, e.getMessage() + ":" + e.getError());
        } catch (CompanionUtilException e) {
            Log.d(TAG, e.getMessage());
        }            
    }
    
    //Sign in
    private void signin()
    {
        try {
            // A CompanionUtilException here is reported to Unity as LoggedIn Fail, the same
            // message a failed result gets in onActivityResult.
            mCompanionManager.signin();
        } catch (CompanionUtilException e) {
            Log.d(TAG, e.getMessage());
            callUnityFunction("LoggedIn", "Fail");
        }                
    }  
    
    //Sign in as another user
    private void signinAsAnotherUser()
    {
        try {
            // Failure is handled the same way as in signin: logged, then LoggedIn Fail is sent to
            // Unity.
            mCompanionManager.signinAsAnotherUser();
        } catch (CompanionUtilException e) {
            Log.d(TAG, e.getMessage());
            callUnityFunction("LoggedIn", "Fail");
        }               
    }
    
    // Get friend list
	private FriendListLoadTask mFriendListLoadTask;

    /**
     * A previous task that has not finished is cancelled with interruption; by AsyncTask rules a
     * cancelled task does not run onPostExecute, so only the newest request reports.
     */
    private void getFriendList() {
        if (mFriendListLoadTask != null) {
            mFriendListLoadTask.cancel(true);
        }	   
        mFriendListLoadTask = new FriendListLoadTask();
        mFriendListLoadTask.execute();
    }    
    
    
    /**
     * Looks up the activity through mActivity.get() and ignores the message when that returns
     * null.
     */
    private static class InternalHandler extends ReceiveHandler {
        public InternalHandler(Activity activity) {
            super(activity);
        }
    
        public void handleMessage(Message msg) {
            ElnoRiaActivity activity = (ElnoRiaActivity)mActivity.get();
            if(activity != null) {
                switch(msg.what)
                {
                    case MSG_ACCESS_TOKEN_EXPIRED:
                    {                                                
                        
                        // Starts sign-in again; a successful result then arrives in
                        // onActivityResult, which passes the new token to OTG services.
                        activity.signin();                                                
                                                    
                        break;
                    }                    
                    default:
                        break;
                }
            }
        }
    }           
    
    /**
     * Pre-increments the shared counter, so the first call returns 1, the next 2, and so on.
     */
    public static int getNumber()
    {
    	number++;
	    return number;
    }

    public static void setText()
    {
    	// Sends a fixed string to the Unity method SetGuiText on the registered object.
    	callUnityFunction("SetGuiText","What a clever little Android you are");
    }
    
    public static void registerUnityObject(String id)
    {        
        // A later call replaces the earlier name; every later callUnityFunction goes to the newest
        // object.
        unityObject = id;       
        
        Log.d(TAG, "UnityObjectName " + id);
    }
    
    public static void callUnityFunction(String method, String msg)
    {        
    
        // With no registered object the message is dropped silently, with no error and no log.
        if(unityObject!=null)
            UnityPlayer.UnitySendMessage(unityObject, method, msg);    
    }
    
    @Override
    public void OnOTGLoginSuccess()
    {    	
        // The flag is set before Unity is told, so a script that calls IsSignedInToPSN from its
        // LoggedIn handler sees true.
        mOTGSignedIn = true;
    	callUnityFunction("LoggedIn", "Success");
    }
    
    @Override
    public void OnOTGLoginFailure(String msg)
    {
    	// Clearing the flag makes IsSignedInToPSN return false even if the manager session itself
    	// is still signed in.
    	mOTGSignedIn = false;
        callUnityFunction("LoggedIn", "Fail");
    }
    
    @Override
    public void OnOTGGiftSuccess()
    {
        // Both gift outcomes go to the Unity method GiftSent; the failure message text is not
        // forwarded.
        callUnityFunction("GiftSent", "Success");
    }
    
    @Override
    public void OnOTGGiftFailure(String msg)
    {
        callUnityFunction("GiftSent", "Fail");
    }
    
    @Override
    public void OnOTGDebugInfo(String msg)
    {
    	// OTG debug text goes only to logcat, never to Unity.
    	Log.d(TAG, msg);
    }
    
    public static boolean IsSignedInToPSN()
    {
        // Both parts are required: while the manager is signed in but OTG login has not yet
        // succeeded, this returns false.
        return mInstance.mCompanionManager.isSignin() && mInstance.mOTGSignedIn; 
    }
    
    public static void SignInToPSN()
    {
        Log.d(TAG, "SignInToPSN");
        // Three cases: signed out runs setup and signin; manager signed in but OTG not repeats OTG
        // login with the current token; both signed in does nothing and sends Unity no LoggedIn
        // message.
        if(!mInstance.mCompanionManager.isSignin())
        {
            mInstance.setup();
            mInstance.signin();
        }
        else
        {
            //Are we logged into OTG?
            if(!mInstance.mOTGSignedIn)
            {
            	mInstance.mOTGServices.SetPSNToken(mInstance.mCompanionManager.getAccessToken());
                mInstance.mOTGServices.LoginToServices();
            }
        }
    }
    
    public static void SignInToPSNAsDifferentUser()
    {
    	Log.d(TAG, "SignInToPSNAsDifferentUser");
        // Outcome is reported the same way as a normal sign-in, through onActivityResult or
        // LoggedIn Fail.
        mInstance.signinAsAnotherUser();
    }
    
    public static String GetOnlineID()
    {
    	Log.d(TAG, "GetOnlineID");
    	// Returns whatever online id the manager holds at the time of the call.
    	return mInstance.mCompanionManager.getOnlineId();
    }
    
    public static void RequestFriendsList()
    {
    	Log.d(TAG, "RequestFriendsList");
    	
    	// Unity receives the result as a ReceiveFriendsJSon message sent by the response handler,
    	// not through a return value.
    	mInstance.getFriendList();
    }
    
    public static void SendGiftToFriend(String id, String friendid)
    {
    	// The caller's own online id from the manager comes first, followed by the two arguments
    	// unchanged; the result returns through OnOTGGiftSuccess or OnOTGGiftFailure.
    	mInstance.mOTGServices.SendGiftToFriend(mInstance.mCompanionManager.getOnlineId(), id, friendid);
    }        
    
    /**
     * Turns an HTTP response into a FriendList on 2xx, and into an exception for every other
     * status.
     */
    public class MyHttpRequestResponseHandler implements ResponseHandler<FriendList> {

        @Override
        public FriendList handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

            if(response == null) {
                // A null response is rejected with a NullPointerException before any field is
                // read.
                throw new NullPointerException("response is null");
            }

            int statusCode = response.getStatusLine().getStatusCode();
            Log.i(TAG, "statusCode:" + statusCode);

            // Integer division rounds the code down to its class, so 404 becomes 400 and 204
            // becomes 200; codes outside 100 to 599 match no case and reach the
            // HttpResponseException at the end.
            switch(statusCode / 100 * 100) {

                case 100:
                case 300:
                case 400:
                case 500:
                    // 1xx, 3xx, 4xx, 5xx
                    if(statusCode == 429) {
                        // (429 Too Many Requests)
                        Header header = response.getFirstHeader("X-RateLimit-Next-Available");
                        // Stays null when the header is absent; the error handler later parses a
                        // non-null value as Unix seconds.
                        String option = null;
                        if(header != null) {
                            option = header.getValue();
                        }
                        throw new WebApiException(response.getStatusLine().toString(), statusCode, option, null);
                    } else {
                        // (JSON parse to WebApiError)
                        try {
                            // The error body is expected to hold an error object with string code
                            // and message; a missing key throws JSONException and gives an
                            // exception with no error details.
                            String jsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
                            WebApiError webApiError = new WebApiError();

                            JSONObject jsonObject = new JSONObject(jsonData);
                            JSONObject error = jsonObject.getJSONObject("error");
                            webApiError.code = error.getString("code");
                            webApiError.message = error.getString("message");

                            // Every path in this case ends in a throw, so control never falls
                            // through into case 200.
                            throw new WebApiException(response.getStatusLine().toString(), statusCode, webApiError);
                        } catch(JSONException e) {
                            throw new WebApiException(response.getStatusLine().toString(), statusCode, null);
                        }
                    }
                case 200:
                    // 2xx
                    // Success

                    try {
                        // JSON parse to FriendList
                        String jsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
                        Log.i(TAG, jsonData);
                        
                        // The raw body goes to Unity before parsing, so Unity still receives it
                        // even if the parse below fails.
                        callUnityFunction("ReceiveFriendsJSon", jsonData);

                        JSONObject jsonObject = new JSONObject(jsonData);
                        // Each friendList entry needs onlineId, region and npId strings; any
                        // missing key aborts the whole list with a WebApiException that has no
                        // error details.
                        JSONArray friendList = jsonObject.getJSONArray("friendList");

                        FriendList list = new FriendList();

                        for(int i = 0; i < friendList.length(); i++) {
                            JSONObject friendInfo = friendList.getJSONObject(i);

                            Friend friend = new Friend();
                            friend.onlineId = friendInfo.getString("onlineId");
                            friend.region = friendInfo.getString("region");
                            friend.npId = friendInfo.getString("npId");
                            list.add(friend);
                        }

                        return list;
                    } catch(JSONException e) {
                        throw new WebApiException(response.getStatusLine().toString(), statusCode, null);
                    }
            }

            // Any other status class
            throw new HttpResponseException(statusCode, "unexpected response: " + response.getStatusLine().toString());
        }
    }
    
   
    // AsyncTask that loads the friend list
    class FriendListLoadTask extends AsyncTask<String, Void, FriendList> {
    	
        /**
         * Status-derived codes are this base OR'd with the HTTP status: with 429, which is 0x1AD,
         * the result is 0x82F001AD.
         */
        private static final int ERROR_CODE_BY_HTTP_STATUS_CODE_BASE      = 0x82F00000;

        private static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE     = 0x82000000;
        private static final int ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR = 0x82200202;
        private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR  = 0x8220020B;

        private static final int ERROR_INVALID_HTTP_STATUS_CODE             = -1;
        private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS   = ERROR_CODE_BY_HTTP_STATUS_CODE_BASE|429;

        /**
         * Set in doInBackground and read in onPostExecute; both are cleared at the start of each
         * run so an earlier failure is never reported again.
         */
        private WebApiException mWebApiException;
        private CompanionUtilWebApiException mCompanionUtilWebApiException;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FriendList doInBackground(String... params) {

            // Builds a relative path from the current online id; the request is then passed to
            // psnWebApiSendRequest under the label "userProfile".
            String API_URL = "v1/users/" + mCompanionManager.getOnlineId() + "/friendList?friendStatus=friend";

            // Initialize of the error information.
            mWebApiException = null;
            mCompanionUtilWebApiException = null;

            // The client is closed in finally, so it is closed on success and on every caught
            // exception.
            AndroidHttpClient client = AndroidHttpClient.newInstance("USER_AGENT");
            HttpGet request = new HttpGet(API_URL);

            FriendList result = null;
            try {
                // Only the two web API exception types are kept for onPostExecute; the others are
                // just printed, which leaves result and both fields null.
                result = mCompanionManager.psnWebApiSendRequest("userProfile", client, request, new MyHttpRequestResponseHandler());

            } catch (WebApiException e) {
                mWebApiException = e;  //HTTP Error
            } catch (CompanionUtilWebApiException e) {
                mCompanionUtilWebApiException = e; //CompanionUtil Error
            }  catch (CompanionUtilNotSigninException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } finally {
                client.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(FriendList results) {
            super.onPostExecute(results);

            try {

                StringBuilder sb = new StringBuilder();
                sb.append("\n");

                // A companion error is checked before an HTTP error; if neither was stored, the
                // failure came from an exception that was only printed.
                if(results == null) {
                    if(mCompanionUtilWebApiException != null) {
                        errorHandle(mCompanionUtilWebApiException);
                    }
                    else if(mWebApiException != null) {
                        errorHandle(mWebApiException);
                    }
                    else {
                        Log.i(TAG, "Error getting friends");
                    }
                    return;
                }

                // On success the online ids are only logged between dashed lines; Unity already
                // received the JSON from the response handler.
                List<Friend> friendList = results.getFriendList();
                sb.append("----------------");
                for(Friend result : friendList) {
                    sb.append("\n");
                    sb.append(result.onlineId);
                }
                sb.append("\n");
                sb.append("----------------");

                String strList = sb.toString();
               
                Log.i(TAG,strList);
            } finally {
                // Runs on the early return too, so a finished task is never cancelled by the next
                // getFriendList.
                mFriendListLoadTask = null;
            }
        }

        //  Handles errors related to CompanionUtil
        private void errorHandle(CompanionUtilWebApiException e) {

            StringBuilder sb = new StringBuilder();
            sb.append("\n");

            // The code is matched against the constants above; any unmatched value takes the
            // default branch.
            int errorCode = e.getError();
            Log.i(TAG, "CompanionUtilWebApiException errorCode:" + errorCode);

            switch (errorCode) {
                // Error if the access token expired
                case ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR:
                    // Token expiry is passed to InternalHandler, which calls signin.
                    mInternalHandler.sendMessage(mInternalHandler.obtainMessage(MSG_ACCESS_TOKEN_EXPIRED));
                    break;

                // Error if the user exceeded the rate limit
                case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS:
                case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR:

                    // Next available time [Unix timestamp(sec)] you must wait to make the next request.
                    if(e.getOption() != null) {

                        // The option is read as Unix seconds; a value that is not numeric makes
                        // Long.parseLong throw NumberFormatException.
                        long nextAvailable = Long.parseLong(e.getOption());
                        showRateLimitExceededError(nextAvailable);
                    } else {

                        // toHexString treats the int as unsigned, so 0x8220020B gives "8220020b",
                        // which is upper-cased to "8220020B".
                        String errorCodeHex = Integer.toHexString(errorCode).toUpperCase(Locale.ENGLISH);

                        sb.append("(C-");
                        sb.append(errorCodeHex);
                        sb.append(") ");
                    }
                    break;

                // Other errors
                case ERROR_INVALID_HTTP_STATUS_CODE:
                default:
                    // ERROR_INVALID_HTTP_STATUS_CODE, which is -1, formats as "FFFFFFFF" in the
                    // same way.
                    String errorCodeHex = Integer.toHexString(errorCode).toUpperCase(Locale.ENGLISH);

                    sb.append("(C-");
                    sb.append(errorCodeHex);
                    sb.append(") ");
                    break;
            }
        }

        //  Handles errors related to HTTP Status Code
        private void errorHandle(WebApiException e) {

            StringBuilder sb = new StringBuilder();
            sb.append("\n");

            int statusCode = e.getStatusCode();
            // 429 is handled like the companion rate-limit case: a time from the rate-limit header
            // is used when present, otherwise the status code is shown.
            if(statusCode == 429) {
                // Error if the user exceeded the rate limit

                // Next available time [Unix timestamp(sec)] you must wait to make the next request.
                if(e.getOption() != null) {
                    long nextAvailable = Long.parseLong(e.getOption());
                    showRateLimitExceededError(nextAvailable);
                } else {
                    sb.append("(");
                    sb.append(statusCode);
                    sb.append(") ");
                }
            } else {
                // Server error details exist only when the body parsed; a 401 with the matching
                // server code asks InternalHandler to start sign-in again, and any other code is
                // formatted.
                if(e.getError() != null) {
                    // When receiving an error from server.
                    if((e.getStatusCode() == 401) && e.getError().code.equals("2105858")) {
                        // e.g. When reauthentication is required.
                        mInternalHandler.sendMessage(mInternalHandler.obtainMessage(MSG_ACCESS_TOKEN_EXPIRED));
                    } else {
                        sb.append("(");
                        sb.append(e.getError().code);
                        sb.append(") ");
                    }
                } else {
                    // Other errors.
                    sb.append("(");
                    // The bare status is used when the body gave no error object, for example an
                    // unparseable 500 body.
                    sb.append(statusCode);
                    sb.append(") ");
                }
            }
        }

        // Generate the error message based on the specified time
        private void showRateLimitExceededError(long nextAvailable) {

            StringBuilder sb = new StringBuilder();
            sb.append("\n");

            // Next available time [Unix timestamp(sec)] you must wait to make the next request.
            Calendar nextAvailableCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Seconds are scaled to milliseconds, so 1700000000 becomes 1700000000000.
            nextAvailableCalendar.setTimeInMillis(nextAvailable * 1000L);

            // Changing the zone after setting the instant keeps the same moment, but the fields
            // below are read in the device's local time.
            nextAvailableCalendar.setTimeZone(TimeZone.getDefault());

            int nextAvailableYear = nextAvailableCalendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, which is why one is added when it is formatted
            // below.
            int nextAvailableMonth = nextAvailableCalendar.get(Calendar.MONTH);
            int nextAvailableDay = nextAvailableCalendar.get(Calendar.DATE);
            int nextAvailableHour = nextAvailableCalendar.get(Calendar.HOUR_OF_DAY);
            int nextAvailableMinute = nextAvailableCalendar.get(Calendar.MINUTE);

            sb.append("\n");

            sb.append(nextAvailableYear);
            sb.append("-");
            // Fields are zero-padded to two digits, producing the form year-MM-dd HH:mm, for
            // example month 0 becomes "01".
            sb.append(String.format("%02d", nextAvailableMonth + 1));
            sb.append("-");
            sb.append(String.format("%02d",nextAvailableDay));
            sb.append(" ");
            sb.append(String.format("%02d",nextAvailableHour));
            sb.append(":");
            sb.append(String.format("%02d",nextAvailableMinute));
        }
    }
    
    
    /**
     * Passed to bindService in onCreate; it acts on no message type, so every message goes to the
     * default branch.
     */
    private static class MyHandler extends ReceiveHandler {
        public MyHandler(Activity activity) {
            super(activity);
        }

        public void handleMessage(Message msg) {
            ElnoRiaActivity activity = (ElnoRiaActivity)mActivity.get();
            if(activity != null){
                switch(msg.what){
                    default:
                        break;
                }
            }
        }
    }    
}
