/*
 * Sends the collected parameters as a UTF-8 form-encoded POST to the address HelperUtils derives
 * from the chosen API, and parses the whole reply as one JSON object. Callers fill the map with
 * addParam, then either call doRequest on a worker thread or use execute, which runs doRequest in
 * an AsyncTask and reports to the listener on the main thread.
 */
package asia.idoo.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import asia.idoo.constants.AppSettings;
import asia.idoo.utils.HelperUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POST các tham số lên API, trả về JSONObject (null khi lỗi)
 */
public class HttpRequestApi {
	private String mUrl;
	/**
	 * Keeps parameters in the order they were added; adding a name again replaces its value in
	 * place.
	 */
	private Map<String, String> mParams = new LinkedHashMap<String, String>();

	public HttpRequestApi(Context context, AppSettings.API api) {
		mUrl = HelperUtils.getAPIUri(api);
	}

	public void addParam(String name, String value) {
		mParams.put(name, value);
	}

	/**
	 * Any failure is logged and gives null: a timeout, an HTTP error status (getInputStream
	 * throws), a null value or a reply that isn't JSON.
	 */
	public JSONObject doRequest() {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : mParams.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// Each name and value is percent-encoded on its own, so a b and x&y become
				// a+b=x%26y.
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("HttpRequestApi", mUrl + ": " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public void execute(final HttpRequestListener<JSONObject> listener) {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				listener.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				return doRequest();
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				listener.onPostExecute(result);
			}
		}.execute();
	}
}
