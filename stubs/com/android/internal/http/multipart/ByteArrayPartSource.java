/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.ByteArrayPartSource
 * (framework only, in no SDK or Maven artifact).
 */
package com.android.internal.http.multipart;

/**
 * Bytes sent as a file part under a file name.
 */
public class ByteArrayPartSource {

    final String fileName;
    final byte[] bytes;

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }
}
