/*
 * A dialog that cannot be cancelled, built from the dialog_progress layout and the ProgressDialog
 * style; setText changes its message.
 */
package pl.cyvarix.common.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import pl.cyvarix.common.R;

public class ProgressDialog extends Dialog {

    TextView progressText;

    public ProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
        setContentView(R.layout.dialog_progress);
        progressText = (TextView) findViewById(R.id.text);

        // Back presses and outside touches do not dismiss it, so it must be dismissed from code.
        setCancelable(false);
    }

    public void setText(String text) {
        progressText.setText(text);
    }
}
