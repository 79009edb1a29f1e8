/*
 * Overlay offering three picture sources for the collage editor: gallery, camera and a solid
 * color, each forwarded to the CollageCreatorActivity host. The camera option first requests the
 * CAMERA permission through RxPermissions and opens the photo screen only when it is granted. The
 * subscription is kept so onDestroy can dispose of it.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.Manifest;
import android.view.LayoutInflater;
import android.view.View;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.renririo.neokartka.R;

public class SourcesOverlayFragment extends OverlayFragment {

    private Disposable permissionDisposable;

    @Override
    protected View onOverlayViewPrepared(LayoutInflater inflater, View view) {
        // The view passed in is ignored; the freshly inflated layout is returned instead.
        View resultView = inflater.inflate(R.layout.fragment_overlay_sources, null);
        resultView.findViewById(R.id.source_gallery).setOnClickListener(
            v -> ((CollageCreatorActivity) getActivity()).startChoosePictureActivity());
        resultView.findViewById(R.id.source_photo).setOnClickListener(v -> requestCameraPermission());
        resultView.findViewById(R.id.source_color).setOnClickListener(
            v -> ((CollageCreatorActivity) getActivity()).showColorPickerMenu());
        return resultView;
    }

    private void requestCameraPermission() {
        // A denial does nothing. Each tap starts a new request and replaces the stored disposable.
        permissionDisposable = new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(
            granted -> {
                if (granted) {
                    ((CollageCreatorActivity) getActivity()).showTakePhotoActivity();
                }
            }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the camera option was never tapped.
        if (permissionDisposable != null) {
            permissionDisposable.dispose();
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.choose_source);
    }

}
