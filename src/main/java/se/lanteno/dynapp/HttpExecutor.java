package se.lanteno.dynapp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs a request on a given HttpClient; implementations decide how the call is made.
 */
public interface HttpExecutor {

    /**
     * Executes an HTTP request via a client and returns the result.
     *
     * @param client a client that can execute the request
     * @param request the request to execute
     * @return the result of the HTTP request
     */
    HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException;
}
