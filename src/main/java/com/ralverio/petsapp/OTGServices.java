package com.ralverio.petsapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OTGServices {
    // The system property otg.hub.url points the client at another hub, such as a stand-in on this machine
    final String OTGHubURL = System.getProperty("otg.hub.url", "http://hub.pets-services.example");
    final String TitleId = "elnoria";
    final String UseDomain = "prod.pets-services.example";

    private String gatewayURL;

    private String domainURL;
    private String sessionId;
    private OTGListener otgListener;
    private JobId currentJobId = JobId.None;
    private String PSNToken = null;

    // The type of URL job that is currently underway (there can only be one job at a time)
    enum JobId
    {
        None,
        GetHubServices,
        LoginToDomain,
        UploadGiftData
    }

    public OTGServices(OTGListener listener)
    {
        this.otgListener = listener;
    }

    public void SetPSNToken(String inToken)
    {
        PSNToken = inToken;
    }

    /////////////////////////////////////////////////////////////////
    // PUBLIC API
    /////////////////////////////////////////////////////////////////
    public void LoginToServices()
    {
        GetHubServices();
    }

    public void TestSendGiftToFriend()
    {
        SendGiftToFriend("TestSender_1", // TODO; get the currently logged in user
                "DevilHat_001",
                "TestFriend_1");
    }

    public void SendGiftToFriend(String fromOnlineId, String giftId, String friendOnlineId)
    {
        JSONObject jsonGift = new JSONObject();
        try {
            jsonGift.put("giftId", giftId);
            jsonGift.put("state", "issued");
            jsonGift.put("fromPlayer", fromOnlineId);

            // Generate a random slotname for the gift metadata
            String thisSlotname =  UUID.randomUUID().toString();
            UploadGift(friendOnlineId, thisSlotname, jsonGift.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////
    // INTERNAL FUNCTIONS
    /////////////////////////////////////////////////////////////////

    // Issue a request to the Hub API to find a domain-service to use
    private void GetHubServices()
    {
        String hubUrl = OTGHubURL + "/titles/"+ TitleId +"/domains";

        currentJobId = JobId.GetHubServices;
        new HTTPJob().execute("GET", hubUrl);
    }

    // We get the response from the Hub request
    private void ReceiveHubServices(String results)
    {
        otgListener.OnOTGDebugInfo(results);

        try
        {
            // Response will be an array of domains
            JSONArray domainListArray = new JSONArray(results);

            // Walk the available domains checking for the one we want.
            for(int domainIdx = 0; domainIdx < domainListArray.length(); domainIdx++)
            {
                JSONObject domainObj = domainListArray.getJSONObject(domainIdx);

                if (domainObj.getString("id") != null)
                {
                    Log.i("OTGTest", "Domain id: " +domainObj.get("id"));

                    if (domainObj.getString("id").equals(UseDomain))
                    {
                        domainURL = domainObj.getString("auth");
                        Log.i("OTGTest", "Using Domain: " +domainURL);

                        // Found domain, we can move on
                        LogonToDomain();
                        return;
                    }
                }
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        otgListener.OnOTGLoginFailure("Couldn't find Hub service");
    }

    // Generate and issue a URL to log into the domain
    private void LogonToDomain()
    {
        String serviceName = "elnoria-android";
        String domainLoginURL;

        if (null != PSNToken) // Do this if we have a token
        {
            domainLoginURL = domainURL + "/login/"+serviceName+"?code=" + PSNToken+ "&provider=psn-token";
        }
        else // Do this if we are just going to use a fixed test user
        {
            domainLoginURL = domainURL + "/xlogin/"+serviceName+"?user="+ "testuser";
        }
        // The full URL may carry the PSN token, so only the domain is logged
        Log.i("OTGTest", "Domain Login URL: " +domainURL);

        // Remember which job the result belongs to
        currentJobId = JobId.LoginToDomain;
        new HTTPJob().execute("POST", domainLoginURL);
    }

    // Handle the result from the initial domain login request
    private void ReceiveDomainLoginResults(String results)
    {
        otgListener.OnOTGDebugInfo(results);
        try
        {
            JSONObject JSONResults = new JSONObject(results);
            if (JSONResults.get("config") != null)
            {
                // Extract the gateway URL
                gatewayURL = JSONResults.getJSONObject("config").getString("gateway");

                // Get the session token
                sessionId = JSONResults.getString("token");
                Log.i("OTGTest", "Login Success");

                // Now we logged in we can move on to the next step
                otgListener.OnOTGLoginSuccess();
                return;
            }
        }
        catch (JSONException e) {
            Log.i("OTGTest", "Domain Login Error. Output: "+results);
            e.printStackTrace();
        }

        otgListener.OnOTGLoginFailure("Couldn't login to domain");
    }

    // Upload the JSON payload to the servers
    private void UploadGift(String playerName, String slotName, String giftData)
    {
        // Send the payload and set the filename
        String url = gatewayURL + "/" + TitleId +  "/~user:" + playerName + "/inventory" + "/~metadata:" + slotName;

        currentJobId = JobId.UploadGiftData;
        new HTTPJob().execute("PUT", url, giftData);
    }

    // Result of sending the gifting to OTG
    private void ReceiveUploadGiftResults(String results, boolean succeeded)
    {
        Log.i("OTGServices", "Gifting returned: " + results);
        if (succeeded)
            otgListener.OnOTGGiftSuccess();
        else
            otgListener.OnOTGGiftFailure(results);
    }

    // Generic handler for web call results. Handles the webcall stored in jobId
    private void ReceiveURLResults(String results, boolean succeeded)
    {
        otgListener.OnOTGDebugInfo(results);

        // A request that failed or was refused is no response to parse
        if (!succeeded && currentJobId != JobId.UploadGiftData)
        {
            otgListener.OnOTGLoginFailure(results);
            return;
        }

        switch (currentJobId)
        {
            case GetHubServices:
                ReceiveHubServices(results);
                break;
            case LoginToDomain:
                ReceiveDomainLoginResults(results);
                break;
            case UploadGiftData:
                ReceiveUploadGiftResults(results, succeeded);
                break;
            default:
                Log.e("OTGTest", "Unhandled URL Job");
                break;
        }
    }

    // Execute the http request as an async
    private class HTTPJob extends AsyncTask <String, Void, String>{

        // Set when the server answered with a 2xx status
        private boolean succeeded = false;

        protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
            InputStream in = entity.getContent();
            // The bytes are decoded once at the end, so no character is split between reads
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                int n = 1;
                while (n>0) {
                    byte[] b = new byte[4096];
                    n =  in.read(b);
                    if (n>0) out.write(b, 0, n);
                }
            } finally {
                in.close();
            }
            return out.toString();
        }

        @Override
        protected String doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the method, params[1] the url, params[2] the optional payload.

            HttpClient httpclient = new DefaultHttpClient();

            // Prepare a request object
            HttpRequestBase httpRequest = null;
            if (params[0].equals("GET"))
            {
                httpRequest = new HttpGet(params[1]);
            }
            else if (params[0].equals("POST"))
            {
                httpRequest = new HttpPost(params[1]);
                if (params.length > 2)
                {
                    // Send the payload
                    httpRequest.addHeader("Content-Type", "application/json");
                    httpRequest.addHeader("Accept", "application/json");

                    try {
                        ((HttpPost)httpRequest).setEntity(new StringEntity(params[2]));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (params[0].equals("PUT"))
            {
                httpRequest = new HttpPut(params[1]);
                if (params.length > 2)
                {
                    try {
                        final StringEntity payload = new StringEntity(params[2]);
                        httpRequest.addHeader("Authorization", "Bearer " + sessionId);
                        httpRequest.addHeader("Content-Type", "string");
                        ((HttpPut)httpRequest).setEntity(payload);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Execute the request
            HttpResponse response;
            String results;

            HttpContext localContext = new BasicHttpContext();

            try {
                // Execute the HC request
                response = httpclient.execute(httpRequest, localContext);

                // Get the result
                HttpEntity entity = response.getEntity();
                results = entity == null ? "" : getASCIIContentFromEntity(entity);
                succeeded = response.getStatusLine().getStatusCode() / 100 == 2;
            } catch (Exception e) {
                // The failure's description is handed on in place of a response
                results = e.toString();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return results;
        }

        // Transfer the result data to the parent result
        @Override
        protected void onPostExecute(String result) {
            if (result != null)
            {
                ReceiveURLResults(result, succeeded);
            }
        }
    }
}
