/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.Part (framework only, in no
 * SDK or Maven artifact); the part is an Apache httpmime body (org.apache.httpcomponents:httpmime).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * One named part of a multipart/form-data request.
 */
public abstract class Part {

    final String name;
    final ContentBody body;

    Part(String name, ContentBody body) {
        this.name = name;
        this.body = body;
    }
}
