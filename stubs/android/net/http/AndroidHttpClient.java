// Stand-in for android.net.http.AndroidHttpClient, which no served package holds: the members the
// app calls, handing the work on to Apache httpclient's DefaultHttpClient (its SSL classes come
// from the Android platform, as on a device).
package android.net.http;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	private final DefaultHttpClient mClient = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		return mClient.execute(request, responseHandler);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
