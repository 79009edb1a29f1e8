/*
 * A titleless dialog built on the dialog_base layout, whose content area is refilled on each use.
 * showTextDialog fills the title, up to two buttons and an optional text view, records the dialog
 * type in mShowedDialog and shows the window. Both buttons go through onClick, which records the
 * pressed button in buttonClicked and calls onCancel. onCancel reports to the OnDialogExitListener
 * according to mShowedDialog, then calls cancel() while closeDialog is true.
 */
package com.futuremind.payments.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.payments.R;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

@Deprecated
public class CustomDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Dialog type IDs kept in mShowedDialog; onCancel has branches only for DIALOG_TEXT_2 and
     * DIALOG_CHOOSE_COLOR.
     */
    public static final int DIALOG_TEXT = 0;
    public static final int DIALOG_TEXT_2 = 1;
    public static final int DIALOG_ADDRESS = 6;
    public static final int DIALOG_CHOOSE_COLOR = 5;
    private static final String TAG = CustomDialog.class.getSimpleName();
    public boolean onTop = false;
    protected Context mContext = null;
    /**
     * While true, onCancel ends by calling cancel(), closing the window.
     */
    boolean closeDialog = true;
    private OnDialogExitListener mDialogExitListener;
    private int mColorChosen = -1;
    private int mColorChosenIndex = -1;
    /**
     * Stays -1 until a show method runs; -1 matches no case in onCancel, so there it only closes.
     */
    private int mShowedDialog = -1;
    /**
     * 0 for the left_dialog_btn view, 1 for right_dialog_btn, -1 before any click; passed to the
     * listener.
     */
    private int buttonClicked = -1;

    public CustomDialog(Context ctx) {
        super(ctx);

        mContext = ctx;
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable with value 0 is fully transparent, so only the layout's own background
        // shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.dialog_base);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The keyboard starts hidden, and the window resizes instead of being covered when it
        // appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Each argument is a resource ID; 0 hides that button or leaves the content area empty.
     */
    public void showTextDialog(int titleResourceId, int rightBtnResourceId, int leftBtnResourceId, int dialogTextResourceId) {
        onTop = true;
        mShowedDialog = DIALOG_TEXT_2;
        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title_text);
        dialogTitle.setText(titleResourceId);

        LinearLayout dialogContent = (LinearLayout) findViewById(R.id.contentRoot);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // rightBtnResourceId labels the R.id.left_dialog_btn view, so clicking that button reports
        // buttonClicked 0.
        Button rightBtn = (Button) findViewById(R.id.left_dialog_btn);
        Button leftBtn = (Button) findViewById(R.id.right_dialog_btn);
        rightBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);

        if (rightBtnResourceId != 0) {
            rightBtn.setText(rightBtnResourceId);
            rightBtn.setVisibility(View.VISIBLE);
        } else {
            rightBtn.setVisibility(View.GONE);
        }

        if (leftBtnResourceId != 0) {
            leftBtn.setText(leftBtnResourceId);
            leftBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.GONE);
        }
        // Clearing first keeps repeated calls from stacking text views.
        dialogContent.removeAllViews();

        if (dialogTextResourceId != 0) {

            TextView textView = (TextView) inflater.inflate(R.layout.dialog_text, null);
            textView.setText(dialogTextResourceId);
            dialogContent.addView(textView);
        }
        dialogContent.invalidate();

        show();
    }

    public void setOnDialogExitListener(OnDialogExitListener listener) {
        mDialogExitListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DalmeviaLog.d(TAG, "onCancel: " + dialog.toString());
        switch (mShowedDialog) {
            case DIALOG_TEXT_2: {
                if (mDialogExitListener != null) {
                    mDialogExitListener.onInsertTextExit(mShowedDialog, null, buttonClicked);
                }
            }

            break;

            case DIALOG_CHOOSE_COLOR: {
                if (buttonClicked == 1) {

                    if (mDialogExitListener != null) {
                        mDialogExitListener.onChooseColorExit(mShowedDialog, mColorChosen,
                                mColorChosenIndex);
                    }
                } else {
                    closeDialog = true;
                }
            }
            break;
        }

        // In the choose-colour case without button 1, closeDialog is forced back to true, so the
        // dialog still closes.
        if (closeDialog) {
            cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons route through onCancel, so the listener call and the close share one exit
        // path.
        int id = v.getId();
        if (id == R.id.left_dialog_btn) {
            buttonClicked = 0;
            onCancel(this);
        } else if (id == R.id.right_dialog_btn) {
            buttonClicked = 1;
            onCancel(this);
        }
    }
}
