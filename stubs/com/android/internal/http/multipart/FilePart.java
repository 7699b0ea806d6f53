/*
 * Stand-in for Android's hidden com.android.internal.http.multipart.FilePart (framework only, in
 * no SDK or Maven artifact); the body is an Apache httpmime FileBody or ByteArrayBody.
 */
package com.android.internal.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A file part (application/octet-stream) read from a file or from bytes.
 */
public class FilePart extends Part {

    public FilePart(String name, File file) throws FileNotFoundException {
        super(name, new FileBody(readable(file)));
    }

    public FilePart(String name, ByteArrayPartSource source) {
        super(name, new ByteArrayBody(source.bytes, ContentType.APPLICATION_OCTET_STREAM, source.fileName));
    }

    private static File readable(File file) throws FileNotFoundException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("File is not readable: " + file);
        }
        return file;
    }
}
