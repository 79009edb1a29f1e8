/*
 * Downloads one attachment's content into the attachment cache folder and records the file path on
 * the attachment row. loadDataFromNetwork opens a plain URLConnection with the Token header and
 * streams the body to a file named after the attachment, publishing progress as it goes. It then
 * updates the row matched by remote_id and notifies observers. isAttachmentCached and
 * getAttachmentCachedFile use the same path rule, getAttachmentDestinationFile, without
 * downloading.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.utils.FileUtils;
import pl.mivelio.efaktury.utils.RequestUtils;

public class GetAttachmentRequest extends AuthBackedSpringRequest<File> {

	private final String attachmentId;
	private final String attachmentName;
	private final long size;
	private final String attachmentContentType;

	public GetAttachmentRequest(Context cxt, String attachmentId,
			String attachmentName, long size, String attachmentContentType) {
		super(File.class, cxt);
		this.attachmentId = attachmentId;
		this.attachmentName = attachmentName;
		this.size = size;
		this.attachmentContentType = attachmentContentType;
	}

	@Override
	public File loadDataFromNetwork() throws Exception {

		Map<String, String> params = new HashMap<String, String>();
		params.put("attachmentId", attachmentId);

		// RequestUtils fills {attachmentId} from the params map, and the resulting string is used
		// directly as the URL below.
		String urlTemplate = RequestUtils.insertUrlVariables(
				"https://mailbox.example/mailboxapi/v2"
						.concat("/messages/attachment/{attachmentId}/content"),
				params);

		File file = null;
		InputStream inputStream = null;
		OutputStream output = null;
		try {
			file = getAttachmentDestinationFile(cxt, attachmentName,
					attachmentContentType);
			
			URL url = new URL(urlTemplate);
			URLConnection urlConnection = url.openConnection();
			urlConnection.addRequestProperty("Token", getToken());
			
			urlConnection.connect();
			// The cast requires an HTTP or HTTPS URL. Only 401 is turned into an exception here;
			// for other error codes getInputStream throws an IOException, which propagates to the
			// caller.
			int responseCode = ((HttpURLConnection)urlConnection).getResponseCode();
			
			if (responseCode == 401) {
				throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED);
			}
			
			inputStream = urlConnection.getInputStream();
			
			file.setLastModified(System.currentTimeMillis());
			output = new FileOutputStream(file);

			byte data[] = new byte[1024];
			int count;
			float progress = 0;
			float calcProgress = 0;
			Log.i("aaa", this.size + " bytes long");
			// Progress is cumulative bytes over the expected size, e.g. 512000 of 1024000 bytes
			// gives 0.5. With a size of 0 or less, calcProgress stays 0 for the whole download. A
			// value is published after each read of up to 1024 bytes.
			while ((count = inputStream.read(data)) != -1) {
				progress += count;
				if (this.size > 0) {
					calcProgress = progress / (float) this.size;
				}
				publishProgress(calcProgress);
				output.write(data, 0, count);
			}
			
			// The path is stored only after the read loop ends, so observers notified here see a
			// row pointing at the fully written file.
			ContentValues cv = new ContentValues();
			cv.put("filePath", file.getPath());
			cxt.getContentResolver().update(MailboxProvider.URI.UPDATE_ATTACHMENT, cv, "remote_id=?", new String[]{ attachmentId });
			cxt.getContentResolver().notifyChange(MailboxProvider.URI.QUERY_ATTACHMENTS, null);
			
			inputStream.close();
			output.close();
			
			return file;
		} catch (HttpClientErrorException ex) {
			// On the 401 path the partly created file is deleted before reauthorising. finally
			// closes both streams quietly in every case; the explicit closes above serve only the
			// success path.
			if( file != null ){
				file.delete();
			}
			if (ex.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw ex;
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(output);
		}
		
	}

	/**
	 * A file counts as cached only when it exists, size is positive and its length equals size
	 * exactly. An interrupted download shorter than size therefore counts as not cached, and size
	 * 0 never does.
	 */
	public boolean isAttachmentCached() {
		try {
			File file = getAttachmentDestinationFile(cxt, attachmentName,
					attachmentContentType);
			if (file != null && file.exists() && file.length() == this.size
					&& this.size > 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the destination file whether or not it exists or is complete; null only when
	 * resolving the path throws IOException.
	 */
	public File getAttachmentCachedFile() {
		try {
			return getAttachmentDestinationFile(cxt, attachmentName,
					attachmentContentType);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return null;

	}
	
	/**
	 * Creates the cache folder if it is missing, then names the file after the attachment with
	 * every / replaced by _, e.g. a/b.pdf becomes a_b.pdf. Attachments with the same name resolve
	 * to the same file.
	 */
	public static File getAttachmentDestinationFile( Context cxt, String attachmentName, String attachmentContentType) throws IOException{
		
		File folder = new File(FileUtils.getMessagesAttachmentFileCachePath(cxt));
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String name = attachmentName.replace("/", "_");
		File file = new File(folder.getAbsolutePath() + File.separator + name);

		return file;
	}

}
