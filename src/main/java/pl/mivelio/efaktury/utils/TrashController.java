/*
 * Runs trash operations for one item id. Each handle method builds the matching TrashWorker with
 * the caller's Context and SpiceManager, keeps it in worker and executes it at once. Restoring
 * also needs the trash entry id, and each later call replaces the stored worker.
 */
package pl.mivelio.efaktury.utils;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;

import pl.mivelio.efaktury.utils.trash.MoveToTrashWorker;
import pl.mivelio.efaktury.utils.trash.PermanentlyRemoveFromTrashWorker;
import pl.mivelio.efaktury.utils.trash.RestoreFromTrashWorker;
import pl.mivelio.efaktury.utils.trash.TrashWorker;

public class TrashController {
	private String id;
	private TrashWorker worker;

	public TrashController(String id) {
		this.id = id;
	}

	public void handleMoveToTrash(Context context, SpiceManager manager) {
		worker = new MoveToTrashWorker(context, manager, id);
		worker.execute();
	}

	public void handleRestoreFromTrash(Context context, SpiceManager manager, String trashId) {
		worker = new RestoreFromTrashWorker(context, manager, id, trashId);
		worker.execute();
	}

	public void handlePermanentlyRemoveFromTrash(Context context, SpiceManager manager) {
		worker = new PermanentlyRemoveFromTrashWorker(context, manager, id);
		worker.execute();
	}
}
