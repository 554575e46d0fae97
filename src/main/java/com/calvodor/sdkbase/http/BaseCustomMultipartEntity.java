/*
 * Wraps a multipart request body so that, while the parent class writes it out, every byte passing
 * through is counted and the running total is reported to an UploadProgressListener. The
 * constructors mirror the parent's and only add the listener, and writeTo puts the counting stream
 * between the parent's writer and the real output.
 */
package com.calvodor.sdkbase.http;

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

	public BaseCustomMultipartEntity(final HttpMultipartMode mode,
			final UploadProgressListener listener) {
		super(mode);
		this.mListener = listener;
	}

	public BaseCustomMultipartEntity(final HttpMultipartMode mode,
			final String boundary, final Charset charset, final UploadProgressListener listener) {
		super(mode, boundary, charset);
		this.mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made on each call, so writing the entity again starts progress from
		// zero.
		super.writeTo(new CountingOutputStream(outstream));
	}

	private class CountingOutputStream extends FilterOutputStream {
		private int mProgressValue;
		private OutputStream mOutStream;
		private int mLastProgressValue;
		
		public CountingOutputStream(final OutputStream out) {
			super(out);
			this.mOutStream = out;
			mProgressValue = 0;
			mLastProgressValue = 0;
		}

		/**
		 * Overriding the array form sends whole chunks to the wrapped stream instead of the
		 * byte-by-byte default of FilterOutputStream; after writes of 4096 and 100 bytes the
		 * listener sees 4096, then 4196.
		 */
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			mOutStream.write(buffer, offset, length);
			mProgressValue += length;
			mListener.progress(mProgressValue);
		}

		public void write(int oneByte) throws IOException {
			mOutStream.write(oneByte);
			mProgressValue++;
			mListener.progress(mProgressValue);
		}
	}
}
