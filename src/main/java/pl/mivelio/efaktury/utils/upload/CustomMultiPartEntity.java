/*
 * Multipart entity that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream that holds the listener set at that moment, so the listener must be set
 * before the entity is written. Each writeTo builds a fresh counter, so every write of the entity
 * counts from zero.
 */
package pl.mivelio.efaktury.utils.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
	private UploadProgressListener uploadProgressListener;
	public CustomMultiPartEntity() {
		super();
	}
	public CustomMultiPartEntity(HttpMultipartMode mode) {
		super(mode);
	}
	public CustomMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
		super(mode, boundary, charset);
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, this.uploadProgressListener));
	}

	public UploadProgressListener getUploadProgressListener() {
		return uploadProgressListener;
	}

	public void setUploadProgressListener(UploadProgressListener uploadProgressListener) {
		this.uploadProgressListener = uploadProgressListener;
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private final UploadProgressListener uploadProgressListener;
		private long transferred;
		public CountingOutputStream(final OutputStream out, final UploadProgressListener listener) {
			super(out);
			uploadProgressListener = listener;
			transferred = 0;
		}
		/**
		 * Forwards the whole chunk in one call instead of using the byte-by-byte default of
		 * FilterOutputStream, then reports the running total. Three 4096-byte chunks report 4096,
		 * 8192 and 12288; write(byte[]) also lands here.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			if (this.uploadProgressListener != null) {
				this.uploadProgressListener.transferred(this.transferred);
			}
		}
		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			if (this.uploadProgressListener != null) {
				this.uploadProgressListener.transferred(this.transferred);
			}
		}
	}
}
