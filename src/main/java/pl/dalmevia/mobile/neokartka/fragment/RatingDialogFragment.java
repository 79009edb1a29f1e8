/*
 * Shows a three-button dialog and reports the pressed button to the listener set through
 * setChoiceListener: left gives RESULT_OK, center gives RESULT_RATE and right gives RESULT_CANCEL.
 * A press with no listener set does nothing, and no handler here dismisses the dialog.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.renririo.neokartka.R;

public class RatingDialogFragment extends DialogFragment {

    public static int RESULT_OK = 101;
    public static int RESULT_RATE = 102;
    public static int RESULT_CANCEL = 103;

    /**
     * Kept only in a field, not in the arguments, so a dialog that the system re-creates has no
     * listener until setChoiceListener is called again.
     */
    private ChoiceListener listener;

    public static RatingDialogFragment newInstance() {
        RatingDialogFragment fragment = new RatingDialogFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        View view = inflater.inflate(R.layout.rating_dialog_layout, null);

        view.findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setChoiceResult(RESULT_CANCEL);
                }
            }
        });

        view.findViewById(R.id.center_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setChoiceResult(RESULT_RATE);
                }
            }
        });

        view.findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.setChoiceResult(RESULT_OK);
                }
            }
        });

        return view;
    }

    public void setChoiceListener(ChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Receives one of the RESULT_ codes above.
     */
    public interface ChoiceListener {
        void setChoiceResult(int choice);
    }
}
