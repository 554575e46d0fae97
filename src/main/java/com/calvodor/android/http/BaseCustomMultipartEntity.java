/*
 * Wraps an Apache multipart entity so that writing its body reports a running byte count to a
 * listener. writeTo wraps the target stream in an inner counting stream. Each write on that stream
 * forwards the bytes to the real stream and then calls progress with the total written so far. The
 * listener is called without a null check, so it must be non-null whenever the entity is written.
 */
package com.calvodor.android.http;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

class BaseCustomMultipartEntity extends MultipartEntity {
	private final UploadProgressListener mListener;  

	public BaseCustomMultipartEntity(final UploadProgressListener listener) {
        super();
        this.mListener = listener;
    }

    public BaseCustomMultipartEntity(final HttpMultipartMode mode, final UploadProgressListener listener) {
        super(mode);
        this.mListener = listener;
    }

    public BaseCustomMultipartEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, final UploadProgressListener listener) {
        super(mode, boundary, charset);
        this.mListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counting stream is made on each call, so the count starts again from zero every
        // time the entity is written.
        super.writeTo(new CountingOutputStream(outstream));
    }

    private class CountingOutputStream extends FilterOutputStream {
        /**
         * Cumulative bytes written through this stream. It is held as an int and widened to long
         * when passed to progress.
         */
        private int mProgressValue;  
        private int mLastProgressValue;  
        private OutputStream mOutStream;  

        public CountingOutputStream(final OutputStream out) {
            super(out);
            mOutStream = out; 
            mProgressValue = 0;  
            mLastProgressValue = 0;  
        }  

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {  
        	// Overriding this method writes the whole chunk to the wrapped stream at once.
        	// FilterOutputStream's default would instead split the array into single-byte write
        	// calls, giving one callback per byte.
        	mOutStream.write(buffer, offset, length);  
        	mProgressValue += length;  
            // The listener gets the running total, not the chunk size. For example, chunks of 4096
            // and 1000 bytes report 4096 and then 5096.
            mListener.progress(mProgressValue);  
        }  

        @Override
        public void write(int oneByte) throws IOException {  
        	mOutStream.write(oneByte);  
        	mProgressValue++;  
            mListener.progress(mProgressValue);  
        }  
    }
    
    /**
     * Receives upload byte counts from the counting stream. The total size is supplied through a
     * separate setter.
     */
    public static interface UploadProgressListener {
        public void progress(long uploadValue);
        public void setTotalUploadFilesSize(long totalUploadSize);
    }
}
