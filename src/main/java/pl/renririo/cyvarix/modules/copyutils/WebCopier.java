/*
 * Database source fed by a downloaded zip stream: copyFiles writes the bytes of every zip entry,
 * one after another, into databases/<dbname>. findDb never copies anything itself, so copyFiles
 * must run first. After that it opens the file and stamps the version given to the constructor,
 * and it returns null when the file does not exist and no earlier call opened it. The class is
 * abstract, so a subclass is needed to create one.
 */
package pl.renririo.cyvarix.modules.copyutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public abstract class WebCopier implements DbCopier {

	private final ZipInputStream zip;
	private SQLiteDatabase db;
	private Context cxt;
	private String dbFilepath;
	private String dbName;
	private int version;

	public WebCopier(final Context cxt, final ZipInputStream zip, final int version, final String dbname) {
		this.cxt = cxt;
		this.zip = zip;
		this.version = version;
		this.dbName = dbname;

		// dbFilepath would be : /data/data/<package_name>/databases/<dbname>
		this.dbFilepath = cxt.getFilesDir().getParentFile().getPath()
				+ "/databases/" + dbname;
	}

	@Override
	public SQLiteDatabase findDb(final boolean update) {
		// check if DB exists
		if (new File(dbFilepath).exists()) {
			db = returnDatabase(this.dbName);
		}
		if (db != null) {
			// The version comes from the constructor and is set each time findDb finds the
			// database.
			db.setVersion(version);
		}
		return db;
	}

	@Override
	public void copyFiles() {
		FileOutputStream outstream = null;
		try {
			new File(dbFilepath).getParentFile().mkdirs();
			outstream = new FileOutputStream(dbFilepath);

			// All entries go to the same output file in zip order, so an archive with one entry
			// yields exactly that entry's bytes.
			while (zip.getNextEntry() != null) {
				byte[] buffer = new byte[4096];

				int read;
				while ((read = zip.read(buffer)) != -1) {
					outstream.write(buffer, 0, read);
				}
			}
			// Closing here and again in finally is harmless: closeQuietly skips null and swallows
			// close errors.
			zip.close();

			outstream.close();
		} catch (IOException e) {
			// The error is printed and not rethrown, so copyFiles gives the caller no sign that it
			// failed.
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(zip);
			IOUtils.closeQuietly(outstream);
		}
	}

	private SQLiteDatabase returnDatabase(final String dbfile) {
		return SQLiteDatabase.openDatabase(cxt.getApplicationInfo().dataDir
				+ "/databases/" + dbfile, null, SQLiteDatabase.OPEN_READWRITE);
	}

}
