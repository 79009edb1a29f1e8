/*
 * Contract for a source of the app database: copyFiles writes the file, findDb opens it.
 */
package pl.renririo.cyvarix.modules.copyutils;

import android.database.sqlite.SQLiteDatabase;

public interface DbCopier {

	/**
	 * The flag is the update request in AssetsCopier; WebCopier ignores it.
	 */
	public SQLiteDatabase findDb(boolean arg);

	public void copyFiles();

}
