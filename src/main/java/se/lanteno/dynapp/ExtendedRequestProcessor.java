package se.lanteno.dynapp;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * DynApp extension to a request processor, that can provide more details from the processing of the request.
 */
public interface ExtendedRequestProcessor extends HttpExecutor {


	/**
	 * Runs the request with the given client and returns the raw response. params carries
	 * per-request JSON options.
	 */
	HttpResponse processRequest(HttpClient client, HttpUriRequest request, Context context, JSONObject params);

}
