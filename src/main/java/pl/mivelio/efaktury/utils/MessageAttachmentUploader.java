/*
 * Uploads one message attachment through RoboSpice and relays its lifecycle to an
 * UploadAttachmentProgressListener. uplaod() starts a background thread that waits for the
 * SpiceManager's cached keys for UploadAttachmentResponse and posts onUploadStart to the given
 * Handler. It then either joins a request already known under the attachment's key or executes a
 * new UploadAttachmentRequest. RoboSpice calls back this object, which forwards failure, success
 * and progress to the listener. If joining finds nothing pending, onRequestNotFound starts a fresh
 * request.
 */
package pl.mivelio.efaktury.utils;

import android.content.Context;
import android.os.Handler;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.entities.UploadAttachmentResponse;
import pl.mivelio.efaktury.rest.requests.UploadAttachmentRequest;

public class MessageAttachmentUploader implements PendingRequestListener<UploadAttachmentResponse>, RequestProgressListener {
	private static final String ATTACHMENT_KEY_PREFIX = "attachment_";
	private final AtomicBoolean isWorking = new AtomicBoolean(true);
	private final Context context;
	private final SpiceManager spiceManager;
	private final String messageId;
	private final Attachment attachment;
	private UploadAttachmentProgressListener uploadAttachmentProgressListener;
	private String remoteMessageId;
	private Handler handler;

	public MessageAttachmentUploader(final Handler handler, Context context, SpiceManager spiceManager, String messageId, String remoteMessageId, Attachment attachment) {
		this.handler = handler;
		this.context = context;
		this.spiceManager = spiceManager;
		this.messageId = messageId;
		this.remoteMessageId = remoteMessageId;
		this.attachment = attachment;
	}

	/**
	 * Must be set before uplaod(), since the posted start callback calls the listener directly.
	 * The RoboSpice callbacks tolerate a null listener.
	 */
	public void setProgressListener(UploadAttachmentProgressListener uploadAttachmentProgressListener) {
		this.uploadAttachmentProgressListener = uploadAttachmentProgressListener;
	}

	public void uplaod() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handleUpload();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void handleUpload() throws InterruptedException, ExecutionException {
		// getAllCacheKeys is asynchronous; the loop below polls its Future every 50 ms on this
		// background thread.
		Future<List<Object>> f = spiceManager.getAllCacheKeys(UploadAttachmentResponse.class);
		final String cacheKey = getCacheKey(attachment);

		while (!f.isDone()) {
			Thread.sleep(50);
		}
		// The start notice goes through the Handler so the listener runs on that Handler's thread
		// rather than on this worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				uploadAttachmentProgressListener.onUploadStart(attachment);
			}
		});
		// A key already in the cache means an upload for this attachment may still be running.
		// addListenerIfPending attaches to that upload instead of sending the file twice.
		if (f.get().contains(cacheKey)) {
			spiceManager.addListenerIfPending(UploadAttachmentResponse.class, cacheKey, this);
		} else {
			UploadAttachmentRequest uploadAttachmentRequest = new UploadAttachmentRequest(context, attachment, remoteMessageId, messageId);
			// Keyed by attachment id so that a later uploader for the same attachment can find
			// this request. The third argument is the cache duration in milliseconds, here 4 s.
			spiceManager.execute(uploadAttachmentRequest, getCacheKey(attachment), 1000 * 4, this);
		}
	}

	/**
	 * An attachment with id 12 gives the key "attachment_12".
	 */
	public static String getCacheKey(Attachment attachment) {
		return ATTACHMENT_KEY_PREFIX + attachment.getId();
	}

	public interface UploadAttachmentProgressListener {
		void onUploadFailure(Attachment attachment, SpiceException spiceException);
		void onUploadProgress(Attachment attachment, int progress);
		void onUploadStart(Attachment attachment);
		void onUploadSuccess(Attachment attachment);
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		if(uploadAttachmentProgressListener != null) {
			uploadAttachmentProgressListener.onUploadFailure(attachment, spiceException);
		}
	}

	@Override
	public void onRequestSuccess(UploadAttachmentResponse result) {
		if (uploadAttachmentProgressListener != null) {
			uploadAttachmentProgressListener.onUploadSuccess(attachment);
		}
	}

	@Override
	public void onRequestProgressUpdate(RequestProgress requestProgress) {
		if(uploadAttachmentProgressListener != null) {
			// RoboSpice progress runs from 0 to 1 and is passed on as a whole percent, so 0.427
			// becomes 42.
			uploadAttachmentProgressListener.onUploadProgress(attachment, (int) (requestProgress.getProgress() * 100f));
		}
	}

	@Override
	public void onRequestNotFound() {
		UploadAttachmentRequest uploadAttachmentRequest = new UploadAttachmentRequest(context, attachment, remoteMessageId, messageId);
		spiceManager.execute(uploadAttachmentRequest, getCacheKey(attachment), 1000 * 4, this);
	}
}
