package se.lanteno.dynapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractAuthenticationHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultProxyAuthenticationHandler;
import org.apache.http.protocol.HttpContext;

public class DefaultRequestProcessor implements HttpExecutor {

	@Override
	public HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
		// This runs before every request; the handler replaces the client's default one.
		installProxyAuthHandler(client);
		return client.execute(request);
	}

	private void installProxyAuthHandler(HttpClient client) {
		// Installs a proxy authentication handler that never requests authentication
		if (client instanceof DefaultHttpClient) {
			// A handler already set on the client, other than the default one, is kept.
			if (((DefaultHttpClient) client).getProxyAuthenticationHandler().getClass() == DefaultProxyAuthenticationHandler.class) {
				((DefaultHttpClient) client).setProxyAuthenticationHandler(new AbstractAuthenticationHandler() {
					@Override
					public boolean isAuthenticationRequested(HttpResponse response, HttpContext context) {
						return false;
					}

					@Override
					public Map<String, Header> getChallenges(HttpResponse response, HttpContext context) {
						return new HashMap<String, Header>();
					}
				});
			}
		}
	}
}
