/*
 * Handles each intent on the IntentService worker thread by reading its "_id", "new_id" and "name"
 * extras and choosing one of two paths. A missing or empty new id only renames the existing
 * package row; any other new id removes the old id's rows and asks ServiceAddSinglePackage to add
 * the package again under the new id.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import pl.renririo.cyvarix.data.CyvarixProvider;

public class ServiceUpdatePackage extends IntentService {

	private static final String TAG = ServiceUpdatePackage.class.getCanonicalName();

	public ServiceUpdatePackage() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String id = intent.getStringExtra("_id");
		final String newId = intent.getStringExtra("new_id");
		final String name = intent.getStringExtra("name");
		Log.i(TAG, id+"/"+newId+"/"+name);
		if(newId==null || newId.isEmpty()) {
			modifyName(id, name);
		}
		else {
			modifyId(id, newId, name);
		}
	}

	private void modifyName(String primaryKey, String newName) {
		ContentValues values = new ContentValues();
		if(newName!=null && !newName.isEmpty()) {
			values.put("name", newName);
		}
		// An empty values set (null or empty name) skips both the update and the change
		// notification.
		if(values.size()>0) {
			getContentResolver().update(Uri.parse(CyvarixProvider.CONTENT_URI + "/301"),
					values,
					"_id=?",
					new String[]{primaryKey});
			// The list URI /101 is notified, not /301 that was written, so observers of the
			// package list reload.
			getContentResolver().notifyChange(Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
		}
	}

	private void modifyId(String oldId, String newId, String name) {
		// Rows keyed by package_id go first, then the row keyed by _id, both for the old id,
		// before the add service is started.
		getContentResolver().delete(Uri.parse(CyvarixProvider.CONTENT_URI + "/402"),
				"package_id=?",
				new String[]{oldId});
		getContentResolver().delete(Uri.parse(CyvarixProvider.CONTENT_URI + "/401"),
				"_id=?",
				new String[]{oldId});
		final Intent intent = new Intent(this, ServiceAddSinglePackage.class);
		intent.putExtra("_id", newId);
		// The name is passed on so a renamed package keeps its label under the new id; it may be
		// null.
		intent.putExtra("name", name);
		startService(intent);
	}

}
