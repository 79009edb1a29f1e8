/*
 * Binds a contact Cursor to RecyclerView rows and adds sticky letter headers and fast-scroll
 * section titles taken from the sort_name column. Every row read goes through one shared cursor,
 * which is moved to the requested position before its columns are read, so those reads must finish
 * before another position is requested. Rows marked for deletion are tracked by their id column in
 * a set; toggling a mark redraws the list, and removeMarkedElements sends that set to the server
 * when the device is online. Click callbacks set on the adapter are handed to each holder when the
 * holder is created.
 */
package pl.cyrelor.addressbook.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.HashSet;

import org.springframework.http.HttpStatus;

import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.fragments.AddEditContactFragment;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.requests.DeleteContactRequest;
import pl.cyrelor.addressbook.views.FastScroller;

public class ContactsAdapter extends RecyclerView.Adapter<ContactHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>,
                                                                                   FastScroller.SectionTitleProvider {

    /**
     * Set only through setContacts. It is null until then, and getItemCount reports that as an
     * empty list.
     */
    private Cursor contacts;
    private Context context;
    private LayoutInflater inflater;
    private ContactHolder.ViewHolderClickListener listener;
    private ContactHolder.ViewHolderItemLongClickListener longClickListener;
    /**
     * Holds the id values of rows marked for deletion. A row is drawn activated when its id is in
     * this set, so a mark follows the contact rather than its position.
     */
    private HashSet<String> markedContacts = new HashSet<>();

    /**
     * Instantiates a new Contacts adapter.
     *
     * @param context the context
     */
    public ContactsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself a layout resource id, so it can be inflated directly.
        View view = inflater.inflate(viewType, parent, false);
        return new ContactHolder(view, listener, longClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.row_contact_more_info;
    }

    /**
     * Show edit mode.
     *
     * @param position the position
     */
    public void showEditMode(int position) {
        // Requires context to be a FragmentActivity with a contacts_container view. The edit
        // fragment replaces the list and is added to the back stack, so Back returns to the list.
        contacts.moveToPosition(position);
        String id = contacts.getString(contacts.getColumnIndex("id"));
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling,
                R.anim.fade_out_scaling).replace(R.id.contacts_container, AddEditContactFragment.newInstance(id), "AddEditContactFragment")
                .addToBackStack(AddEditContactFragment.class.getSimpleName()).commit();
    }

    /**
     * Mark contact to delete. return true if empty
     *
     * @param position the position
     */
    public boolean markContactToDelete(int position) {
        // Toggles the row's id: the first call adds it and a second call removes it. Example:
        // marking A and then B returns false both times; unmarking A returns false; unmarking B
        // then returns true.
        if (markedContacts.contains(getItemStrId(position))){
            markedContacts.remove(getItemStrId(position));
        } else {
            markedContacts.add(getItemStrId(position));
        }
        notifyDataSetChanged();
        return markedContacts.isEmpty();
    }

    /**
     * Removes marked contacts on the server.
     */
    public void removeMarkedElements() {
        // Requires context to be a CommonBaseActivity. The marked set itself is handed to the
        // request and is not cleared here; clearMarkedContacts does that. When offline, nothing is
        // sent and only a toast is shown.
        if (CommonUtils.isOnline(context)) {
            ((CommonBaseActivity) context).getContentManager().execute(new DeleteContactRequest(context, markedContacts), "REMOVE_CONTACT_CACHE_KEY",
                                                                              -1L, new RequestListener<HttpStatus>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // A failure only shows a toast, and the marks stay as they were.
                            if (context != null) {
                                Toast.makeText(context, R.string.error_when_deleting_contact, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onRequestSuccess(HttpStatus status) {
                        }
                    }
            );
        } else {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public void clearMarkedContacts() {
        markedContacts.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        // Each getItem call moves the shared cursor to the same position, so all the reads below
        // come from one row.
        String cyvarix_id = getItem(position).getString(contacts.getColumnIndex("mailbox_id"));
        holder.name.setText(getItem(position).getString(contacts.getColumnIndex("display_name")));
        String formattedAddress = formatContactAddress(getItem(position).getString(contacts.getColumnIndex("street")),
                                                              getItem(position).getString(contacts.getColumnIndex("house_no")),
                                                              getItem(position).getString(contacts.getColumnIndex("flat_no")),
                                                              getItem(position).getString(contacts.getColumnIndex("city")), "");
        // An empty formatted address hides the address line instead of leaving a blank gap.
        holder.address.setVisibility(formattedAddress.isEmpty() ? View.GONE : View.VISIBLE);
        holder.address.setText(formattedAddress);

        // The id line is hidden when mailbox_id is null or empty, but its text is set in either
        // case.
        holder.cyvarixId.setVisibility((cyvarix_id == null || cyvarix_id.isEmpty()) ? View.GONE : View.VISIBLE);
        holder.cyvarixId.setText(context.getString(R.string.cyvarix_id_label) + " " + cyvarix_id);
        // Both branches set the activated state because holders are recycled and would otherwise
        // keep the highlight of an earlier row.
        if (markedContacts.contains(getItem(position).getString(contacts.getColumnIndex("id")))) {
            holder.rowContainer.setActivated(true);
        } else {
            holder.rowContainer.setActivated(false);
        }
    }

    /**
     * Builds "street house/flat, city" from the parts that are present, appending to
     * formaterAddress (the caller passes an empty string). The house number is used only after a
     * street, and the flat number only after a house number. Example: Oak, 5, 2, Town gives "Oak
     * 5/2, Town"; a null street with city Town gives "Town", and house and flat are dropped.
     */
    private String formatContactAddress(String street, String houseNo, String flatNo, String city, String formaterAddress) {
        if (validateStringData(street)) {
            formaterAddress += street;
            if (validateStringData(houseNo)) {
                formaterAddress += " " + houseNo;
                if (validateStringData(flatNo)) {
                    formaterAddress += "/" + flatNo;
                }
            }
        }

        if (validateStringData(city)) {
            // The comma is added only when some text comes before the city.
            if (validateStringData(formaterAddress)) {
                formaterAddress += ", " + city;
            } else {
                formaterAddress += city;
            }
        }
        return formaterAddress;
    }

    /**
     * True only for a non-null, non-empty string; whitespace counts as content.
     */
    private boolean validateStringData(String stringFull) {
        if (stringFull != null) {
            return !stringFull.isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Neighbouring rows share one sticky header for as long as this value stays the same.
        String sort_name = getItem(position).getString(contacts.getColumnIndex("sort_name"));
        if (sort_name == null || sort_name.trim().isEmpty()) {
            return 0;
        } else {
            // The id is the code of the first non-blank character: "  anna" gives 'a', which is
            // 97. Case matters, so 'a' and 'A' get separate headers. Null or blank names all fall
            // under id 0.
            return sort_name.trim().charAt(0);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.view_header, parent, false);
        // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The root of the view_header layout must be a TextView for this cast to work.
        TextView textView = (TextView) holder.itemView;
        // Turns the header id back into its character; id 0 gives the NUL character.
        textView.setText(String.valueOf((char) getHeaderId(position)));
    }

    public String getItemStrId(int position) {
        // Moves the shared cursor as a side effect.
        contacts.moveToPosition(position);
        return contacts.getString(contacts.getColumnIndex("id"));
    }

    @Override
    public int getItemCount() {
        return (contacts != null) ? contacts.getCount() : 0;
    }

    /**
     * Returns the shared cursor itself, positioned at the row, so the next move changes which row
     * it points to.
     */
    private Cursor getItem(int position) {
        contacts.moveToPosition(position);
        return contacts;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows shift.
        return position;
    }

    /**
     * Sets contacts.
     *
     * @param contacts the contacts
     */
    public void setContacts(Cursor contacts) {
        // The previous cursor is not closed here.
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Sets on item click listener.
     *
     * @param onItemClickListener the on item click listener
     */
    public void setOnItemClickListener(ContactHolder.ViewHolderClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * Sets on item long click listener.
     *
     * @param longClickListener the long click listener
     */
    public void setOnItemLongClickListener(ContactHolder.ViewHolderItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Gets contact.
     *
     * @param position the position
     * @return the contact
     */
    public Address getContact(int position) {
        Address address = new Address();
        // Copies the current row into a new Address. Some column names differ from field names,
        // such as surname to lastName and postal_code to zipCode.
        address.id = getItem(position).getString(contacts.getColumnIndex("id"));
        address.firstName = getItem(position).getString(contacts.getColumnIndex("first_name"));
        address.lastName = getItem(position).getString(contacts.getColumnIndex("surname"));
        address.title = getItem(position).getString(contacts.getColumnIndex("title"));
        address.zipCode = getItem(position).getString(contacts.getColumnIndex("postal_code"));
        address.companyName = getItem(position).getString(contacts.getColumnIndex("company_name"));
        address.mailboxId = getItem(position).getString(contacts.getColumnIndex("mailbox_id"));
        address.email = getItem(position).getString(contacts.getColumnIndex("email"));

        address.street = getItem(position).getString(contacts.getColumnIndex("street"));
        address.houseNo = getItem(position).getString(contacts.getColumnIndex("house_no"));
        address.flatNo = getItem(position).getString(contacts.getColumnIndex("flat_no"));
        address.city = getItem(position).getString(contacts.getColumnIndex("city"));
        address.countryCode = getItem(position).getString(contacts.getColumnIndex("country_code"));
        return address;
    }

    @Override
    public String getSectionTitle(int position) {
        // The fast-scroll title uses the same character as the sticky header.
        return String.valueOf((char) getHeaderId(position));
    }
}
