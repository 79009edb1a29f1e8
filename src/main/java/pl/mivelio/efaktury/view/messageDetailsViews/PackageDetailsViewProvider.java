/*
 * Renders the detail screen of a parcel message from a database cursor as a vertical list of
 * labelled sections. initView asks the shared PackageViewsFactory for section and row elements,
 * fills them from cursor columns, and nests rows inside sections. addView turns each section that
 * still has content into a View followed by a separator, and the collected views are appended to
 * the content layout at the end. Recipient fields come from the cursor's current row and sender
 * fields from the next row, so the cursor is expected to sit on its first row and to hold a second
 * one. The private helpers produce the money, weight, colon-label and status texts that feed the
 * rows.
 */
package pl.mivelio.efaktury.view.messageDetailsViews;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.utils.DateTimeUtils;
import pl.mivelio.efaktury.view.messageDetailsViews.utils.PackageViewType;
import pl.mivelio.efaktury.view.messageDetailsViews.utils.PackageViewsContainer;
import pl.mivelio.efaktury.view.messageDetailsViews.utils.PackageViewsFactory;

public class PackageDetailsViewProvider extends MessageDetailsViewProvider {

    /**
     * Source of every section, row and separator element; fetched in the constructor and fetched
     * again in initView if it is still null.
     */
    PackageViewsFactory viewFactory;

    public PackageDetailsViewProvider(Context context, ViewGroup contentView) {
        super(context, contentView);
        viewFactory = PackageViewsFactory.getInstance(getContext());
    }

    /**
     * Builds the root as an empty vertical LinearLayout and attaches it to parent before returning
     * it; initView fills the content view with sections stacked top to bottom.
     */
    @Override
    protected View createView(Context context, ViewGroup parent) {
        View view;

        view = new LinearLayout(context);
        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);

        parent.addView(view);

        return view;
    }

    /**
     * Rebuilds the whole screen on each call: sections are built in display order into a local
     * list and only appended to the content view at the end. A section reaches the list only
     * through addView, which drops it when isViewable finds neither child rows nor a value, so
     * empty fields vanish instead of leaving blank headings.
     */
    @Override
    public void initView(Cursor messageDetails) {
        if (viewFactory == null) {
            viewFactory = PackageViewsFactory.getInstance(getContext());
        }

        ViewGroup view = (ViewGroup) getContentView();
        // Clearing first keeps a second call from stacking a new copy of the sections under the
        // old ones.
        view.removeAllViews();

        List<View> views = new ArrayList<>();


        // This leading empty separator is added unconditionally, unlike the separators that
        // addView places after each kept section.
        PackageViewElement emptySeparator = viewFactory.getElementByType(PackageViewType.EMPTY_SEPARATOR);
        views.add(emptySeparator.buildView());

        PackageViewElement section = viewFactory.getElementByType(PackageViewType.SECTION);
        // getPendingStatus returns an empty string for anything but a known status in
        // PENDING_OUTBOX, which leaves this row unviewable and drops the whole status section.
        section.setLabel(cxt.getString(R.string.pending_status_label));
        PackageViewsContainer.Level1ViewElement level1 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level1.setValue(getPendingStatus(messageDetails));
        section.addElement(level1);
        addView(views, section);

        // Only the SENT and PENDING_OUTBOX folders get date sections; any other folder name, or
        // null, skips both branches. A timestamp of 0 is treated as no date, so no value is set on
        // the date row.
        if (messageDetails.getString(messageDetails.getColumnIndex("messageFolderName")) != null && messageDetails.getString(messageDetails.getColumnIndex("messageFolderName")).equals("SENT")) {
            PackageViewElement section2 = viewFactory.getElementByType(PackageViewType.SECTION);
            section2.setLabel(getContext().getString(R.string.pending_sent_date_label));
            PackageViewsContainer.Level1ViewElement level2 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
            if (messageDetails.getLong(messageDetails.getColumnIndex("sentDate")) != 0) {
                level2.setValue(DateTimeUtils.timeStampToDateParcelFormat(messageDetails.getLong(messageDetails.getColumnIndex("sentDate"))));
            }
            section2.addElement(level2);
            addView(views, section2);
        } else if (messageDetails.getString(messageDetails.getColumnIndex("messageFolderName")) != null &&
                messageDetails.getString(messageDetails.getColumnIndex("messageFolderName")).equals("PENDING_OUTBOX")) {
            // Outbox items show a preparation date taken from creationDate plus a separate
            // expiration-date section, and each date row gets a value only when its own timestamp
            // is non-zero.
            PackageViewElement section2 = viewFactory.getElementByType(PackageViewType.SECTION);
            section2.setLabel(getContext().getString(R.string.parcel_prepare_date_label));
            PackageViewsContainer.Level1ViewElement level2 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
            if (messageDetails.getLong(messageDetails.getColumnIndex("creationDate")) != 0) {
                level2.setValue(DateTimeUtils.timeStampToDateParcelFormat(messageDetails.getLong(messageDetails.getColumnIndex("creationDate"))));
            }
            section2.addElement(level2);
            addView(views, section2);

            PackageViewElement section3 = viewFactory.getElementByType(PackageViewType.SECTION);
            section3.setLabel(getContext().getString(R.string.parcel_expiration_date_label));
            PackageViewsContainer.Level1ViewElement level3 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
            if (messageDetails.getLong(messageDetails.getColumnIndex("registeredExpirationDate")) != 0) {
                level3.setValue(DateTimeUtils.timeStampToDateParcelFormat(messageDetails.getLong(messageDetails.getColumnIndex("registeredExpirationDate"))));

            }
            section3.addElement(level3);
            addView(views, section3);
        }

        PackageViewElement section4 = viewFactory.getElementByType(PackageViewType.SECTION);
        section4.setLabel(getContext().getString(R.string.parcel_electronic_confirmation_label));
        PackageViewsContainer.Level1BoldLabelViewElement level4 = (PackageViewsContainer.Level1BoldLabelViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BOLD);
        String confirmType = messageDetails.getString(messageDetails.getColumnIndex("confirm_type"));

        // Only SMS and EMAIL confirmations add a row; for any other or null confirm_type the
        // section has no children and addView leaves it out. Both cases show confirm_contact and
        // differ only in the bold label.
        if (confirmType != null && confirmType.equals("SMS")) {
            level4.setLabelAndValue(getContext().getString(R.string.parcel_sms_confirmation_l1_label), messageDetails.getString(messageDetails.getColumnIndex("confirm_contact")));
            section4.addElement(level4);
        } else if (confirmType != null && confirmType.equals("EMAIL")) {
            level4.setLabelAndValue(getContext().getString(R.string.parcel_email_confirmation_l1_label), messageDetails.getString(messageDetails.getColumnIndex("confirm_contact")));
            section4.addElement(level4);
        }
        addView(views, section4);

        PackageViewElement section5 = viewFactory.getElementByType(PackageViewType.SECTION);
        section5.setLabel(getContext().getString(R.string.parcel_departure_office_label));
        PackageViewsContainer.Level1ViewElement level5 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        // Each departure-office row prefers the dep_post_office_act_* column and falls back to the
        // matching dep_post_office_name or dep_post_address* column when it is null or empty, e.g.
        // act name "" and name "X" gives "X".
        level5.setValue(returnSecondIfFirstNull(messageDetails.getString(messageDetails.getColumnIndex("dep_post_office_act_name")), messageDetails.getString(messageDetails.getColumnIndex("dep_post_office_name"))));
        section5.addElement(level5);

        PackageViewsContainer.Level1ViewElement level6 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level6.setValue(returnSecondIfFirstNull(messageDetails.getString(messageDetails.getColumnIndex("dep_post_office_act_address1")), messageDetails.getString(messageDetails.getColumnIndex("dep_post_address1"))));
        section5.addElement(level6);

        PackageViewsContainer.Level1ViewElement level7 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level7.setValue(returnSecondIfFirstNull(messageDetails.getString(messageDetails.getColumnIndex("dep_post_office_act_address2")), messageDetails.getString(messageDetails.getColumnIndex("dep_post_address2"))));
        section5.addElement(level7);
        addView(views, section5);

        PackageViewElement section6 = viewFactory.getElementByType(PackageViewType.SECTION);
        section6.setLabel(getContext().getString(R.string.parcel_recipient_label));
        // Recipient data is read from the cursor's current row, which must still be the first row
        // here because buildSender below moves the cursor.
        addAddress(messageDetails, section6);
        addView(views, section6);

        PackageViewElement section7 = viewFactory.getElementByType(PackageViewType.SECTION);
        section7.setLabel(getContext().getString(R.string.parcel_sender_label));
        // buildSender reads the next row and then returns the cursor to the first row, so price
        // and every later column below are read from the first row again.
        buildSender(messageDetails, section7);
        addView(views, section7);

        PackageViewElement section8 = viewFactory.getElementByType(PackageViewType.SECTION);
        section8.setLabel(getContext().getString(R.string.parcel_price_label));
        PackageViewsContainer.Level1ViewElement level10 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        // formatToZl returns null for a zero price, which hides the price row and with it the
        // price section.
        level10.setValue(formatToZl(messageDetails.getFloat(messageDetails.getColumnIndex("price"))));
        section8.addElement(level10);
        addView(views, section8);

        PackageViewElement section9 = viewFactory.getElementByType(PackageViewType.SECTION);
        section9.setLabel(getColonText(getContext().getString(R.string.parcel_parameters_label)));
        PackageViewsContainer.Level1ViewElement level12 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level12.setLabel(getColonText(getContext().getString(R.string.parcel_dimension_label)));
        // oversized is read as an int flag: exactly 1 selects the oversized text, and any other
        // value selects the not-oversized text.
        level12.setValue(getContext().getString(messageDetails.getInt(messageDetails.getColumnIndex("oversized")) == 1 ? R.string.parcel_dimension_oversized : R.string.parcel_dimension_not_oversized));
        section9.addElement(level12);

        PackageViewsContainer.Level1ViewElement level13 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level13.setLabel(getColonText(getContext().getString(R.string.parcel_weight_label)));
        level13.setValue(getWeight(messageDetails));
        section9.addElement(level13);

        PackageViewsContainer.Level1ViewElement level14 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        // A zero declared value also yields null here, so this row is dropped while the other rows
        // can still keep the parameters section visible.
        level14.setLabelAndValue(getColonText(getContext().getString(R.string.parcel_value_label)), formatToZl(messageDetails.getFloat(messageDetails.getColumnIndex("value"))));
        section9.addElement(level14);
        addView(views, section9);

        PackageViewElement section11 = viewFactory.getElementByType(PackageViewType.SECTION);
        section11.setLabel(getContext().getString(R.string.parcel_remarks_label));
        PackageViewsContainer.Level1ViewElement level16 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level16.setValue(messageDetails.getString(messageDetails.getColumnIndex("description")));
        section11.addElement(level16);
        addView(views, section11);

        PackageViewElement section12 = viewFactory.getElementByType(PackageViewType.SECTION);
        section12.setLabel(getContext().getString(R.string.parcel_services_label));
        PackageViewsContainer.Level1BulletViewElement level17 = (PackageViewsContainer.Level1BulletViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BULLET);
        // A flag other than 1 passes "" through setValueWithBullet, and the resulting empty bullet
        // is not viewable, so addElement skips it; only the services that are switched on appear.
        level17.setValue(setValueWithBullet(messageDetails.getInt(messageDetails.getColumnIndex("carefully")) == 1 ? getContext().getString(R.string.parcel_carefully_value) : ""));
        section12.addElement(level17);

        PackageViewsContainer.Level1BulletViewElement level18 = (PackageViewsContainer.Level1BulletViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BULLET);
        level18.setValue(setValueWithBullet(messageDetails.getInt(messageDetails.getColumnIndex("checkContent")) == 1 ? getContext().getString(R.string.parcel_check_content_value) : ""));
        section12.addElement(level18);

        PackageViewsContainer.Level1BulletViewElement level19 = (PackageViewsContainer.Level1BulletViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BULLET);
        level19.setValue(setValueWithBullet(messageDetails.getInt(messageDetails.getColumnIndex("confidential")) == 1 ? getContext().getString(R.string.parcel_confidential_value) : ""));
        section12.addElement(level19);

        PackageViewsContainer.Level1BulletViewElement level20 = (PackageViewsContainer.Level1BulletViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BULLET);
        // The payment bullet always gets a value here, so by itself it would be viewable. Its
        // three detail rows are added first, and if none of them had a value, areElementEmpty is
        // true and clearing the value makes addElement drop the bullet.
        level20.setValue(getContext().getString(R.string.parcel_payment_type_value));

        PackageViewsContainer.Level2ViewElement level21 = (PackageViewsContainer.Level2ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2);
        level21.setLabel(getContext().getString(R.string.parcel_account_number_value));
        level21.setValue(messageDetails.getString(messageDetails.getColumnIndex("delivery_ba")));
        level20.addElement(level21);

        PackageViewsContainer.Level2ViewElement level22 = (PackageViewsContainer.Level2ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2);
        level22.setLabel(getContext().getString(R.string.parcel_delivery_value));
        level22.setValue(formatToZl(messageDetails.getFloat(messageDetails.getColumnIndex("delivery_amount"))));
        level20.addElement(level22);

        PackageViewsContainer.Level2ViewElement level23 = (PackageViewsContainer.Level2ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2);
        level23.setLabel(getContext().getString(R.string.parcel_cash_subject_value));
        level23.setValue(messageDetails.getString(messageDetails.getColumnIndex("delivery_title")));
        level20.addElement(level23);

        if (level20.areElementEmpty()) {
            level20.setValue(null);
        }
        section12.addElement(level20);

        // A non-zero des_post_office flag adds a receipt-at-post-office bullet whose value-only
        // children carry the destination office name and two address lines.
        if (messageDetails.getInt(messageDetails.getColumnIndex("des_post_office")) != 0) {
            PackageViewsContainer.Level1BulletViewElement level24 = (PackageViewsContainer.Level1BulletViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1_BULLET);
            level24.setValue(getContext().getString(R.string.parcel_receipt_in_post_office_value));

            PackageViewsContainer.Level2OnlyValueViewElement level25 = (PackageViewsContainer.Level2OnlyValueViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2_ONLY_VALUE);
            level25.setValue(messageDetails.getString(messageDetails.getColumnIndex("des_post_office_name")));
            level24.addElement(level25);

            PackageViewsContainer.Level2OnlyValueViewElement level26 = (PackageViewsContainer.Level2OnlyValueViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2_ONLY_VALUE);
            level26.setValue(messageDetails.getString(messageDetails.getColumnIndex("dest_post_address1")));
            level24.addElement(level26);

            PackageViewsContainer.Level2OnlyValueViewElement level27 = (PackageViewsContainer.Level2OnlyValueViewElement) viewFactory.getElementByType(PackageViewType.LEVEL2_ONLY_VALUE);
            level27.setValue(messageDetails.getString(messageDetails.getColumnIndex("dest_post_address2")));
            level24.addElement(level27);
            section12.addElement(level24);
        }
        addView(views, section12);

        // Views are attached only after every section is built, in the order they were collected.
        for (View currentView : views) {
            view.addView(currentView);
        }
    }

    /**
     * Appends the built view of a viewable element followed by a fresh separator; an element with
     * no children and no value adds nothing, not even a separator.
     */
    private void addView(List<View> views, PackageViewElement element) {
        if (element.isViewable()) {
            views.add(element.buildView());
            PackageViewElement separator = viewFactory.getElementByType(PackageViewType.SEPARATOR);
            views.add(separator.buildView());
        }
    }

    /**
     * Moves to the next row only when the cursor is on the first, so a cursor already elsewhere is
     * read where it stands. The row it reads needs the same address columns as the recipient row.
     * moveToFirst afterwards restores the position that initView relies on for the columns it
     * reads later. A second row is therefore required.
     */
    private void buildSender(Cursor messageDetails, PackageViewElement sectionRecipient) {
        // Sender address is read from the row after the first one
        if (messageDetails.isFirst()) {
            messageDetails.moveToNext();
        }

        addAddress(messageDetails, sectionRecipient);

        messageDetails.moveToFirst();

    }


    /**
     * Builds up to six one-line rows in the given section: full name, company, street with house
     * and flat number, zip code with city, contry_code, and email. Joined parts use string
     * concatenation, so a null column shows as the text "null" and the row stays viewable.
     * Single-column rows that are null or empty are dropped by addElement.
     */
    private void addAddress(Cursor messageDetails, PackageViewElement sectionRecipient) {
        PackageViewsContainer.Level1ViewElement level8 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level8.setValue(messageDetails.getString(messageDetails.getColumnIndex("first_name"))
                + " "
                + messageDetails.getString(messageDetails.getColumnIndex("last_name")));
        sectionRecipient.addElement(level8);

        PackageViewsContainer.Level1ViewElement level3 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level3.setValue(messageDetails.getString(messageDetails.getColumnIndex("company")));
        sectionRecipient.addElement(level3);

        PackageViewsContainer.Level1ViewElement level4 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level4.setValue(messageDetails.getString(messageDetails.getColumnIndex("street"))
                + " "
                + messageDetails.getString(messageDetails.getColumnIndex("street_no"))
                + " "
                + messageDetails.getString(messageDetails.getColumnIndex("flat_no")));
        sectionRecipient.addElement(level4);

        PackageViewsContainer.Level1ViewElement level5 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level5.setValue(messageDetails.getString(messageDetails.getColumnIndex("zipcode"))
                + " "
                + messageDetails.getString(messageDetails.getColumnIndex("city")));
        sectionRecipient.addElement(level5);

        PackageViewsContainer.Level1ViewElement level6 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level6.setValue(messageDetails.getString(messageDetails.getColumnIndex("contry_code")));
        sectionRecipient.addElement(level6);

        PackageViewsContainer.Level1ViewElement level7 = (PackageViewsContainer.Level1ViewElement) viewFactory.getElementByType(PackageViewType.LEVEL1);
        level7.setValue(messageDetails.getString(messageDetails.getColumnIndex("email")));
        sectionRecipient.addElement(level7);

    }

    /**
     * weight is in grams. Up to 2000 maps to the max-2 text, 2001 to 4999 to the max-5 text, and
     * from 5000 the exact weight is formatted, e.g. 5000 gives "5 kg". A weight of 0 also falls
     * into the first bucket.
     */
    private String getWeight(Cursor messageDetails) {
        int weight = messageDetails.getInt(messageDetails.getColumnIndex("weight"));

        if (weight <= 2000) {
            return getContext().getString(R.string.parcel_weight_max_2);
        } else if (weight < 5000) {
            return getContext().getString(R.string.parcel_weight_max_5);
        } else {
            return gramsToKgFormat(weight);
        }
    }

    /**
     * An empty string counts as missing just like null, so the second value is returned for ""
     * too; the second may itself be null.
     */
    private String returnSecondIfFirstNull(String value1, String value2) {
        return value1 == null || value1.isEmpty() ? value2 : value1;
    }

    /**
     * Normalises null to "" and otherwise returns the text unchanged; no bullet character is added
     * here.
     */
    private String setValueWithBullet(String value) {
        return value == null || value.isEmpty() ? "" : value;
    }

    /**
     * Math.signum catches both 0.0 and -0.0 and returns null, so the row is hidden. Whole amounts
     * drop the fraction, e.g. 12.0f gives "12 zł". Other amounts print through Float.toString,
     * e.g. 12.5f gives "12.5 zł" with a dot whatever the locale.
     */
    private String formatToZl(float amount) {
        if (Math.signum(amount) == 0) {
            return null;
        }

        Locale currentLocale = getContext().getResources().getConfiguration().locale;
        long longAmount = (long) amount;

        if (amount == longAmount) {
            return String.format(currentLocale, "%d zł", longAmount);
        }

        return String.format(currentLocale, "%s zł", amount);
    }

    /**
     * Wraps a non-empty label in the parcel_label_colon_format pattern; null or empty gives "",
     * which buildView treats as no label.
     */
    private String getColonText(String value) {
        return value == null || value.isEmpty() ? "" : String.format(cxt.getString(R.string.parcel_label_colon_format), value);
    }

    /**
     * Divides by 1000 as a float. A whole result prints without decimals, e.g. 7000 gives "7 kg".
     * Otherwise it prints one decimal digit, e.g. 7500 gives "7.5 kg" or "7,5 kg" depending on the
     * locale's decimal separator.
     */
    private String gramsToKgFormat(int gramsWeight) {
        Locale currentLocale = getContext().getResources().getConfiguration().locale;
        float kilograms = gramsWeight / 1000f;
        long longKilogram = (long) kilograms;

        if (kilograms == longKilogram) {
            return String.format(currentLocale, "%d kg", longKilogram);
        }

        return String.format(currentLocale, "%.1f kg", kilograms);
    }

    /**
     * Only PENDING_OUTBOX messages with a non-null mailbox_status get a status. The status is
     * matched exactly against seven known values, and anything else yields "", as do the other
     * folders.
     */
    private String getPendingStatus(Cursor messageDetails) {
        String folderName = messageDetails.getString(messageDetails.getColumnIndex("messageFolderName"));
        String mailboxStatus = messageDetails.getString(messageDetails.getColumnIndex("mailbox_status"));

        if (folderName == null || !folderName.equals("PENDING_OUTBOX") || mailboxStatus == null) {
            return "";
        }
        switch (mailboxStatus){
            case "PARCEL_ORDER_PAID":
                return getContext().getString(R.string.status_paid);
            case "WAITING_FOR_DISPATCH":
                return getContext().getString(R.string.status_waiting_for_dispatch);
            case "ESB_UPDATED":
                return getContext().getString(R.string.status_dispatch_updated);
            case "ESB_EN_UPDATED":
                return getContext().getString(R.string.status_updated);
            case "ACCEPTED":
                return getContext().getString(R.string.status_accepted);
            case "REJECTED":
                return getContext().getString(R.string.status_rejected);
            case "EXPIRED":
                return getContext().getString(R.string.status_expired);
            default:
                return "";
        }


    }
}
