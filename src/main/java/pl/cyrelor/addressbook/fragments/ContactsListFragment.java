/*
 * Shows the locally stored contacts in a sticky-header recycler list fed by a CursorLoader on the
 * contacts provider URI, while network requests sent through the activity's content manager
 * refresh that store on start, on every resume and on swipe-to-refresh. The request listener only
 * clears the running flag and the spinner; rows change only when the loader delivers a new cursor,
 * and the loader restarts whenever the search text or the group filters change. When the activity
 * was started for a result, a tap returns the tapped contact and finishes; otherwise a tap opens
 * edit mode and a long press starts a delete action mode. The search text and scroll position are
 * written to the saved-instance bundle and read back in onCreate.
 */
package pl.cyrelor.addressbook.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.HashMap;

import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyrelor.addressbook.R;
import pl.cyrelor.addressbook.activties.ContactsActivity;
import pl.cyrelor.addressbook.adapters.ContactHolder;
import pl.cyrelor.addressbook.adapters.ContactsAdapter;
import pl.cyrelor.addressbook.database.AddressProvider;
import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyrelor.addressbook.rest.models.ContactPersistenceModel;
import pl.cyrelor.addressbook.rest.requests.GetContactListRequest;
import pl.cyrelor.addressbook.rest.responses.GetAddressBookResponse;
import pl.cyrelor.addressbook.views.EmptyRecyclerView;
import pl.cyrelor.addressbook.views.FastScroller;

public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Compared against modifyEmptyView's argument; the value 1 selects the "nothing found" texts,
     * any other value the "no contacts" texts.
     */
    private final int SEARCH_MODE = 1;

    /**
     * One loader id is used by initLoader, both restartLoader calls and resetLoader, so each
     * restart replaces the single contacts cursor loader instead of adding a second one.
     */
    public static final int LOADER_CONTACTS = 1101;
    /**
     * QUERY_PASSER and SCROLL_PASSER key the saved-instance bundle; SEARCH_QUERY keys the loader
     * args read back in onCreateLoader.
     */
    private static final String QUERY_PASSER = "query_passer";
    private static final String SCROLL_PASSER = "scroll_passer";
    private static final String SEARCH_QUERY = "search_query";

    private SwipeRefreshLayout refreshLayout;
    private EmptyRecyclerView contactList;
    private View addContactBtn;
    private ContactsAdapter contactsAdapter;
    private ActionMode actionMode;
    private FastScroller fastScroller;
    private SearchView searchView;
    /**
     * Current search text. It is saved across recreation, put back into the SearchView in
     * onCreateOptionsMenu, and sent along with filter changes so that filtering does not drop the
     * search.
     */
    private String query;
    /**
     * Written in onPause from the first fully visible row and used in onResume to scroll back; it
     * can be -1 when no row is fully visible.
     */
    private int scrollPosition;
    private View emptyView;
    private TextView emptyViewOutcome;
    private TextView emptyViewPossibilities;
    /**
     * Group filter map from FiltersDialogFragment. It stays null until the dialog's Save is used,
     * and it goes unchanged into the where-clause and where-args helpers.
     */
    private HashMap<String, Boolean> filters;
    /**
     * Read from the MAILBOX_CALLED argument. It only matters when the activity was started for a
     * result, where it decides whether the add button returns a null contact or is hidden.
     */
    private boolean addingAllowed;
    private FrameLayout frameContainer;
    /**
     * True from sending a request until either listener callback runs; onLoadFinished uses it to
     * keep the spinner on while an empty cursor may still be filled by the pending request.
     */
    private boolean getContactsRequestRunning;

    /**
     * The flag is stored under MAILBOX_CALLED and read back as addingAllowed in onActivityCreated.
     */
    public static ContactsListFragment newInstance(boolean callToMailbox) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("MAILBOX_CALLED", callToMailbox);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment restores state; a first launch keeps a null query and scroll
        // position 0.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(QUERY_PASSER, null);
            scrollPosition = savedInstanceState.getInt(SCROLL_PASSER, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(QUERY_PASSER, query);
        outState.putInt(SCROLL_PASSER, scrollPosition);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list_fragment, null);
        contactList = (EmptyRecyclerView) view.findViewById(R.id.contacts_list);
        emptyView = view.findViewById(R.id.empty_container);
        contactList.setEmptyView(emptyView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        addContactBtn = view.findViewById(R.id.add_contact_btn);
        fastScroller = (FastScroller) view.findViewById(R.id.fastscroller);
        emptyViewOutcome = (TextView) emptyView.findViewById(R.id.outcome);
        emptyViewPossibilities = (TextView) emptyView.findViewById(R.id.possibilities);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addingAllowed = getArguments().getBoolean("MAILBOX_CALLED", false);
        setHasOptionsMenu(true);
        // Null args mean no text search. Because the id is fixed, an existing loader is reused
        // after a configuration change instead of running a new query.
        getLoaderManager().initLoader(LOADER_CONTACTS, null, this);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.cyvarix_red));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No sort and no group, offset 0 and limit 10000, so the whole address book is
                // requested as one page.
                getContactsFromAPI(null, null, 0, 10000);
            }
        });

        // Pobierz wszystkie adresy
        getContactsFromAPI(null, null, 0, 10000);

        // getCallingActivity is non-null only when the activity was started with
        // startActivityForResult, so this flag switches the fragment into picker mode for the rest
        // of this method.
        final boolean startedForResult = getActivity().getCallingActivity() != null;
        contactsAdapter = new ContactsAdapter(getActivity());

        contactsAdapter.setOnItemClickListener(new ContactHolder.ViewHolderClickListener() {
            @Override
            public void click(int position) {
                // In picker mode the tapped contact becomes the activity result. Otherwise a tap
                // opens edit mode, or, while the delete action mode is open, marks the contact;
                // the adapter's boolean reply is taken as "no marks left" and then ends the action
                // mode.
                if (startedForResult) {
                    returnContactAsActivityResult(contactsAdapter.getContact(position));
                } else {
                    if (actionMode == null) {
                        contactsAdapter.showEditMode(position);
                    } else {
                        hideActionModeForEmptyList(contactsAdapter.markContactToDelete(position));
                    }
                }
            }
        });

        if (!startedForResult) {
            contactsAdapter.setOnItemLongClickListener(new ContactHolder.ViewHolderItemLongClickListener() {
                @Override
                public boolean longClick(int position) {
                    if (actionMode == null) {
                        hideActionModeForEmptyList(contactsAdapter.markContactToDelete(position));

                        // The action mode runs on the activity's toolbar. Its onDestroyActionMode
                        // nulls actionMode and clears the marks, which lets the next long press
                        // start a fresh action mode.
                        actionMode = ((ContactsActivity) getActivity())
                                .getToolbar().startActionMode(new ActionMode.Callback() {
                                    @Override
                                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                        mode.getMenuInflater().inflate(R.menu.delete, menu);
                                        return true;
                                    }

                                    @Override
                                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                        return true;
                                    }

                                    @Override
                                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                        if (item.getItemId() == R.id.delete) {
                                            AcceptDeclineDialog dialog = AcceptDeclineDialog.newInstance(getString(R.string.delete_contact_question),
                                                    getString(R.string.btn_txt_delete), getString(R.string.action_cancel), 0);
                                            dialog.setAcceptListener(new AcceptDeclineDialog.AcceptListener() {
                                                @Override
                                                public void setAcceptResult(boolean isOk, int result) {
                                                    // finish runs for both accept and decline, so
                                                    // cancelling the dialog also leaves the action mode
                                                    // and clears the marks through onDestroyActionMode.
                                                    if (isOk)
                                                        contactsAdapter.removeMarkedElements();
                                                    actionMode.finish();
                                                }
                                            });
                                            dialog.show(getActivity().getSupportFragmentManager(), AcceptDeclineDialog.class.getSimpleName());
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    public void onDestroyActionMode(ActionMode mode) {
                                        actionMode = null;
                                        contactsAdapter.clearMarkedContacts();
                                    }
                                });

                        return false;
                    } else {
                        return false;
                    }
                }
            });

            // Outside picker mode the add button opens an empty AddEditContactFragment.
            addContactBtn.setOnClickListener(new AddContactClickListener());

        } else {
            // In picker mode adding, when allowed, returns RESULT_OK with a null contact and
            // leaves the caller to handle creation; otherwise the button is removed from the
            // layout.
            if (addingAllowed) {
                addContactBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnContactAsActivityResult(null);
                    }
                });
            } else {
                addContactBtn.setVisibility(View.GONE);
            }
        }

        contactList.setAdapter(contactsAdapter);
        contactList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter also supplies the sticky section headers.
        contactList.addItemDecoration(new StickyRecyclerHeadersDecoration(contactsAdapter));

        if (!startedForResult) {
            // In picker mode the empty view gets no click handler, so its "add contact" hint is
            // hidden as well.
            emptyView.setOnClickListener(new AddContactClickListener());
        } else {
            emptyViewPossibilities.setVisibility(View.GONE);
        }
        fastScroller.setRecyclerView(contactList);
    }

    /**
     * Ends the open action mode when passed true; false leaves it open.
     */
    private void hideActionModeForEmptyList(boolean isEmpty) {
        if (isEmpty)
            actionMode.finish();
    }

    /**
     * Puts the contact, which may be null for "add new", under "result_contact", sets RESULT_OK
     * and finishes the host activity.
     */
    private void returnContactAsActivityResult(Address address) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra("result_contact", address);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        LinearLayoutManager llm = (LinearLayoutManager) contactList.getLayoutManager();
        // Read here so that onResume, and onSaveInstanceState if it follows, see the latest
        // position.
        scrollPosition = llm.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((ContactsActivity) getActivity()).getToolbar() != null) {
            (((ContactsActivity) getActivity())).getToolbar().setTitle(R.string.title_fragment_address_book);
        }
        // Refetches on every resume, then scrolls back to the position kept by onPause or restored
        // in onCreate.
        getContactsFromAPI(null, null, 0, 10000);
        contactList.getLayoutManager().scrollToPosition(scrollPosition);
    }

    private void getContactsFromAPI(String sortBy, String groupId, int offset, int limit) {
        // The connection check only shows a notice; the request is sent even when offline.
        checkConnection();
        GetContactListRequest request = new GetContactListRequest(getActivity(), sortBy, groupId, offset, limit);
        ((ContactsActivity) getActivity()).getContentManager().execute(request, "ADDRESS_BOOK_CACHE_KEY", -1L, contactsRequestListener);
        // Set after execute; each listener callback clears it.
        getContactsRequestRunning = true;
    }

    private void checkConnection() {
        if (!CommonUtils.isOnline(getActivity())) {
            CommonUtils.showNoConnectionCrouton(getActivity(), R.id.crouton_container);
        }
    }

    /**
     * Success and failure do the same thing: clear the running flag and, while the fragment is
     * still attached, stop the spinner. The response itself is not read here; new rows reach the
     * list through the provider and the loader.
     */
    private RequestListener<GetAddressBookResponse> contactsRequestListener = new RequestListener<GetAddressBookResponse>() {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            getContactsRequestRunning = false;
            if (getActivity() != null) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onRequestSuccess(GetAddressBookResponse getAddressBookResponse) {
            getContactsRequestRunning = false;
            if (getActivity() != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null args bundle means no text search. initLoader and resetLoader pass null, while a
        // filter change passes the current search text so the where clause keeps it.
        String query = null;
        if (args != null) {
            if (args.containsKey(SEARCH_QUERY)) {
                query = args.getString(SEARCH_QUERY);
            }
        }
        // The projection adds the display-name and sort-name aliases from the query helper, and
        // rows are ordered by sort_name with Android's LOCALIZED collation, so the order follows
        // the device locale.
        return new CursorLoader(getActivity(), AddressProvider.URI.QUERY_CONTACT_URI,
                new String[]{"contacts.id",
                        "contacts.mailbox_id",
                        "contacts.first_name",
                        "contacts.surname",
                        "contacts.company_name",
                        "contacts.email",
                        "contacts.postal_code",
                        "contacts.title",
                        "contacts.street",
                        "contacts.house_no",
                        "contacts.flat_no",
                        "contacts.city",
                        "contacts.country_code",
                        "groups.name",
                        ContactPersistenceModel.QueryHelper.getDisplayNameDbAlias(getActivity()),
                        ContactPersistenceModel.QueryHelper.getSortNameDbAlias(getActivity())
                },
                ContactPersistenceModel.QueryHelper.getContactsWhereClause(query, filters), // selection
                ContactPersistenceModel.QueryHelper.getContactsWhereArgs(query, filters), // selectionValues
                "sort_name COLLATE LOCALIZED"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        contactsAdapter.setContacts(data);
        // Registering the notification URI makes later changes the provider reports on that URI
        // reload this loader, which is how fetched contacts appear.
        data.setNotificationUri(getActivity().getContentResolver(),
                AddressProvider.URI.QUERY_CONTACT_URI);
        // With rows, the spinner stops. With zero rows and a request pending, it keeps spinning.
        // With zero rows and no request pending, it is left as it is.
        if (data.getCount() > 0) {
            refreshLayout.setRefreshing(false);
        } else if (getContactsRequestRunning) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(new SearchQueryTextListener());

        // A restored query expands the search view. setQuery fires onQueryTextChange, which
        // restarts the loader with that text; clearFocus keeps the keyboard closed.
        if (query != null && !query.isEmpty()) {
            item.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(query, true);
            searchView.clearFocus();
        }

        // Settings are hidden in picker mode.
        if (getActivity().getCallingActivity() != null) {
            menu.findItem(R.id.action_settings).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                            R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                    .replace(R.id.contacts_container, new SettingsFragment(), SettingsFragment.class.getSimpleName())
                    .addToBackStack(SettingsFragment.class.getSimpleName())
                    .commit();
        } else if (item.getItemId() == R.id.action_filters) {
            // The dialog opens with the current filters. On save, the new map is stored and the
            // loader restarts with the current search text, so both constraints apply together.
            FiltersDialogFragment fragment = FiltersDialogFragment.newInstance(filters);
            fragment.setFiltersListener(new FiltersDialogFragment.FiltersListener() {
                @Override
                public void changeFilters(HashMap<String, Boolean> newFilters) {
                    filters = newFilters;
                    Bundle bundle = new Bundle();
                    bundle.putString(SEARCH_QUERY, query);
                    getLoaderManager().restartLoader(LOADER_CONTACTS, bundle, ContactsListFragment.this);
                }
            });
            fragment.show(getActivity().getSupportFragmentManager(), FiltersDialogFragment.class.getSimpleName());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null args drop the text search in the new query, but the stored filters still apply.
     */
    public void resetLoader() {
        getLoaderManager().restartLoader(LOADER_CONTACTS, null, this);
    }

    /**
     * Replaces the contacts container with an empty add/edit form and adds it to the back stack,
     * so Back returns to the list.
     */
    public class AddContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling,
                            R.anim.fade_in_scaling, R.anim.fade_out_scaling)
                    .replace(R.id.contacts_container, AddEditContactFragment.newInstance(null), "AddEditContactFragment")
                    .addToBackStack(AddEditContactFragment.class.getSimpleName())
                    .commit();
        }
    }

    /**
     * Modify empty view contents
     *
     * @param mode Int value of mode. 1 for search mode, any other value for regular mode
     */
    private void modifyEmptyView(int mode) {
        if (mode == SEARCH_MODE) {
            emptyViewOutcome.setText(R.string.nothing_found);
            emptyViewPossibilities.setText(R.string.add_new_contact);
        } else {
            emptyViewOutcome.setText(R.string.no_contacts);
            emptyViewPossibilities.setText(R.string.add_first_contact);
        }
    }

    /**
     * Each text change stores the text, switches the empty view to search texts and restarts the
     * loader. Submit returns false, so the SearchView's own handling still runs.
     */
    private class SearchQueryTextListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            query = s;
            modifyEmptyView(SEARCH_MODE);
            Bundle bundle = new Bundle();
            bundle.putString(SEARCH_QUERY, s);
            getLoaderManager().restartLoader(LOADER_CONTACTS, bundle, ContactsListFragment.this);
            return true;
        }
    }

    /**
     * Collapses an expanded search view and returns true only in that case; a missing or already
     * iconified view returns false.
     */
    public boolean closeSearch() {
        boolean result = false;
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            result = true;
        }
        return result;
    }
}
