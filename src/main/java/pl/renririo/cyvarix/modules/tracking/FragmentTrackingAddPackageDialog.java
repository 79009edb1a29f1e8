/*
 * Collects a package number, either typed or filled in from a QR scan. It strips everything but
 * letters and digits, then starts ServiceAddSinglePackage with the uppercased number and tells an
 * optional listener. The QR button asks for camera permission through RxPermissions, then starts
 * ActivityQRScan for request code 245 on the host activity. The host activity passes the scan back
 * through setScanResult.
 */
package pl.renririo.cyvarix.modules.tracking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Locale;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;

/**
 * Dialog used to add package number via dialog window in tracking activity.
 */
public class FragmentTrackingAddPackageDialog extends DialogFragment {

	/**
	 * Receives the cleaned number before uppercasing: typing "ab-12 3" gives the listener "ab123"
	 * and the service "AB123".
	 */
	public interface PackageAddedListener {

		public void onPackageAdded(String packageNo);
	}

	/**
	 * Assigned in onCreateDialog, so setScanResult needs the dialog to have been built first.
	 */
	EditText et;
	PackageAddedListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View rootView = LayoutInflater.from(getActivity())
			.inflate(R.layout.fragment_add_package_dialog, null);

		et = (EditText) rootView.findViewById(R.id.edit);
		final ImageButton qr = (ImageButton) rootView.findViewById(R.id.qr);

		et.setHint(R.string.package_no);

		qr.setOnClickListener(view -> getCameraPermission());

		builder.setTitle(R.string.add_package_no);
		builder.setView(rootView);
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.setPositiveButton(R.string.dialog_add, (dialog, which) -> {
			// The analytics event is sent on every press of the add button, even when the input
			// turns out empty.
			CommonUtils.pushEventToGoogleAnalytics(
				(CyvarixApp) getActivity().getApplication(),
				getString(R.string.ga_event_category_tracking),
				getString(R.string.ga_event_action_add_package),
				"");
			String trackingNo = removeSpecialSigns(et.getText().toString());
			// Input that is empty after stripping adds nothing, and the dialog still closes.
			if (!trackingNo.isEmpty()) {
				addPackage(trackingNo);

				if (listener != null) {
					listener.onPackageAdded(trackingNo);
				}
			}

		});

		return builder.create();
	}

	private void getCameraPermission() {
		new RxPermissions((FragmentActivity) getActivity())
			.request(Manifest.permission.CAMERA)
			.subscribe(isGranted -> {
				// Without camera permission a rationale toast is shown and no scan starts.
				if (isGranted) {
					launchQR();
				} else {
					Toast.makeText(getActivity(), R.string.parcel_scan_rationale, Toast.LENGTH_LONG).show();
				}
			});
	}

	/**
	 * Removes all special characters from the parcelId.
	 */
	private String removeSpecialSigns(final String parcelId) {
		// Spaces, dashes and non-ASCII letters are all removed: "ab-12 3" becomes "ab123".
		return parcelId.replaceAll("[^a-zA-Z0-9]", "");
	}

	private void addPackage(String packageNo) {
		// Locale.US keeps uppercasing independent of the device locale.
		packageNo = packageNo.toUpperCase(Locale.US);
		Intent intent = new Intent(getActivity(), ServiceAddSinglePackage.class);
		intent.putExtra("_id", packageNo);
		intent.putExtra("has_seen", 0);
		getActivity().startService(intent);
	}

	private void launchQR() {
		CommonUtils.pushEventToGoogleAnalytics(
			(CyvarixApp) getActivity().getApplication(),
			getString(R.string.ga_event_category_tracking),
			getString(R.string.ga_event_action_qr_scan),
			"");
		Intent intent = new Intent(getActivity(), ActivityQRScan.class);
		// Started on the activity, so the result arrives in the activity's onActivityResult, not
		// in this fragment.
		getActivity().startActivityForResult(intent, 245);
	}

	public void setScanResult(String parcelId) {
		// Clears the field, then appends so the cursor ends after the scanned id.
		et.setText(null);
		et.append(parcelId);
	}

	public void setPackageAddedListener(PackageAddedListener listener) {
		this.listener = listener;
	}
}
