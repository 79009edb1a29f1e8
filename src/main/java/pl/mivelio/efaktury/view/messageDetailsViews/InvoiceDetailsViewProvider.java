/*
 * Fills the invoice part of the message details screen. The base constructor calls createView,
 * which inflates the invoice layout into the container and caches the text views, the clipboard
 * service and one copy listener shared by four copy buttons. initView then copies invoice columns
 * from the details cursor into those views and marks the deadline. The copy listener reads
 * whatever text the views currently show, so it copies the values bound by the last initView.
 */
package pl.mivelio.efaktury.view.messageDetailsViews;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.utils.DateTimeUtils;

/**
 * Class is responsible for fetching and apply correct data for invoice type of message
 */
public class InvoiceDetailsViewProvider extends MessageDetailsViewProvider {
    /**
     * These fields are assigned inside createView, which runs from the superclass constructor.
     * They must keep no initializers, or those would run afterwards and overwrite the cached
     * views.
     */
    private TextView amountTextView;
    private TextView issueDateTextView;
    private TextView deadlineTextView;
    private TextView invoiceNoTextView;
    private TextView accountTextView;
    private TextView issuerTextView;
    private TextView transferTitleTextView;

    private View invoiceContainer;

    private ClipboardManager clipboardManager;

    private TextView deadlineTitleTextView;

    public InvoiceDetailsViewProvider(Context cxt, ViewGroup container) {
        super(cxt, container);
    }

    //inflates initial view. This is first step.
    @Override
    protected View createView(Context cxt, ViewGroup container) {
        // With a non-null root, this inflate call attaches the layout to container and returns
        // container itself, so the lookups below search the whole container.
        invoiceContainer = LayoutInflater.from(cxt).inflate(R.layout.include_message_details_content_invoice, container);
        amountTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_amount);
        issueDateTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_date);
        deadlineTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_deadline);
        deadlineTitleTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_deadline_title);
        invoiceNoTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_invoice_no);
        accountTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_account);
        issuerTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_issuer);
        transferTitleTextView = (TextView) invoiceContainer.findViewById(R.id.message_details_content_transfer);

        CopyButtonClickedListener onCopyButtonClickedListener = new CopyButtonClickedListener();

        invoiceContainer.findViewById(R.id.message_details_invoice_no_copy).setOnClickListener(onCopyButtonClickedListener);
        invoiceContainer.findViewById(R.id.message_details_account_copy).setOnClickListener(onCopyButtonClickedListener);
        invoiceContainer.findViewById(R.id.message_details_issuer_copy).setOnClickListener(onCopyButtonClickedListener);
        invoiceContainer.findViewById(R.id.message_details_transfer_copy).setOnClickListener(onCopyButtonClickedListener);

        // getContext works here because the base constructor stores the context before it calls
        // createView.
        clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        return invoiceContainer;
    }

    @Override
    public void initView(Cursor messageDetailsCursor) {
        // Read once, because it is used both for the displayed date and for the day count below.
        String deadline = messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_deadline"));

        amountTextView.setText(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_payment_amount")));
        issueDateTextView.setText(DateTimeUtils.hackyConvertDate(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_date"))));
        deadlineTextView.setText(DateTimeUtils.hackyConvertDate(deadline));
        // Clears any error icon left by an earlier binding; the icon is set again below only when
        // the deadline is not in the future.
        deadlineTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        invoiceNoTextView.setText(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_no")));
        accountTextView.setText(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_account_no")));
        issuerTextView.setText(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_issuer_name")));
        transferTitleTextView.setText(messageDetailsCursor.getString(messageDetailsCursor.getColumnIndex("invoice_title")));

        try {
            // A positive count appends a plural suffix to the date text: 3 days ahead appends the
            // days_to_deadline text for 3. A count of zero or less shows the error icon instead.
            int daysFromNow = DateTimeUtils.getDaysFromNow(deadline);
            if(daysFromNow>0) {
                deadlineTextView.append(getContext().getResources().getQuantityString(R.plurals.days_to_deadline, daysFromNow, daysFromNow));
            } else {
                deadlineTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_error,0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private class CopyButtonClickedListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            String textToCopy = null;
            String labelToCopy = null;
            // Dispatches on the clicked button's id; the clip label is the title of the field
            // being copied.
            int id = view.getId();
            if(id == R.id.message_details_invoice_no_copy){
                textToCopy = invoiceNoTextView.getText().toString();
                labelToCopy = getContext().getString(R.string.message_details_invoice_no_title);
            } else if (id == R.id.message_details_account_copy){
                textToCopy = accountTextView.getText().toString();
                labelToCopy = getContext().getString(R.string.message_details_account_title);
            } else if (id == R.id.message_details_issuer_copy){
                textToCopy = issuerTextView.getText().toString();
                labelToCopy = getContext().getString(R.string.message_details_issuer_title);
            } else if (id == R.id.message_details_transfer_copy){
                textToCopy = transferTitleTextView.getText().toString();
                labelToCopy = getContext().getString(R.string.message_details_transfer_title);
            }

            // An unknown id leaves textToCopy null, so nothing is copied and no toast appears.
            if(textToCopy!=null) {
                ClipData clipData = ClipData.newPlainText(labelToCopy, textToCopy);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getContext(), getContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
