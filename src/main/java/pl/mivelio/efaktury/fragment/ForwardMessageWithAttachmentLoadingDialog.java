/*
 * Downloads a list of mail attachments one after another inside a progress dialog and reports the
 * local file paths back to the target fragment. The target fragment is cast to
 * MessageDetailsFragment, so it must be one. The attachments travel through the fragment arguments
 * into a queue, and showing the dialog resets the counters and starts the loop. Each finished
 * download, whether it comes through the target's SpiceManager or from the cache, moves on to the
 * next item. The loop ends with CODE_SUCCES when the queue is empty, or with CODE_FAILURE on a
 * request error or a press of the neutral button.
 */
package pl.mivelio.efaktury.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.rest.entities.Attachment;
import pl.mivelio.efaktury.rest.requests.GetAttachmentRequest;

public class ForwardMessageWithAttachmentLoadingDialog extends DialogFragment implements DialogInterface.OnShowListener, RequestListener<File>, RequestProgressListener {
	private static final String ARG_ATTACHMENTS = "arg_attachments";
	public static final String EXTRA_ATTACHMENT_NAME = "attachment_name";
	public static final String EXTRA_ATTACHMENT_SIZE = "attachment_size";
	public static final String EXTRA_ATTACHMENT_ID = "attachment_id";
	public static final int CODE_SUCCES = 11;
	public static final int CODE_FAILURE = 12;

	/**
	 * total is fixed from the queue size when the dialog shows; current is the 1-based number of
	 * the attachment being fetched, so three attachments display as 1/3, 2/3 and 3/3.
	 */
	private int total = 0;
	private int current = 0;

	private TextView progressText;
	private ProgressBar progressBar;
	private SpiceManager contentManager;
	private LinkedList<Attachment> attachments;
	/**
	 * Paths are collected in download order; a null result adds nothing, so the list can hold
	 * fewer entries than total.
	 */
	private ArrayList<String> savedFileFilepath = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentManager = ((MessageDetailsFragment)getTargetFragment()).getContentManager();
		// Reading the argument as Object[] and copying it into a typed array works whether the
		// Bundle returns an Attachment[] or a plain Object[]; an element that is not an Attachment
		// makes copyOf throw ArrayStoreException.
		Object[] objects = (Object[]) getArguments().getSerializable(ARG_ATTACHMENTS);
		Attachment[] newArray = Arrays.copyOf(objects, objects.length, Attachment[].class);
		// The LinkedList acts as a queue consumed from its head by pop().
		attachments = new LinkedList<>(Arrays.asList(newArray));
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View downloadView = inflater.inflate(R.layout.attachment_dialog, null);
		progressText = (TextView) downloadView.findViewById(R.id.progress_text);
		progressBar = (ProgressBar) downloadView.findViewById(R.id.progress);
		ad.setView(downloadView);

		// The neutral button aborts the whole run: pending requests are cancelled, and the target
		// gets CODE_FAILURE with a null path list before the dialog closes.
		ad.setNeutralButton(getString(R.string.forward_attachment_dialog_btn_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						contentManager.cancelAllRequests();
						((MessageDetailsFragment)getTargetFragment()).onDownloadAttachmentsForwardEnd(ForwardMessageWithAttachmentLoadingDialog.CODE_FAILURE, null);
						dismiss();
					}
				}).setCancelable(false);
		AlertDialog alertDialog = ad.create();
		// Downloading starts from onShow, after the progress views above have been looked up,
		// because the loop writes to them.
		alertDialog.setOnShowListener(this);

		return alertDialog;
	}

	private void startDownload() {
		CommonUtils.pushEventToGoogleAnalytics(((CyvarixApp)getActivity().getApplication()), getString(R.string.ga_event_category_efaktury), getString(R.string.ga_event_action_download_attachment), "");
		checkIfSuccess();
	}

	/**
	 * Drives the loop: it is called once at start and again after every success, and either
	 * finishes with the collected paths or resets the bar and starts the next attachment.
	 */
	private void checkIfSuccess() {
		if(attachments.isEmpty()) {
			((MessageDetailsFragment)getTargetFragment()).onDownloadAttachmentsForwardEnd(CODE_SUCCES, savedFileFilepath);
			dismiss();
		} else {
			clearProgress();
			getAttachmentAndDownload();
		}
	}

	private void getAttachmentAndDownload() {
		current++;
		actualizeProgressText();
		// pop() removes the head, so the queue shrinks by one per call until the empty check in
		// checkIfSuccess ends the loop.
		Attachment attachment = attachments.pop();
		GetAttachmentRequest getAttachmentRequest = new GetAttachmentRequest(getActivity(), attachment.getRemoteId(), attachment.getFilename(), attachment.getSize(), attachment.getContentType());
		// A cached file skips the network and goes straight to onRequestSuccess, so the next
		// attachment starts within this same call.
		if (!getAttachmentRequest.isAttachmentCached()) {
			contentManager.execute(getAttachmentRequest, this);
		} else {// Dokument znajduje się w cache
			onRequestSuccess(getAttachmentRequest.getAttachmentCachedFile());
		}
	}

	private void buildView() {
		total = attachments.size();
		current = 0;
	}

	private void actualizeProgressText() {
		progressText.setText(String.format(getString(R.string.progress_text), current, total));
	}

	private void clearProgress() {
		progressBar.setProgress(0);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		buildView();
		startDownload();
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		// Fragment nie jest już powiązany z aktywnością
		if (getActivity() == null) {
			return;
		}
		// Only an IOException whose message is exactly "unavailable_cache_dir" shows the toast;
		// every failure reports CODE_FAILURE and closes the dialog, and the rest of the queue is
		// dropped.
		if (spiceException.getCause() instanceof IOException && "unavailable_cache_dir".equals(spiceException.getCause().getMessage())) {
			Toast.makeText(getActivity(), R.string.cache_dir_unavailable, Toast.LENGTH_LONG).show();
		}
		((MessageDetailsFragment)getTargetFragment()).onDownloadAttachmentsForwardEnd(CODE_FAILURE, null);
		dismiss();
	}

	@Override
	public void onRequestSuccess(File downloadedAttachment) {
		// Once the fragment is detached, the result is ignored and no further attachment is
		// started.
		if (getActivity() == null) {
			return;
		}
		if(downloadedAttachment != null && downloadedAttachment.getPath() != null) {
			savedFileFilepath.add(downloadedAttachment.getPath());
		}
		checkIfSuccess();
	}

	@Override
	public void onRequestProgressUpdate(RequestProgress progress) {
		// Multiplies the reported float by 100 and truncates it, so 0.427 becomes 42.
		progressBar.setProgress((int) (progress.getProgress() * 100));
	}

	/**
	 * Stores the attachments as a serializable array, so Attachment must be Serializable when the
	 * arguments are written; the caller must also set a MessageDetailsFragment as the target,
	 * because onCreate casts it.
	 */
	public static ForwardMessageWithAttachmentLoadingDialog newInstance(List<Attachment> attachments) {
		ForwardMessageWithAttachmentLoadingDialog _dialog = new ForwardMessageWithAttachmentLoadingDialog();
		Attachment[] objects = attachments.toArray(new Attachment[attachments.size()]);
		Bundle args = new Bundle();
		args.putSerializable(ARG_ATTACHMENTS, objects);
		_dialog.setArguments(args);
		return _dialog;
	}
}
