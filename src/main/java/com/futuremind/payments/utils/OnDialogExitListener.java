package com.futuremind.payments.utils;

/**
 * Interface to notify host if user selected 'cancel' or 'ok' button in custom dialog
 *
 */
@Deprecated
public interface OnDialogExitListener {

    /**
     * CustomDialog calls only the three-argument onInsertTextExit and onChooseColorExit.
     */
    public void onInsertTextExit(int dialogId, String text);

    public void onInsertTextExit(int dialogId, String text, int buttonClicked);

    public void onSetFromEditText(int dialogId, String[] data, int buttonClicked);

    public void onChooseColorExit(int dialogId, int color, int colorIndex);
}
