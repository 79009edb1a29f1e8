/*
 * Builds several one-off dialogs on a single Dialog window whose base layout holds a title, a
 * content area and two buttons; the rate dialog swaps in its own layout. Each show method records
 * its mode in mShowedDialog, fills the title and content area, wires the buttons and calls show().
 * Left and right taps come back through onClick, which stores 0 or 1 in buttonClicked and calls
 * onCancel directly. onCancel switches on the stored mode, reports values to the
 * OnDialogExitListener set beforehand, and closes the dialog unless closeDialog was cleared. Text
 * size and colour picks are kept in fields between taps and read when the right button is pressed.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.dalmevia.mobile.neokartka.entities.GenericTextWatcher;
import com.futuremind.payments.utils.OnDialogExitListener;
import pl.dalmevia.mobile.neokartka.listener.OnListButtonClickListener;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.renririo.neokartka.R;

/**
 * Various custom dialogs: text, URL, captcha, rate etc.
 */
@Deprecated
public class CustomDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private static final String TAG = CustomDialog.class.getSimpleName();
    private EditText EditDialogView;
    private LinearLayout[] mColorButtons;
    protected Context mContext = null;
    /**
     * Mode codes stored in mShowedDialog; onCancel picks its branch by them, and several branches
     * pass the code to the exit listener as the first argument.
     */
    public final static int DIALOG_TEXT = 0;
    public final static int DIALOG_TEXT_2 = 1;
    public final static int DIALOG_EDIT_DIALOG = 2;
    public final static int DIALOG_LOCALIZATION = 3;
    public final static int DIALOG_INSERT_TEXT = 4;
    public final static int DIALOG_CHOOSE_COLOR = 5;
    public final static int DIALOG_ADDRESS = 6;
    public final static int DIALOG_INSERT_ADDRESS = 7;
    public final static int DIALOG_CONTEST = 8;
    public final static int DIALOG_RATE = 9;
    public final static int DIALOG_ROAMING = 10;
    public final static int DIALOG_EMPTY_FIELD = 11;

    /**
     * Single-line input whose text onCancel reports; showDialogGetCaptchaText takes it from the
     * inflated captcha layout.
     */
    private EditText mEditText;
    /**
     * Check box read by onCancel in the contest and roaming branches and reported as 1 when
     * checked, 0 otherwise; showUrlDialog sets it.
     */
    private CheckBox mCheckBox;

    /**
     * These match the 30, 40 and 50 that onClick writes into mTextSize; mTextSize starts at 30,
     * the small size, so that value is reported if no size button is tapped.
     */
    public final static float TEXT_SIZE_SMALL = 30f;
    public final static float TEXT_SIZE_MEDIUM = 40f;
    public final static float TEXT_SIZE_BIG = 50f;
    private int mTextSize = 30;

    /**
     * Decides whether onCancel ends by calling cancel(). It keeps its value between calls: only
     * the address branch clears it, and the left-button paths of most modes set it back to true.
     */
    boolean closeDialog = true;

    /**
     * Colour value and button index picked in onClick, both -1 until a colour button is tapped;
     * onChooseColorExit reports them together.
     */
    private int mColorChosen = -1;
    private int mColorChosenIndex = -1;

    /**
     * Receiver of the results onCancel reports; set it with setOnDialogExitListener before the
     * user taps a button.
     */
    private OnDialogExitListener          mDialogExitListener;

    /**
     * Mode of the last show method called, -1 before any; onCancel picks its branch from it.
     */
    private int mShowedDialog = -1;

    /**
     * Images of the three size buttons in small, medium, big order; onClick marks exactly one of
     * them as selected.
     */
    private ImageView[] mChooseTextSizeImageViews = new ImageView[3];

    /**
     * Nine address inputs, read in index order into the string array passed to onSetFromEditText;
     * validateFields checks them by position.
     */
    private EditText[]  mEditTextInsertData = new EditText[9];

    /**
     * 0 for the left button, 1 for the right, -1 before any tap; onCancel treats only 1 as
     * confirming.
     */
    private int buttonClicked = -1;
    /**
     * Passed through as is: mInitResultId decides whether the edit branch reports (only 0 or 1)
     * and is sent as its id, and editListPosition goes back with the address data.
     */
    private int mInitResultId = -1;
    private int editListPosition = -1;

    public CustomDialog(Context context) {
        super(context);
        mContext = context;
        // Android requires the no-title feature to be requested before setContentView; the title
        // row comes from dialog_base instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets the layout's own drawables define how the
        // dialog looks.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_base);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Keeps the keyboard hidden on open and resizes the window when the keyboard appears,
        // rather than covering it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Set to true by the text, captcha and rate show methods and not reset by any of them.
     */
    public boolean onTop = false;

    /**
     * A null label hides that button, and both buttons route to onClick. Mode DIALOG_TEXT has no
     * onCancel branch, so a tap only closes the dialog, as long as closeDialog is still true. The
     * content area is left as it is.
     */
    public void showTextDialog(String title, String leftButton, String rightButton) {
        onTop = true;
        mShowedDialog = DIALOG_TEXT;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        if (leftButton != null) {
            leftDialogButton.setText(leftButton);
            leftDialogButton.setVisibility(View.VISIBLE);
        } else {
            leftDialogButton.setVisibility(View.GONE);
        }

        if (rightButton != null) {
            rightDialogButton.setText(rightButton);
            rightDialogButton.setVisibility(View.VISIBLE);
        } else {
            rightDialogButton.setVisibility(View.GONE);
        }

        show();
    }

    /**
     * Works like the string version, but a resource id of 0 hides the button; any nonzero id must
     * name a string resource.
     */
    public void showTextDialog(int title, int leftButton, int rightButton) {
        onTop = true;
        mShowedDialog = DIALOG_TEXT;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        if (leftButton != 0) leftDialogButton.setText(leftButton);
        leftDialogButton.setVisibility((leftButton == 0) ? View.GONE : View.VISIBLE);
        if (rightButton != 0) rightDialogButton.setText(rightButton);
        rightDialogButton.setVisibility((rightButton == 0) ? View.GONE : View.VISIBLE);

        show();
    }

    /**
     * In mode DIALOG_TEXT_2 either button reports onInsertTextExit(1, null, buttonClicked), so the
     * listener learns which button was tapped, for example 0 for left.
     */
    public void showTextDialog(String title, String leftButton, String rightButton, String txt) {
        onTop = true;
        mShowedDialog = DIALOG_TEXT_2;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);
        
        LayoutInflater linflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        if (leftButton != null) {
            leftDialogButton.setText(leftButton);
            leftDialogButton.setVisibility(View.VISIBLE);
        } else {
            leftDialogButton.setVisibility(View.GONE);
        }

        if (rightButton != null) {
            rightDialogButton.setText(rightButton);
            rightDialogButton.setVisibility(View.VISIBLE);
        } else {
            rightDialogButton.setVisibility(View.GONE);
        }

        // Every mode shares the content area, so it is cleared first; without this, text from an
        // earlier call would pile up. A null txt leaves it empty.
        contentRoot.removeAllViews();
        if (txt != null) {
            TextView textItem = (TextView) linflater.inflate(R.layout.dialog_text, null);
            textItem.setText(txt);
            contentRoot.addView(textItem);
        }
        contentRoot.invalidate();

        show();
    }
    
    /**
     * Resource-id version: 0 for content leaves the content area empty, and 0 for a button hides
     * it.
     */
    public void showTextDialog(int title, int leftButton, int rightButton, int content) {
        onTop = true;
        mShowedDialog = DIALOG_TEXT_2;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);

        LayoutInflater linflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        if (leftButton != 0) {
            leftDialogButton.setText(leftButton);
            leftDialogButton.setVisibility(View.VISIBLE);
        } else {
            leftDialogButton.setVisibility(View.GONE);
        }

        if (rightButton != 0) {
            rightDialogButton.setText(rightButton);
            rightDialogButton.setVisibility(View.VISIBLE);
        } else {
            rightDialogButton.setVisibility(View.GONE);
        }

        contentRoot.removeAllViews();
        if (content != 0) {
            TextView textItem = (TextView) linflater.inflate(R.layout.dialog_text, null);
            textItem.setText(content);
            contentRoot.addView(textItem);
        }
        contentRoot.invalidate();

        show();
    }

    /**
     * Fills the content area with a web page and a check box. On the right button, onCancel
     * reports the box state as onChooseColorExit(8, 1 or 0, 1).
     */
    public void showUrlDialog(boolean isChecked, final double screenHeight, final String leftButton, final String rightButton, String url, final OnListButtonClickListener listener) {
        mShowedDialog = DIALOG_CONTEST;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setVisibility(View.GONE);

        LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);

        LayoutInflater linflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout containterContest = (LinearLayout)linflater.inflate(R.layout.dialog_contest, null);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        // The inflated layout must be attached before the WebView and check box are looked up,
        // because findViewById on the dialog only finds views that are attached.
        contentRoot.removeAllViews();
        contentRoot.addView(containterContest);

        WebView webView = (WebView)findViewById(R.id.conte_webwiew);
        webView.loadUrl(url);

        // The page gets 55% of the given screen height, truncated: a height of 1920 gives 1056
        // pixels.
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(screenHeight*0.55));
        webView.setLayoutParams(webViewParams);

        mCheckBox = (CheckBox)findViewById(R.id.conte_chbox);
        // Starting state of the box; onCancel reads it again when the right button is tapped.
        mCheckBox.setChecked(isChecked);

        if (leftButton != null) {
            leftDialogButton.setText(leftButton);
            leftDialogButton.setVisibility(View.VISIBLE);
        } else {
            leftDialogButton.setVisibility(View.GONE);
        }

        if (rightButton != null) {
            rightDialogButton.setText(rightButton);
            rightDialogButton.setVisibility(View.VISIBLE);
        } else {
            rightDialogButton.setVisibility(View.GONE);
        }

        contentRoot.invalidate();

        show();
    }

    /**
     * The buttons bypass onClick: left dismisses directly and right runs the caller's listener, so
     * mode DIALOG_EMPTY_FIELD never reaches onCancel through them.
     */
    public void showEmptyFieldDialog(String leftButton, String rightButton, String title, String text, View.OnClickListener rightButtonClickListener) {
        mShowedDialog = DIALOG_EMPTY_FIELD;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);

        LayoutInflater linflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView mTextDialog = (TextView)linflater.inflate(R.layout.dialog_text, null);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rightDialogButton.setOnClickListener(rightButtonClickListener);

        contentRoot.removeAllViews();
        contentRoot.addView(mTextDialog);
        mTextDialog.setText(text);

        if (leftButton != null) {
            leftDialogButton.setText(leftButton);
            leftDialogButton.setVisibility(View.VISIBLE);
        } else {
            leftDialogButton.setVisibility(View.GONE);
        }

        if (rightButton != null) {
            rightDialogButton.setText(rightButton);
            rightDialogButton.setVisibility(View.VISIBLE);
        } else {
            rightDialogButton.setVisibility(View.GONE);
        }

        show();
    }

    /**
     * Shows a captcha image and reads the text typed by the user
     * @param captchaImage
     * @param title
     * @param leftButton
     * @param rightButton
     */
    public void showDialogGetCaptchaText(Bitmap captchaImage, int title, int leftButton, int rightButton) {
        onTop = true;
        mShowedDialog = DIALOG_INSERT_TEXT;

        TextView titleText = (TextView)findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        LinearLayout contentRoot = (LinearLayout)findViewById(R.id.contentRoot);

        LayoutInflater linflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views are looked up on the inflated layout itself, so they are found even before it is
        // attached.
        LinearLayout mInsertDialog = (LinearLayout)linflater.inflate(R.layout.dialog_captcha_text, null);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        leftDialogButton.setOnClickListener(this);
        rightDialogButton.setOnClickListener(this);

        ImageView captchaImageView = (ImageView)mInsertDialog.findViewById(R.id.captcha_image);
        captchaImageView.setImageBitmap(captchaImage);

        contentRoot.removeAllViews();
        contentRoot.addView(mInsertDialog);

        // Kept so that the right button's onCancel can send the typed text with mTextSize, for
        // example onInsertTextExit(4, "abc", 30) when no size was chosen.
        mEditText = (EditText)mInsertDialog.findViewById(R.id.edit_text_input_singleline);

        if (leftButton != 0) leftDialogButton.setText(leftButton);
        leftDialogButton.setVisibility((leftButton == 0) ? View.GONE : View.VISIBLE);
        if (rightButton != 0) rightDialogButton.setText(rightButton);
        rightDialogButton.setVisibility((rightButton == 0) ? View.GONE : View.VISIBLE);

        contentRoot.invalidate();

        show();
    }

    public void showRateDialog(View.OnClickListener onClickListener) {
        onTop = true;
        mShowedDialog = DIALOG_RATE;

        // Replaces dialog_base as the content view, so the title and content area used by the
        // other show methods are no longer part of this dialog; the three buttons found next
        // belong to dialog_app_rate.
        setContentView(R.layout.dialog_app_rate);

        Button leftDialogButton = (Button)findViewById(R.id.left_dialog_btn);
        Button centerDialogButton = (Button)findViewById(R.id.center_dialog_btn);
        Button rightDialogButton = (Button)findViewById(R.id.right_dialog_btn);

        // All three buttons go to the caller's listener, not to onClick, so onCancel has no
        // handling for mode DIALOG_RATE.
        leftDialogButton.setOnClickListener(onClickListener);
        centerDialogButton.setOnClickListener(onClickListener);
        rightDialogButton.setOnClickListener(onClickListener);

        show();
    }

    public void setOnDialogExitListener(OnDialogExitListener listener){
        mDialogExitListener = listener;
    }

    /**
     * Applies a drawable resource as the background: API levels below 16 need the older
     * setBackgroundDrawable, and newer levels use setBackground.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setViewColorBacground(LinearLayout layoutButton, int idButtonFrameDrawable){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            layoutButton.setBackgroundDrawable(getContext().getResources().getDrawable(idButtonFrameDrawable));
        } else {
            layoutButton.setBackground(getContext().getResources().getDrawable(idButtonFrameDrawable));
        }
    }


    /**
     * Reached from onClick after buttonClicked is set, so each branch can test for the right
     * button (1) against the left button (0).
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        DalmeviaLog.d(TAG, "onCancel: " + dialog.toString());
        switch (mShowedDialog) {
        // Both buttons report here; the text is null and the third argument says which button was
        // tapped.
        case DIALOG_TEXT_2:
            if(mDialogExitListener != null){
                mDialogExitListener.onInsertTextExit(mShowedDialog, null, buttonClicked);
            }
            break;
        case DIALOG_EDIT_DIALOG:
            if(buttonClicked == 1){
                // Only ids 0 and 1 report the edited text; any other id reports nothing, but the
                // dialog still closes.
                switch(mInitResultId) {
                case 0:
                    if(mDialogExitListener != null){
                        mDialogExitListener.onInsertTextExit(mInitResultId, EditDialogView.getText().toString());
                    }
                    break;
                case 1:
                    if(mDialogExitListener != null){
                        mDialogExitListener.onInsertTextExit(mInitResultId, EditDialogView.getText().toString());
                    }
                    break;
                }
            } else {
                closeDialog = true;
            }
            break;
        case DIALOG_LOCALIZATION:
            if(buttonClicked == 1){
                if(mDialogExitListener != null){
                    mDialogExitListener.onInsertTextExit(mShowedDialog, mEditText.getText().toString(), buttonClicked);
                }
            } else {
                closeDialog = true;
            }
            break;
        // Confirming sends the typed captcha text with the chosen size: 30, 40 or 50.
        case DIALOG_INSERT_TEXT:
            if(buttonClicked == 1){

                if(mDialogExitListener != null){
                    mDialogExitListener.onInsertTextExit(mShowedDialog, mEditText.getText().toString(), mTextSize);
                }
            } else {
                closeDialog = true;
            }
            break;
        case DIALOG_CHOOSE_COLOR:
            if(buttonClicked == 1){
                if(mDialogExitListener != null){
                    mDialogExitListener.onChooseColorExit(mShowedDialog, mColorChosen, mColorChosenIndex);
                }
            } else {
                closeDialog = true;
            }
            break;
        // The address form stays open until every input passes validateFields.
        case DIALOG_INSERT_ADDRESS:
            if(buttonClicked == 1){
                if(mDialogExitListener != null){
                    // Cleared first so the dialog stays open on failure; it is set back to true
                    // only after the data is sent.
                    closeDialog = false;

                    if(validateFields(mEditTextInsertData)) {
                        // One string per input, in the same order as mEditTextInsertData, so the
                        // listener can read each field by index.
                        String[] addressDataInsert = new String[mEditTextInsertData.length];
                        for (int i = 0; i < mEditTextInsertData.length; i++) {
                            addressDataInsert[i] = mEditTextInsertData[i].getText().toString();
                        }

                        mDialogExitListener.onSetFromEditText(buttonClicked, addressDataInsert, editListPosition);
                        closeDialog = true;
                    } else {
                        closeDialog = false;
                        // The warning is a new CustomDialog with only an OK button (the null right
                        // label hides the other), shown over this one; tapping OK closes only the
                        // warning.
                        CustomDialog mDialog = new CustomDialog(mContext);
                        mDialog.showTextDialog(getContext().getString(R.string.warning_title), getContext().getString(R.string.b_ok), null, getContext().getString(R.string.warning_validation2_txt));
                    }
                }
            } else {
                closeDialog = true;
            }
            break;
        case DIALOG_CONTEST:
            if(buttonClicked == 1){
                if(mDialogExitListener != null){
                    // The check box state goes through onChooseColorExit as 1 or 0, with
                    // buttonClicked as the third argument, which is always 1 here.
                    mDialogExitListener.onChooseColorExit(mShowedDialog, mCheckBox.isChecked() ? 1 : 0, buttonClicked);
                }
            } else {
                closeDialog = true;
            }
            break;
        case DIALOG_ROAMING:
            // Reports for either button, passing 0 or 1 as the third argument.
            mDialogExitListener.onChooseColorExit(mShowedDialog, mCheckBox.isChecked() ? 1 : 0, buttonClicked);
            break;
        default:
            break;
        }

        // Runs after every branch, so modes without a branch, such as DIALOG_TEXT, close on any
        // button while closeDialog is true.
        if(closeDialog) {
            cancel();
        }
    }

    /**
     * Runs every check without stopping at the first failure and returns false if any check fails.
     * Position 1 uses GenericTextWatcher code 0, 3 uses 1, 4 uses 2, 5 uses 6, 6 uses 3, 7 uses 4
     * and 8 uses 5; positions 0 and 2 are not checked.
     */
    private boolean validateFields(EditText[] editTextFields) {
        boolean returnValue = true;

        for(int i = 0; i < editTextFields.length; i++) {
            switch (i) {
                case 1:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(0)) {
                        returnValue = false;
                    }
                break;
                case 3:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(1)) {
                        returnValue = false;
                    }
                    break;
                case 4:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(2)) {
                        returnValue = false;
                    }
                    break;
                case 5: // validate only when number is not empty
                    if (editTextFields[i].getText().toString().length() > 0) {
                        if (!new GenericTextWatcher(editTextFields[i], mContext).validate(6)) {
                            returnValue = false;
                        }
                    }
                    break;
                case 6:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(3)) {
                        returnValue = false;
                    }
                    break;
                case 7:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(4)) {
                        returnValue = false;
                    }
                    break;
                case 8:
                    if (!new GenericTextWatcher(editTextFields[i], mContext).validate(5)) {
                        returnValue = false;
                    }
                    break;
            }
        }

        return returnValue;
    }

    /**
     * Left and right set buttonClicked to 0 or 1 and hand over to onCancel. Size buttons only
     * record 30, 40 or 50 and update which image is selected, and they never close the dialog.
     */
    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.left_dialog_btn) {
            buttonClicked = 0;
            onCancel(CustomDialog.this);
        } else if(view.getId() == R.id.right_dialog_btn) {
            buttonClicked = 1;
            onCancel(CustomDialog.this);
        } else if(view.getId() == R.id.ins_button_small) {
            mTextSize = 30;
            mChooseTextSizeImageViews[0].setSelected(true);
            mChooseTextSizeImageViews[1].setSelected(false);
            mChooseTextSizeImageViews[2].setSelected(false);
        } else if(view.getId() == R.id.ins_button_medium) {
            mTextSize = 40;
            mChooseTextSizeImageViews[0].setSelected(false);
            mChooseTextSizeImageViews[1].setSelected(true);
            mChooseTextSizeImageViews[2].setSelected(false);
        } else if(view.getId() == R.id.ins_button_big) {
            mTextSize = 50;
            mChooseTextSizeImageViews[0].setSelected(false);
            mChooseTextSizeImageViews[1].setSelected(false);
            mChooseTextSizeImageViews[2].setSelected(true);
        } else {
            // Any other view is treated as a possible colour button; if mColorButtons is null, the
            // tap does nothing.
            if(mColorButtons != null) {
                Resources res = getContext().getResources();
                String packName = getContext().getPackageName();

                for(int i = 0; i < mColorButtons.length; i++) {
                    if(view.getId() == mColorButtons[i].getId()){
                        // The colour swatch is found by a resource name built from the index, for
                        // example index 2 gives cho_color2_viev, so the layout ids must follow
                        // this pattern.
                        View colorView = (View)findViewById(res.getIdentifier("cho_color" + i + "_viev","id", packName));
                        mColorChosen = Transformer.getInstance().getBackgroundColor(colorView);
                        mColorChosenIndex = i;
                        // The tapped button gets the focus frame and every other one gets the
                        // plain frame, so exactly one stays highlighted.
                        setViewColorBacground(mColorButtons[i], R.drawable.bg_frame_focus);
                    } else {
                        setViewColorBacground(mColorButtons[i], R.drawable.bg_frame);
                    }
                }
            }
        }
    }

}
