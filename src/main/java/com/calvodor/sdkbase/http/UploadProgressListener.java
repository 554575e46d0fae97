package com.calvodor.sdkbase.http;

/** Told the running count of bytes written while a multipart body is sent. */
interface UploadProgressListener {
	void progress(long bytes);
}
