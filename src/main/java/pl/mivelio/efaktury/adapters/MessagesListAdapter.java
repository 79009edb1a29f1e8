/*
 * Turns a Cursor of messages into list rows. setData swaps the cursor and refreshes the list.
 * setFolderType has to be called before rows are drawn, because the date column shown comes from
 * the selected folder type's displayDateField. setSelectedItemPosition marks the row highlighted
 * on tablets. getItem moves the single shared cursor to the position and returns it, which is why
 * getView calls getItem again before each column read. For each row, getView picks an icon from
 * the subtype and type and swaps in fixed texts for locked messages. It also bolds unread incoming
 * rows and adds a payment-status line for pending outbox items.
 */
package pl.mivelio.efaktury.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment;
import pl.mivelio.efaktury.utils.DateTimeUtils;
import pl.mivelio.efaktury.utils.TabletHelper;

public class MessagesListAdapter extends BaseAdapter {

    private static class ViewHolder{
        TextView top;
        TextView middle;
        TextView bottom;
        TextView date;
        ImageView attachment;
        ImageView type;
    }

    private Context cxt;
    private Cursor cur;
    private MailboxFoldersDrawerFragment.MailboxFolder.FolderType selectedFolderType;
    /**
     * -1 means no row is selected; on tablets it is compared with each drawn position to choose
     * the highlight.
     */
    private int selectedItemPosition = -1;
    public MessagesListAdapter(Context cxt) {
        super();
        this.cxt = cxt;
    }

    public void setData(Cursor cur) {
        this.cur = cur;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(cur == null) {
            return 0;
        }

        return cur.getCount();
    }

    @Override
    public Cursor getItem(int position) {
        // The cursor is shared rather than copied per row, so asking for another position moves
        // it. Columns for one row have to be read before getItem is called for a different
        // position.
        cur.moveToPosition(position);
        return cur;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        this.selectedItemPosition = selectedItemPosition;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the cursor's "_id" column at that position.
        return getItem(position).getLong(getItem(position).getColumnIndex("_id"));
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        ViewHolder holder;
        if(convertView == null) {
            v = LayoutInflater.from(cxt).inflate(R.layout.row_message, null);
            holder = new ViewHolder();
            holder.top = (TextView) v.findViewById(R.id.top);
            holder.middle = (TextView) v.findViewById(R.id.middle);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.bottom = (TextView) v.findViewById(R.id.bottom);
            holder.attachment = (ImageView) v.findViewById(R.id.attachment);
            holder.type = (ImageView) v.findViewById(R.id.type);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        String subtype = getItem(position).getString(getItem(position).getColumnIndex("messageSubType"));
        String type = getItem(position).getString(getItem(position).getColumnIndex("type"));
        String messageFolder = getItem(position).getString(getItem(position).getColumnIndex("messageFolderName"));
        boolean trash = getItem(position).getInt(getItem(position).getColumnIndex("trash")) == 1;

        Log.d("trash",""+trash);
        String top = getItem(position).getString(getItem(position).getColumnIndex("alias_address"));
        String subject = getItem(position).getString(getItem(position).getColumnIndex("subject"));
        String registeredMailNumber = getItem(position).getString(getItem(position).getColumnIndex("registeredMailNumber"));


        // Recycled rows may still show a previous message's status line or icon, so both are reset
        // before this row is filled in.
        holder.bottom.setVisibility(View.GONE);
        holder.type.setImageResource(R.drawable.ic_message_type_ppost);
        // The ppost icon set above stays when subtype or type is null or when the subtype is none
        // of the four listed. A LETTER gets the epost icon only when its type is exactly "EPOST".
        if(subtype != null && type != null) {
            switch (subtype) {
                case"LETTER":
                    holder.type.setImageResource(type.equals("EPOST")?R.drawable.ic_message_type_epost:R.drawable.ic_message_type_ppost);
                    break;// epost lub ppost
                case"CONFIRMATION":
                    holder.type.setImageResource(R.drawable.ic_message_type_confirmation);
                    break; // potwierdzenie
                case"INVOICE":
                    holder.type.setImageResource(R.drawable.ic_message_type_invoice);
                    break;// faktura
                case"PARCEL":
                    holder.type.setImageResource(R.drawable.ic_message_type_parcel);
                    break;// paczka
            }
        }

        // A zpoLocked value of 1 marks a blocked message. It gets the blocked icon, an italic
        // subject line and fixed localized texts chosen by the subject key, and any key other than
        // the two listed falls back to the unconfirmed texts.
        if(getItem(position).getInt(getItem(position).getColumnIndex("zpoLocked")) == 1) {
            holder.type.setImageResource(R.drawable.ic_message_type_blocked);
            holder.middle.setTypeface(null, Typeface.ITALIC);
            switch (subject) {
                case "reg_rejected_message_subject":
                    subject = cxt.getString(R.string.message_subject_rejected_subtitle);
                    top = cxt.getString(R.string.message_subject_rejected);
                    break;
                case "reg_expired_message_subject":
                    subject = cxt.getString(R.string.message_subject_expired_subtitle);
                    top = cxt.getString(R.string.message_subject_expired);
                    break;
                default:
                    subject = cxt.getString(R.string.message_subject_unconfirmed_subtitle);
                    top = cxt.getString(R.string.message_subject_unconfirmed);
                    break;

            }
        } else {
            // The NORMAL typeface undoes the italic that a recycled locked row may still carry.
            holder.middle.setTypeface(null, Typeface.NORMAL);

        }
        // The timestamp column comes from the selected folder type, so different folders can show
        // different dates for the same message.
        holder.date.setText(DateTimeUtils.timeStampToDate(getItem(position).getLong(getItem(position).getColumnIndex(selectedFolderType.displayDateField()))));

        holder.attachment.setVisibility(getItem(position).getInt(getItem(position).getColumnIndex("hasAttachments")) == 1 ? View.VISIBLE : View.GONE);


        // "PARCEL".equals(subtype) also handles a null subtype, so only non-parcel items in
        // PENDING_OUTBOX show the converted payment status.
        if(messageFolder.equals("PENDING_OUTBOX") && !"PARCEL".equals(subtype)) {
            holder.bottom.setVisibility(View.VISIBLE);
            String status = getItem(position).getString(getItem(position).getColumnIndex("paymentStatus"));
            String statusText = Transformer.convertStatusStringToText(cxt,status);
            holder.bottom.setText(statusText);



        }

        // The date is made visible first so that a recycled row hidden by the branch below is
        // shown again.
        holder.date.setVisibility(View.VISIBLE);
        // A row counts as unread when it is in INBOX or CONFIRMATIONS, has readDate -1 and is not
        // INCOMING_EXPIRED. Such rows are activated and bolded, and a locked unread row also hides
        // its date.
        if((messageFolder.equals("INBOX") || messageFolder.equals("CONFIRMATIONS")) && getItem(position).getInt(getItem(position).getColumnIndex("readDate")) == -1 && !getItem(position).getString(getItem(position).getColumnIndex("messageStatus")).equals("INCOMING_EXPIRED")) {
            if(getItem(position).getInt(getItem(position).getColumnIndex("zpoLocked")) == 1) {
                holder.date.setVisibility(View.INVISIBLE);
            }
            v.setActivated(true);
            holder.top.setTypeface(null,Typeface.BOLD);

        } else {
            v.setActivated(false);
            holder.top.setTypeface(null,Typeface.NORMAL);
        }


        // The texts are set only now, after the locked branch may have replaced both values.
        holder.top.setText(top);
        holder.middle.setText(subject);

        // Parcels replace the subject line with the registered mail number put into the localized
        // format string.
        if("PARCEL".equals(subtype)) {
            holder.middle.setText(String.format(cxt.getString(R.string.message_r_number_text),registeredMailNumber));
        }

        // Both branches set a background so that a recycled row loses a highlight it had before;
        // only tablets ever show the selected color.
        if(TabletHelper.isTablet(cxt) && selectedItemPosition == position) {
            v.setBackgroundResource(R.color.selected_background_gray);
        } else {
            v.setBackgroundResource(R.color.background_white);
        }
        return v;
    }

    public void setFolderType(MailboxFoldersDrawerFragment.MailboxFolder.FolderType selectedFolderType) {
        this.selectedFolderType = selectedFolderType;
    }
}
