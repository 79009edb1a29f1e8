/*
 * Provides an app-private SQLite database named dbName from a file packaged in the assets. findDb
 * opens the file under databases/ when it exists; when it is missing, or when an update is asked
 * for, copyFiles first writes the asset over that path, the database is reopened and the same
 * fixed version is stamped on it. The opened handle is kept in db between calls.
 */
package pl.renririo.cyvarix.modules.copyutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsCopier implements DbCopier {

	private SQLiteDatabase db;
	private Context cxt;
	private String dbFilepath;
	private String dbName;
	private String dbFile;

	public AssetsCopier(final Context cx, final String name, final String file) {
		this.cxt = cx;
		this.dbName = name;
		this.dbFile = file;

		// dbFilepath would be : /data/data/<package_name>/databases/<name>
		this.dbFilepath = cx.getFilesDir().getParentFile().getPath()
				+ "/databases/" + name;
	}

	/**
	 * A failed copy deletes the file, and openDatabase without the create flag then throws instead
	 * of returning null.
	 */
	@Override
	public SQLiteDatabase findDb(final boolean update) {
		// check if DB exists
		if (new File(dbFilepath).exists()) {
			db = returnDatabase(this.dbName);
		}
		if (db != null) {
			if (update) {
				// The handle is closed before the file under it is overwritten and opened again.
				db.close();
				copyFiles();
				db = returnDatabase(this.dbName);
				db.setVersion(1485742175);
			}
			return db;
		} else {
			// database does not exist, copy from assets
			copyFiles();
			db = returnDatabase(this.dbName);
			db.setVersion(1485742175);
			return db;
		}
	}

	@Override
	public void copyFiles() {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = cxt.getAssets().open(dbFile);
			File f = new File(dbFilepath);
			// On first run the databases directory may not exist yet, so it is created before the
			// stream opens.
			if (!f.exists()) {
				f.getParentFile().mkdirs();
			}
			out = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int read;
			// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// Failures are logged and the partial file is removed, so that opening it fails.
			e.printStackTrace();
			new File(dbFilepath).delete();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// Streams are closed in finally so a failed copy still releases them; close errors are
			// only printed.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens read-write without creating, so a missing file makes this call fail.
	 */
	private SQLiteDatabase returnDatabase(final String dbfile) {
		return SQLiteDatabase.openDatabase(cxt.getApplicationInfo().dataDir
				+ "/databases/" + dbfile, null, SQLiteDatabase.OPEN_READWRITE);
	}

}
