package se.lanteno.dynapp.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import se.lanteno.dynapp.IoUtils;

/**
 * One cache file: a header of three ints followed by the body. The ints are kept in the order
 * they are given; DefaultCacheStore writes max-age, stale-if-error and stale-while-revalidate
 * (ms) and reads them back as getFormatVersion, getMaxAge and getChecksum.
 */
public class CacheEntry {

    private final InputStream body;
    private final int first;
    private final int second;
    private final int third;

    /**
     * An entry to write: getBody() returns the header followed by the body.
     */
    public CacheEntry(InputStream body, int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        try {
            out.writeInt(first);
            out.writeInt(second);
            out.writeInt(third);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayInputStream headerStream = new ByteArrayInputStream(header.toByteArray());
        this.body = body != null ? new SequenceInputStream(headerStream, body) : null;
    }

    /**
     * An entry read from a cache file: the header is read here, getBody() returns the rest. A file
     * shorter than the header reads as an empty entry with all values 0, i.e. expired.
     */
    public CacheEntry(InputStream file) {
        int[] header = new int[3];
        InputStream rest = file;
        DataInputStream in = new DataInputStream(file);
        try {
            for (int i = 0; i < header.length; i++) {
                header[i] = in.readInt();
            }
        } catch (IOException e) {
            IoUtils.closeQuietly(file);
            header = new int[3];
            rest = new ByteArrayInputStream(new byte[0]);
        }
        first = header[0];
        second = header[1];
        third = header[2];
        body = rest;
    }

    public InputStream getBody() {
        return body;
    }

    /** The first header value (max-age in ms, as DefaultCacheStore writes it). */
    public int getFormatVersion() {
        return first;
    }

    /** The second header value (stale-if-error in ms). */
    public int getMaxAge() {
        return second;
    }

    /** The third header value (stale-while-revalidate in ms). */
    public int getChecksum() {
        return third;
    }
}
