/*
 * Loads the sticker catalogue through the host's RoboSpice manager once the activity is created,
 * and shows it in a horizontal list. Tapping a thumbnail passes that sticker to a
 * StickerChosenListener, which onActivityCreated sets to the host activity. A progress view shows
 * while the request runs; on failure a message view replaces it, and on success the stickers go to
 * the adapter. The host must be a CollageCreatorActivity that also implements
 * StickerChosenListener.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.adapters.StickersThumbAdapter;
import pl.dalmevia.mobile.neokartka.rest.entities.Sticker;
import pl.dalmevia.mobile.neokartka.rest.requests.StickersRequest;
import pl.renririo.neokartka.R;

/**
 * Fragment presenting stickers in a horizontal list.
 */
public class StickersOverlayFragment extends OverlayFragment {

    private StickersThumbAdapter adapter;
    private HListView list;
    private StickerChosenListener listener;
    private View progress;
    private View msg;

    @Override
    protected View onOverlayViewPrepared(LayoutInflater inflater, View view) {
        // Views are captured here because they are used only later, after onActivityCreated.
        View resultView = inflater.inflate(R.layout.fragment_overlay_stickers, null);
        msg = resultView.findViewById(R.id.msg);
        progress = resultView.findViewById(R.id.progress);
        list = (HListView) resultView.findViewById(R.id.sticker_list);
        return resultView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails unless the host activity implements StickerChosenListener.
        setListener((StickerChosenListener) getActivity());
        adapter = new StickersThumbAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                // The listener can be replaced or cleared through setListener, so taps are dropped
                // while it is null.
                if (listener != null) {
                    listener.onStickerChosen(adapter.getItem(position));
                }
            }
        });
        loadStickers();
    }

    private void loadStickers() {
        // Progress is shown before the request; both outcomes in StickerListener hide it.
        progress.setVisibility(View.VISIBLE);
        ((CollageCreatorActivity) getActivity()).getSpiceManager().execute(new StickersRequest(), new StickerListener());
    }

    private class StickerListener implements RequestListener<Sticker.StickerContainer> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            progress.setVisibility(View.GONE);
            msg.setVisibility(View.VISIBLE);
            // On failure the adapter keeps whatever data it had.
            Log.i("aaa", "sticker failure");

        }

        @Override
        public void onRequestSuccess(Sticker.StickerContainer stickerContainer) {
            progress.setVisibility(View.GONE);
            msg.setVisibility(View.GONE);
            // Both status views are hidden before the list is handed to the adapter.
            adapter.setData(stickerContainer.stickers);
        }
    }

    public void setListener(StickerChosenListener listener) {
        this.listener = listener;
    }

    public StickerChosenListener getListener() {
        return listener;
    }

    @Override
    protected String getActionBarTitle() {
        // No title is supplied for this overlay.
        return null;
    }

    /**
     * Contract the host activity must meet; it receives the sticker behind the tapped thumbnail.
     */
    public interface StickerChosenListener {

        void onStickerChosen(Sticker sticker);
    }

}
