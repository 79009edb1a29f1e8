/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which no registry serves: asks for
 * runtime permissions with Android's own calls and reports the answer through RxJava 2.
 * request() emits true once when every permission is granted (at once if they already are, or
 * on API < 23), false otherwise, then completes. Subscribe on the main thread.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissionsStandIn";

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            Activity host = activity != null ? activity : fragment.getActivity();
            if (host == null) {
                emitter.onError(new IllegalStateException("RxPermissions: the fragment is not attached"));
                return;
            }
            // With no permissions given, the loop finds nothing to check, so this stub emits true
            // at once, whereas RxPermissions itself rejects an empty permission list with an
            // IllegalArgumentException.
            if (allGranted(host, permissions)) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            requestFragment(host).request(permissions, emitter);
        });
    }

    private static boolean allGranted(Activity host, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (host.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static RequestFragment requestFragment(Activity host) {
        FragmentManager manager = host.getFragmentManager();
        RequestFragment requestFragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (requestFragment == null) {
            requestFragment = new RequestFragment();
            manager.beginTransaction().add(requestFragment, FRAGMENT_TAG).commitAllowingStateLoss();
            manager.executePendingTransactions();
        }
        return requestFragment;
    }

    /** Headless fragment that makes the permission requests and receives their answers. */
    public static class RequestFragment extends android.app.Fragment {

        private final SparseArray<ObservableEmitter<Boolean>> pending = new SparseArray<>();
        private int nextRequestCode = 1;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
            int requestCode = nextRequestCode;
            nextRequestCode = nextRequestCode % 255 + 1;
            pending.put(requestCode, emitter);
            emitter.setCancellable(() -> pending.remove(requestCode));
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ObservableEmitter<Boolean> emitter = pending.get(requestCode);
            if (emitter == null) {
                return;
            }
            pending.remove(requestCode);
            boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
