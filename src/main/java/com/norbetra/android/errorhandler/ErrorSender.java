/*
 * Posts one stored error to the given URL as a UTF-8 form. The form carries every device detail
 * from the extra map, then the trace as "error" and its repeat count as "count". A new
 * DefaultHttpClient is made for each call, and its connection manager is shut down afterwards
 * whether or not the request throws.
 */
package com.norbetra.android.errorhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class ErrorSender {

	protected String url;

	public ErrorSender(String url) {
		super();
		this.url = url;
	}

	public void send(ErrorData errorData, Map<String, String> extra) throws Exception {
		// A null url makes the call return without posting.
		if (url != null) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> entry : extra.entrySet())
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			nameValuePairs.add(new BasicNameValuePair("error", errorData.getError()));
			nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(errorData.getCount())));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			try {
				// Only an exception thrown here reaches the caller's retry path; any response
				// returned counts as sent.
				httpClient.execute(httpPost);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

}
