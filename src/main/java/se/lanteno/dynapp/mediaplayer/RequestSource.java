/*
 * Supplies an HTTP request, plus the local file path for its downloaded body.
 */
package se.lanteno.dynapp.mediaplayer;

import org.apache.http.client.methods.HttpRequestBase;

public interface RequestSource {

    HttpRequestBase buildRequest();

    String getCachePath();

}
