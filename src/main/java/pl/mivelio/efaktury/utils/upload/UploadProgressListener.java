/*
 * Receives the cumulative number of bytes written so far during an upload.
 */
package pl.mivelio.efaktury.utils.upload;

public interface UploadProgressListener {
	void transferred(long num);
}
