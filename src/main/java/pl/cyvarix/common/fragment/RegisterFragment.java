/*
 * Inflates the registration layout and wires a show-password button that reveals the password only
 * while it is pressed. Unlike the other fragments in this package, it extends the framework
 * android.app.Fragment, not the support version. onCreateView binds the password field and the
 * button, and onActivityCreated attaches the touch handling.
 */
package pl.cyvarix.common.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.rengwuxian.materialedittext.MaterialEditText;

import pl.cyvarix.common.R;

public class RegisterFragment extends Fragment {

    private MaterialEditText passEditTxt;
    private View showPassBtn;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        passEditTxt = (MaterialEditText) view.findViewById(R.id.user_password);
        showPassBtn = view.findViewById(R.id.show_pass_btn);

        View consentCheckBox = view.findViewById(R.id.basic_processing_consent);
        consentCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reveals the password only while the button is held down.
        showPassBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Swapping the transformation method would otherwise leave the cursor out
                        // of place; setSelection puts it back at the end of the text.
                        passEditTxt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        passEditTxt.setSelection(passEditTxt.getText().length());
                        break;
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like release, so the password is masked again when the
                    // gesture is interrupted, such as by a parent taking the touch.
                    case MotionEvent.ACTION_CANCEL:
                        passEditTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passEditTxt.setSelection(passEditTxt.getText().length());
                        break;
                }
                // Returning true consumes every touch event, so the button's own click and pressed
                // handling never runs.
                return true;
            }
        });
    }
}
