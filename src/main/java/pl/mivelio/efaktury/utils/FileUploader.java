/*
 * Uploads one file as a multipart POST and turns a successful JSON reply into an instance of a
 * class the caller chooses. upload() streams the file as the "file" part of a
 * CustomMultiPartEntity, adds the caller's headers and sends the request with a new client. The
 * entity's transfer listener reports a 0–1 fraction through the optional callback. A non-200
 * status raises FileUploadException holding the status and body, which can be parsed into an error
 * class later. The client and the file stream are released in a finally block whatever the
 * outcome.
 */
package pl.mivelio.efaktury.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

import pl.mivelio.efaktury.utils.upload.CustomMultiPartEntity;
import pl.mivelio.efaktury.utils.upload.UploadProgressListener;

public class FileUploader<RESPONSE> {

    /**
     * May be null, in which case publishProgress drops progress updates.
     */
    private final FileUploadProgressCallback callback;
    private String url;
    private Map<String, String> headers;
    private final Class<RESPONSE> responseClazz;

    /**
     * Receives upload progress as bytes sent divided by the file's size.
     */
    public static interface FileUploadProgressCallback {
        void onProgress(final float progress);
    }

    private final File file;

    public FileUploader(final File file, final String url, final Map<String, String> headers, final Class<RESPONSE> responseClazz, final FileUploadProgressCallback callback) {
        this.url = url;
        this.file = file;
        this.headers = headers;
        this.responseClazz = responseClazz;
        this.callback = callback;
    }

    private void publishProgress(final float progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    /**
     * Blocks while it opens the file, sends it and reads the whole response body; a 200 body is
     * parsed by Gson into responseClazz.
     */
    public RESPONSE upload() throws IOException, FileUploadException {
        InputStream is = new FileInputStream(file);
        HttpClient httpclient = new DefaultHttpClient();
        try {
        // The user agent comes from the http.agent system property, which may be null.
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
        HttpPost httppost = new HttpPost(url);

        InputStreamBody body = new InputStreamBody(is, FilenameUtils.getName(file.getName()));

        CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(org.apache.http.protocol.HTTP.UTF_8));

        multiPartEntity.setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void transferred(long num) {
                // Progress is bytes written over file length, so 512 of 2048 bytes gives 0.25.
                final float progress = (float) num / (float) file.length();
                publishProgress(progress);
            }
        });
        multiPartEntity.addPart("file", body);
        httppost.addHeader("ContentType", "application/x-www-form-urlencoded;charset=UTF-8");

        // Caller headers are added after the fixed one, and the map may be null.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httppost.addHeader(header.getKey(), header.getValue());
            }
        }

        httppost.setEntity(multiPartEntity);
        HttpResponse response = httpclient.execute(httppost);
        int statusCode = response.getStatusLine().getStatusCode();
        // The body is read before the status check so that the exception can carry the server's
        // message.
        String result = EntityUtils.toString(response.getEntity());

        if (statusCode != HttpStatus.SC_OK) {
            throw new FileUploadException(statusCode, result);
        }

        final Gson gson = new Gson();
        return gson.fromJson(result, responseClazz);
        } finally {
            httpclient.getConnectionManager().shutdown();
            is.close();
        }
    }

    private byte[] convertToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int nRead;
        while ((nRead = is.read()) > -1) {
            byteArrayOutputStream.write(nRead);
        }
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Carries a non-200 status code and the raw response body.
     */
    public static class FileUploadException extends Exception {
        private int responseCode;
        private String responseMessage;

        public FileUploadException(final int responseCode, final String responseMessage) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }

        public void setResponseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
        }

        /**
         * Parses the stored body as JSON into the given class, for servers that describe errors in
         * JSON.
         */
        public <RESPONSE_ERROR> RESPONSE_ERROR getResponseError(Class<RESPONSE_ERROR> cls) {
            final Gson gson = new Gson();
            return gson.fromJson(responseMessage, cls);
        }
    }
}
