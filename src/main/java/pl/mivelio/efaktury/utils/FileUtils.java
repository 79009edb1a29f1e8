/*
 * Helpers for local files tied to Android content: a cache path for message attachments, opening a
 * file in another app, and copying a content Uri into app cache. The copy path first resolves a
 * display name with getUriFilename and makes a fresh timestamped folder under the cache's tmp
 * directory. It then picks a non-clashing name with createUniqueFile and checks that the result
 * stays inside that folder. Finally it streams the content in with saveInputStream, which closes
 * both streams.
 */
package pl.mivelio.efaktury.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

import pl.mivelio.efaktury.R;

public class FileUtils {
    public static final String UNAVAILABLE_CACHE_DIR = "unavailable_cache_dir";

    /**
     * Throws IOException with UNAVAILABLE_CACHE_DIR as its message when the external cache is
     * unavailable, so callers can match on that message. The docs folder is only named here, not
     * created.
     */
    public static String getMessagesAttachmentFileCachePath(Context ctx) throws IOException {
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir == null) {
            throw new IOException(UNAVAILABLE_CACHE_DIR);
        }
        return cacheDir.getAbsolutePath() + File.separator + "docs";
    }

    public static void openAttachment(File attachment, Context ctx) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            // The file is shared through a FileProvider content Uri with temporary read
            // permission, so the receiving app can open it without file access of its own.
            i.setDataAndType(FileProvider.getUriForFile(ctx, "pl.renririo.neokartka.provider", attachment), getTypeFromFile(attachment));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(ctx, ctx.getString(R.string.no_pdf_application_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A known extension yields its MIME type. No extension or an unknown one yields
     * "application/pdf".
     */
    private static String getTypeFromFile(final File file) {
        String extension = FilenameUtils.getExtension(file.getName());
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return fileType != null ? fileType : "application/pdf";
    }

    public static File uriCopyAsFile(final Context context, final Uri uri) throws IOException {
        final String fileName = FilenameUtils.getName(getUriFilename(context, uri));
        final ContentResolver resolver = context.getContentResolver();
        final InputStream inputStream = resolver.openInputStream(uri);

        File cacheDir;
        // The external cache is preferred, with the internal cache as the fallback.
        if (context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            throw new IOException("Cache directory error");
        }

        File tmpDir = new File(cacheDir, "tmp");
        tmpDir.mkdir();
        // A millisecond-stamped folder per call keeps copies made at different times apart.
        File firlDir = new File(tmpDir, "file_" + System.currentTimeMillis());
        firlDir.mkdir();

        final File result = createUniqueFile(firlDir, fileName);
        final File resultParent = result.getCanonicalFile().getParentFile();
        // Canonical paths are compared so that a name resolving outside the new folder is refused,
        // and the source stream is closed before throwing.
        if (resultParent == null || !resultParent.equals(firlDir.getCanonicalFile())) {
            if (inputStream != null) {
                inputStream.close();
            }
            throw new IOException("Invalid file name");
        }
        saveInputStream(inputStream, result);

        return result;
    }

    /**
     * Tries the plain name first, then inserts a counter before the last dot until no such file
     * exists. If "a.pdf" and "a(1).pdf" both exist, the result is "a(2).pdf". Nothing is created
     * on disk.
     */
    private static File createUniqueFile(final File tmpDir, final String fileName) {
        final int lastDotIndex = fileName.lastIndexOf(".");
        String tmpFileName = fileName;
        boolean fileNameChanged = false;
        int counter = 1;
        File resultFile;

        do {
            if (fileNameChanged) {
                tmpFileName = fileName.substring(0, lastDotIndex) + "(" + counter++ + ")" + fileName.substring(lastDotIndex, fileName.length());
            }
            resultFile = new File(tmpDir, tmpFileName);
            fileNameChanged = true;
        } while (resultFile.exists());

        return resultFile;
    }

    /**
     * Asks the content resolver for the display name column. If the cursor is null, empty or lacks
     * that column, the caught exception makes it fall back to the Uri's last path segment.
     */
    public static String getUriFilename(final Context context, final Uri uri) {
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = contentResolver.query(uri, null, null, null, null);
        String result;
        try {
            final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(index);
        } catch (Exception ignore) {
            result = uri.getLastPathSegment();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Copies in 1 KiB chunks and closes both streams in finally. Errors while closing are only
     * printed, so an exception from the copy itself is the one that propagates.
     */
    private static File saveInputStream(final InputStream in, final File result) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(result);
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
