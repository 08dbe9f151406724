package com.ralmenix.android.Util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Sends a bean as the JSON body of a GET, the way RegisterActivity does, and hands back a JSON
 * object. Callbacks arrive on the calling thread's looper (the UI thread for every caller).
 */
public class AsyncHttpClients {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public interface ResponseHandler {
		void onSuccess(int statusCode, JSONObject response);

		/**
		 * HTTP errors, no connection, or a body that is not a JSON object.
		 */
		void onFailure(int statusCode, String response);
	}

	public static void getHttp(Context context, Object bean, String url, final ResponseHandler handler) {
		// The same bytes as new StringEntity(json, "utf-8"), without its checked exception.
		ByteArrayEntity entity = new ByteArrayEntity(GsonUtil.toJson(bean).getBytes(Charset.forName("UTF-8")));
		client.get(context, url, entity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// never null: an empty body arrives as onSuccess(String) with null
				handler.onSuccess(statusCode, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				handler.onFailure(statusCode, String.valueOf(response));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				handler.onFailure(statusCode, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				handler.onFailure(statusCode, responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				handler.onFailure(statusCode, errorResponse != null ? errorResponse.toString() : String.valueOf(throwable));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				handler.onFailure(statusCode, errorResponse != null ? errorResponse.toString() : String.valueOf(throwable));
			}
		});
	}
}
