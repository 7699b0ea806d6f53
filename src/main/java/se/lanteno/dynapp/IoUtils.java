/*
 * Stream and file helpers: copying and reading whole streams through a 16 KB buffer, closing
 * without errors, wrapping throwables as IOException, and deleting directory trees.
 */
package se.lanteno.dynapp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	
	/**
	 * Reads until read returns -1 and writes each chunk; neither stream is closed here.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024 * 16];
        int len;
        
        while ((len = in.read(buf, 0, buf.length)) != -1) {
        	out.write(buf, 0, len);
        }
    }
	
    /**
     * Null is allowed, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) { 
        try { 
            if(closeable != null) {
                closeable.close();
            }
        } catch(IOException e) {}
    }
    
    public static byte[] readBytes(InputStream in) throws IOException {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
    	byte[] buf = new byte[1024 * 16];
    	int len;
    	
    	while ((len = in.read(buf, 0, buf.length)) != -1) { 
    		bos.write(buf, 0, len); 
    	} 
    	
    	return bos.toByteArray();
    }
    
    public static String readString(InputStream in) throws IOException {
    	return new String(readBytes(in), "UTF-8");
    }
    
	/**
	 * An IOException is returned as is; anything else is wrapped with its message and kept as the
	 * cause.
	 */
	public static IOException toIOException(Throwable th) {
		IOException ioe;
		
		if (th instanceof IOException) {
			ioe = (IOException) th;
		} else {
			ioe = new IOException(th.getMessage());
			ioe.initCause(th);
		}
		
		return ioe;
	}
	
	public static void deleteRecursively(File file) {
		// Children are deleted before their parent, since File.delete does not remove a non-empty
		// directory.
		for (String child : file.list()) {
			File f = new File(file, child);
			
			if (f.isDirectory()) {
				deleteRecursively(f);
			} else {
				f.delete();
			}
		}
		
		file.delete();
	}
}
