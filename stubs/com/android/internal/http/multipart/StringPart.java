/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.StringPart (framework only, in
 * no SDK or Maven artifact); the body is an Apache httpmime StringBody.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A text/plain part in the given charset.
 */
public class StringPart extends Part {

    public StringPart(String name, String value, String charset) {
        super(name, new StringBody(value, ContentType.create("text/plain", charset)));
    }
}
