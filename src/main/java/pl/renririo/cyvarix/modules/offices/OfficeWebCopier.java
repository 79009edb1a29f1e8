/*
 * Specialises WebCopier to target the offices database file, passing the context, zip stream and
 * size through unchanged.
 */
package pl.renririo.cyvarix.modules.offices;

import android.content.Context;

import java.util.zip.ZipInputStream;

import pl.renririo.cyvarix.modules.copyutils.WebCopier;

public class OfficeWebCopier extends WebCopier {

	public OfficeWebCopier(Context context, ZipInputStream zis, int fileSize) {
		super(context, zis, fileSize, OfficesDbHelper.DATABASE_NAME);
	}
	
}
