/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.MultipartEntity (framework
 * only, in no SDK or Maven artifact); Apache httpmime (org.apache.httpcomponents:httpmime) writes
 * the multipart/form-data body.
 */
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart/form-data request entity of the given parts; its content type carries the boundary.
 */
public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            builder.addPart(part.name, part.body);
        }
        return builder.build();
    }
}
