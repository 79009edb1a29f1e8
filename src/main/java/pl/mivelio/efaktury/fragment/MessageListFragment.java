/*
 * Shows one mailbox folder as a list that a cursor loader reads from the local message provider,
 * while the network requests in requestMessages page in more messages. Selecting a folder,
 * searching or pulling to refresh restarts the loader and issues a new request. The fields
 * selectedFolderType, searchPhrase and isTrash shape both the SQL filter and the request.
 * currentlyDowloading marks a request in flight and is cleared when a matching answer arrives,
 * which gates scroll-driven paging. On tablets, message details open in a side fragment; on phones
 * they open in a separate activity.
 */
package pl.mivelio.efaktury.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpResponseException;

import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.activities.CreateMessageActivity;
import pl.mivelio.efaktury.activities.MessageDetailsActivity;
import pl.mivelio.efaktury.activities.MessagesActivity;
import pl.mivelio.efaktury.activities.SubscriptionsActivity;
import pl.mivelio.efaktury.adapters.MessagesListAdapter;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.fragment.MailboxFoldersDrawerFragment.MailboxFolder.FolderType;
import pl.mivelio.efaktury.fragment.base.BaseFragment;
import pl.mivelio.efaktury.listeners.MessageClickListener;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;
import pl.mivelio.efaktury.rest.requests.GetMessageListRequest;
import pl.mivelio.efaktury.rest.requests.PutMessageReadRequest;
import pl.mivelio.efaktury.utils.TabletHelper;
import pl.mivelio.efaktury.utils.pendingstatuses.PendingStatusHelper;

public class MessageListFragment extends BaseFragment implements RequestListener<ReceivedMessage.MessagesContainer>, LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AcceptRegisteredDialog.AcceptRegisteredCallback {

	/**
	 * Identifies the single cursor loader that this fragment runs and restarts.
	 */
	private static final int LOADER_ID = 123;
	/**
	 * These three values only select the empty-view text and icon in setEmptyViewState. They are
	 * never compared with loader ids.
	 */
	private static final int STATE_LOADING = 125;
	private static final int STATE_NO_MESSAGES = 124;
    private static final int STATE_NO_SUBSCRIPTIONS = 123;

	/** UI - warstwa wizualna */
	private SwipeRefreshLayout swipeLayoutListView;
	private SwipeRefreshLayout swipeLayoutEmptyView;
	private ListView listView;
	private MessagesListAdapter adapter;
	private View moreResultsView;
    private MenuItem searchIcon;

	private SearchView mSearchView;
	private GetMessageListRequest getMessagesRequest;

	/**
	 * Holds the folder whose request is in flight, or null when none is. Responses update the UI
	 * only while this still equals selectedFolderType.
	 */
	private FolderType currentlyDowloading = null;
	/**
	 * Set to true by every refresh and set to false once the server reports no more results.
	 * onScroll only pages while it is true.
	 */
	private boolean allowMoreMsgsDownload;
	private PendingStatusHelper pendingStatusHelper;
    private boolean isTablet;

	private int selectedPosition = -1;
	private String selectedPositionId = "";
	private String searchPhrase;
    private boolean isTrash = false;

    private FolderType selectedFolderType = FolderType.INBOX;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "more results" footer is added here, before setAdapter in onActivityCreated, so the
        // ListView wraps its adapter to support footers on older platform versions.
        View rootView = inflater.inflate(R.layout.fragment_efaktury, container, false);

        isTablet = TabletHelper.isTablet(getActivity());

        swipeLayoutListView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout_listView);
        swipeLayoutEmptyView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRedreshLayout_emptyView);
        swipeLayoutListView.setOnRefreshListener(this);

        swipeLayoutListView.setColorSchemeResources(R.color.cyvarix_red, R.color.cyvarix_red_dark, R.color.dark_grey, R.color.cyvarix_red);
        swipeLayoutEmptyView.setOnRefreshListener(this);
        swipeLayoutEmptyView.setColorSchemeResources(R.color.cyvarix_red, R.color.cyvarix_red_dark, R.color.dark_grey, R.color.cyvarix_red);

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new MessageClickListener(getActivity(), this));
        // While the adapter is empty, the ListView shows the second SwipeRefreshLayout instead of
        // the list, so both layouts get the refresh listener and the same colours.
        listView.setEmptyView(swipeLayoutEmptyView);

        moreResultsView = inflater.inflate(R.layout.row_more_results, null);
        listView.addFooterView(moreResultsView);

        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

		pendingStatusHelper = new PendingStatusHelper(getActivity(), contentManager);

        // Restores the values written by onSaveInstanceState. The keys must stay identical in both
        // methods.
        if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
			selectedPositionId = savedInstanceState.getString("selectedPositionId");
			searchPhrase = savedInstanceState.getString("searchPhrase");
            selectedFolderType = FolderType.findByName(savedInstanceState.getString("folderType"));
            isTrash = savedInstanceState.getBoolean("isTrash");
		}

        adapter = new MessagesListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnScrollListener(this);

		// Removes the footer added in onCreateView until a request actually starts.
		// requestMessages, called below, shows it again.
		setMoreResultsViewVisibility(false);
		checkConnection();

        // The loader must be initialised before the request, so that rows the request produces
        // reach the adapter through onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        requestMessages(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		CyvarixApp app = (CyvarixApp) getActivity().getApplication();
		Tracker tracker = app.getTracker();
		tracker.setScreenName(getString(R.string.fragment_efaktury_neorachunki));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void checkConnection(){
		if(!CommonUtils.isOnline(getActivity())) {
			CommonUtils.showNoConnectionCrouton(getActivity(), R.id.croutonContainer);
		}
	}

    /**
     * May run before onActivityCreated. In that case only the stored folder changes, and the null
     * adapter skips the list reset and the reload. A repeated call with the same folder does
     * nothing.
     */
    public void setFolderType(FolderType folderType) {
        if (selectedFolderType != folderType) {
            if (adapter != null) {
                adapter.setData(null);
                adapter.setSelectedItemPosition(-1);
                resetCacheForTabletView(false);
            }

            selectedFolderType = folderType;
            clearStatusPendingHelper();

            // Trash is handled as its own mode: getWhereClause and getWhereArgs then filter only
            // on the trash flag.
            isTrash = selectedFolderType.equals(FolderType.TRASH);

            if (adapter != null) refreshMessages();
            hideSearchOnTrash(folderType == FolderType.TRASH);
        }
    }

    private void hideSearchOnTrash(boolean isTrash) {
        if (searchIcon != null)
            searchIcon.setVisible(!isTrash);
    }

    /**
     * Destroying and then restarting the loader makes onCreateLoader build a new query from the
     * current folder, phrase and trash state.
     */
    private void refreshMessages() {
        getLoaderManager().destroyLoader(LOADER_ID);
        getLoaderManager().restartLoader(LOADER_ID, null, MessageListFragment.this);
        requestMessages(true);
    }

	/**
	 * A refresh re-enables paging. Both kinds of call mark the current folder as downloading and
	 * show the loading text and footer.
	 */
	private void requestMessages(boolean isRefresh) {
        if (isRefresh) allowMoreMsgsDownload = true;
		setEmptyViewState(STATE_LOADING);
		setMoreResultsViewVisibility(true);

		currentlyDowloading = selectedFolderType;

		// The request is kept in a final local and in getMessagesRequest. Each callback compares
		// the two, so only the most recently started request reaches this fragment's handlers. An
		// older request's answer is ignored.
		final GetMessageListRequest request = new GetMessageListRequest(getActivity(), selectedFolderType.apiName(), searchPhrase, isRefresh);
		getMessagesRequest = request;
		contentManager.execute(request, new RequestListener<ReceivedMessage.MessagesContainer>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				if (request == getMessagesRequest) MessageListFragment.this.onRequestFailure(spiceException);
			}

			@Override
			public void onRequestSuccess(ReceivedMessage.MessagesContainer result) {
				if (request == getMessagesRequest) MessageListFragment.this.onRequestSuccess(result);
			}
		});
	}

	/**
	 * The footer-count checks make both directions idempotent, so the footer is never added twice
	 * or removed when it is absent.
	 */
	private void setMoreResultsViewVisibility(boolean show) {
		if (show) {
			if (listView.getFooterViewsCount() == 0)
				listView.addFooterView(moreResultsView);
		} else {
			if (listView.getFooterViewsCount() > 0)
				listView.removeFooterView(moreResultsView);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("selectedPosition", selectedPosition);
        outState.putString("selectedPositionId", selectedPositionId);
        outState.putString("searchPhrase", searchPhrase);
        outState.putString("folderType", selectedFolderType.name());
        outState.putBoolean("isTrash", isTrash);
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.efaktury, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getString(R.string.menu_search));

        // Each keystroke updates the local filter through onSearchAction. Submitting also clears
        // focus, which dismisses the keyboard.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchAction(query);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchAction(s);
                return true;
            }
        });

        // Re-expands the search view after a restore, and sets the saved phrase without submitting
        // it.
        if (searchPhrase != null) {
            searchItem.expandActionView();
            mSearchView.setQuery(searchPhrase, false);
        }

        // Hides the keyboard and resets the phrase to null, which removes the LIKE filter from the
        // query. Returning false lets SearchView carry out its default close behaviour.
        mSearchView.setOnCloseListener(() -> {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            mSearchView.setQuery(null, false);
            onSearchAction(null);
            return false;
        });

	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu item is kept so that setFolderType can hide search later, after the menu
        // already exists.
        searchIcon = menu.findItem(R.id.action_search);
        hideSearchOnTrash(isTrash);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Restarts the loader on every change, so the local list filters immediately. A network search
	 * runs only for longer phrases, and as a continuation rather than a refresh.
	 */
	private void onSearchAction(String newText) {
		searchPhrase = newText;
		getLoaderManager().destroyLoader(LOADER_ID);
		getLoaderManager().restartLoader(LOADER_ID, null, MessageListFragment.this);

		// pobierz wyniki jesli hasło ma długość >= 3
		if (newText != null && newText.length() >= 3) {
			requestMessages(false);
		}
	}

	/**
	 * On tablets, passing a null id clears the detail pane and shows the info text. On phones, a
	 * null id does nothing.
	 */
	public void resetCacheForTabletView(boolean isRegistered) {
		showMessageDetails(null, isRegistered, false);
	}

	/**
	 * On phones, a null messageId opens nothing. The trash flag is forwarded so the details screen
	 * knows the message came from the trash.
	 */
	public void showMessageDetails(String messageId, boolean isRegistered, boolean isPacket) {
		if (isTablet)
			showMessageDetailsForFragment(messageId, isRegistered, isPacket);
		else {
			if (messageId != null) {
				Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
				intent.putExtra("message_id", messageId);
				intent.putExtra("registered", isRegistered);
				intent.putExtra("parcel", isPacket);
                intent.putExtra("is_trash", isTrash);
				startActivity(intent);
			}
		}
	}

    /**
     * Opens the compose screen on an existing draft, identified by its message id and the DRAFT
     * folder.
     */
    public void editDraftMessage(String messageId) {
        Intent intent = new Intent(getActivity(), CreateMessageActivity.class);
        intent.putExtra("extra_message_id", messageId);
        intent.putExtra("extra_folder", "DRAFT");
        startActivity(intent);
    }

    public void payForPendingMessage(String messageId) {
        Intent intent = new Intent(getActivity(), CreateMessageActivity.class);
        intent.putExtra("extra_message_id", messageId);
        intent.putExtra("extra_folder", "PENDING_OUTBOX");
        startActivity(intent);
    }

    /**
     * Same as the one-argument overload, plus the payment details, which are passed through
     * unchanged as string extras.
     */
    public void payForPendingMessage(String messageId, String paymentSelected, String orderNrCart, String price, String cookie) {
        Intent intent = new Intent(getActivity(), CreateMessageActivity.class);
        intent.putExtra("extra_message_id", messageId);
        intent.putExtra("extra_folder", "PENDING_OUTBOX");
        intent.putExtra("extra_selected_payment", paymentSelected);
        intent.putExtra("extra_order_nr", orderNrCart);
        intent.putExtra("extra_price", price);
        intent.putExtra("extra_cookie_guid", cookie);
        startActivity(intent);
    }

	/**
	 * Assumes the host is a MessagesActivity with a fragmentContainer. With an id, it replaces the
	 * pane's fragment; with null, it removes whatever fragment is there.
	 */
	private void showMessageDetailsForFragment(String messageId, boolean isRegistered, boolean isPacket) {
		if (messageId != null) {
			((MessagesActivity) getActivity()).setInfoTextViewVisibility(View.GONE);

            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, MessageDetailsFragment.newInstance(messageId, isRegistered, isTrash, isPacket))
                    .commit();
        } else {
			((MessagesActivity) getActivity()).setInfoTextViewVisibility(View.VISIBLE);
			Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

			if (fragment != null)
				getFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The last column is a correlated subquery aliased alias_address. getWhereClause refers to
        // that alias for drafts, so it must stay in the projection.
        String[] projection = new String[]{"messages._id", "remote_id", "subject",
                "receivedDate", "sentDate", "creationDate", "readDate",
                "invoice_payment_amount", "hasAttachments",
                "messageFolderName", "messageStatus",
                "messageSubType", "type", "_from", "zpoLocked",
                "order_status", "price", "order_nr", "cookie_guid",
                "payment_selected", "registeredMailNumber",
                "cartOrderNumber", "paymentStatus", "trash", getAddressAlias()};
        String where = getWhereClause(searchPhrase);
        String[] whereArgs = getWhereArgs(searchPhrase);
        // Sorts newest first by the folder's own date column, for example its sent date or
        // received date.
        String order = selectedFolderType.displayDateField() + " DESC";

        CursorLoader cursorLoader = new CursorLoader(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, projection, where, whereArgs, order);
        return cursorLoader;
    }

    private String getAddressAlias() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("recipient_address");
        // recipient name for outgoing folders, sender name for the rest; company when there is no first name
        String selectSenderOrRecipient = qb.buildQuery(
                new String[] {
                        "CASE WHEN first_name IS NULL OR TRIM(first_name)='' THEN " +
                                "company ELSE first_name || ' ' || last_name END"
                },
                "recipient_address.msg_id=messages._id AND " +
                        "recipient_address.type=" +
                        "(CASE WHEN messages.messageFolderName IN ('SENT', 'SCANNED', 'PENDING_OUTBOX', 'DRAFT') " +
                        "THEN 'RECIPIENT' ELSE 'SENDER'" +
                        " END)",
                null, null, null, null
        );

        // The subquery is wrapped in parentheses so it can stand as a single result column,
        // producing "(SELECT ... ) AS alias_address".
        return "(" + selectSenderOrRecipient + ") AS " + "alias_address";
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("DB_TEST", "onLoadFinished() data = [" + DatabaseUtils.dumpCursorToString(data) + "]");
        // Registers the cursor for change notifications on QUERY_MESSAGES, so writes that notify
        // that URI make the loader deliver a fresh cursor.
        data.setNotificationUri(getActivity().getContentResolver(), MailboxProvider.URI.QUERY_MESSAGES);
        // An empty result while a download is still running shows the spinner and hides the "no
        // messages" text, so that text does not flash before the server answers.
        if (data.getCount() == 0 && currentlyDowloading != null) {
            swipeLayoutListView.setRefreshing(true);
            swipeLayoutEmptyView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }

        if (data.getCount() > 0 && currentlyDowloading != null) {
            setMoreResultsViewVisibility(true);
        }

        // The folder type is set before the data, so the adapter binds the new rows using the
        // current folder's rules.
        adapter.setFolderType(selectedFolderType);
        adapter.setData(data);

        askForPendingStatus(selectedFolderType, data);
    }

    private void askForPendingStatus(FolderType folderType, Cursor data) {
        if (folderType == null) return;

        // Pending-status lookups apply only to the three pending folders. Other folders and a null
        // folder return without querying.
        if (!folderType.equals(FolderType.PENDING_OUTBOX) && !folderType.equals(FolderType.PENDING_LETTERS) && !folderType.equals(FolderType.PENDING_PARCEL))
            return;

        pendingStatusHelper.askForPendingStatuses(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor that the loader is about to close.
        adapter.setData(null);
    }

    /**
     * The placeholders produced here must match getWhereArgs in number and order. Outside the
     * trash, the clause keeps one folder, non-trashed rows, an optional subtype and an optional
     * text search. Drafts are kept only when alias_address and type are both set or both null.
     */
    private String getWhereClause(String searchPhrase) {
		StringBuilder where = new StringBuilder();

        if (!isTrash) {
            where.append("messageFolderName=?");

            where.append(" AND ((messageFolderName='" + FolderType.DRAFT
                    + "' AND alias_address NOT NULL AND type NOT NULL) OR (messageFolderName='"
                    + FolderType.DRAFT
                    + "' AND alias_address IS NULL AND type IS NULL)  OR (messageFolderName!='"
                    + FolderType.DRAFT + "'))"
            );

            if (selectedFolderType.hasSubType()) {
                where.append("AND messageSubType=?");
            }

            where.append(" AND trash=?");

            if (searchPhrase != null) {
                where.append(" AND (");
                where.append("subject LIKE ? OR _from LIKE ? OR _to LIKE ? OR messageContent LIKE ?");
                where.append(")");
            }
        } else {
            where.append("trash=?");
        }
		return where.toString();
	}

    /**
     * For a folder with a subtype and a search phrase "abc", this yields six arguments in order:
     * the folder's api name, its subtype, "0", then "%abc%" four times for subject, sender,
     * recipient and content. Trash yields only "1".
     */
    public String[] getWhereArgs(String searchPhrase) {
        ArrayList<String> args = new ArrayList<>();

        if (!isTrash) {
            args.add(selectedFolderType.apiName());

            if (selectedFolderType.hasSubType())
                args.add(selectedFolderType.messageSubType());

            args.add("0");

            if (searchPhrase != null) {
                args.add("%" + searchPhrase + "%");
                args.add("%" + searchPhrase + "%");
                args.add("%" + searchPhrase + "%");
                args.add("%" + searchPhrase + "%");
            }
        } else {
            args.add("1");
        }

        return args.toArray(new String[args.size()]);
    }

	@Override
	public void onRefresh() {
		// Pending statuses are cleared before reloading, so they are fetched again for the
		// refreshed rows.
		clearStatusPendingHelper();
		checkConnection();
		requestMessages(true);
	}

	private void clearStatusPendingHelper() {
		if(pendingStatusHelper != null){
			pendingStatusHelper.clear();
		}
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {
		setMoreResultsViewVisibility(false);
		// Failures for a folder the user has already left, and cancelled requests, change nothing
		// except hiding the footer.
		if (currentlyDowloading != null && currentlyDowloading.equals(selectedFolderType)) {
			if (!(spiceException instanceof RequestCancelledException)) {
				// The no-messages text is set first and is then replaced by the subscriptions
				// prompt when the HTTP cause carries that specific status code.
				setEmptyViewState(STATE_NO_MESSAGES);
				// obsługa braku subskrypcji
                if (spiceException.getCause() instanceof HttpResponseException && ((HttpResponseException)spiceException.getCause()).getStatusCode() == 1234) {
                    setEmptyViewState(STATE_NO_SUBSCRIPTIONS);
                }

				currentlyDowloading = null;
				swipeLayoutListView.setRefreshing(false);
				swipeLayoutEmptyView.setRefreshing(false);
				swipeLayoutEmptyView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
				setMoreResultsViewVisibility(false);
				// An authentication failure shows a toast and closes the host activity. The
				// activity null check covers a fragment that has already been detached.
				if (spiceException.getCause() instanceof AuthenticationException && getActivity() != null) {
					Toast.makeText(getActivity(), R.string.login_again, Toast.LENGTH_LONG).show();
					getActivity().finish();
				}

			}
		}
	}

	@Override
	public void onRequestSuccess(ReceivedMessage.MessagesContainer result) {
		setMoreResultsViewVisibility(false);
		// Only the folder that started the request may update the UI. A late answer from a
		// superseded request is dropped before it gets here.
		if (currentlyDowloading != null && currentlyDowloading.equals(selectedFolderType)) {
            // empty view text shown when the list has no data
            setEmptyViewState(STATE_NO_MESSAGES);
			swipeLayoutListView.setRefreshing(false);
			swipeLayoutEmptyView.setRefreshing(false);
			swipeLayoutEmptyView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			currentlyDowloading = null;

			// If more results exist and the list already reaches the bottom, the next page is
			// requested straight away. Otherwise paging waits for onScroll. visibleItems is last
			// minus first, one less than the visible count. For example, first 10 and last 14 give
			// 4, and with 15 items 10+4 is less than 15, so nothing is requested yet.
			if (result.isMoreResults) {
				int visibleItems = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
				if (isListAlmostScrolledToBottom(listView.getFirstVisiblePosition(), visibleItems, adapter.getCount())) {
					requestMessages(false);
					Log.d(MessageListFragment.class.getSimpleName(), "loadMore");
				}
			} else {
				allowMoreMsgsDownload = false;
			}
		}
	}

    /**
     * Only the subscriptions state gets a click action. The other states clear the listener, so a
     * tap on "no messages" does not open subscriptions.
     */
    private void setEmptyViewState(int state) {
        if (state == STATE_NO_SUBSCRIPTIONS) {
            ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setText(R.string.no_subscriptions);
            ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_sad_envelope, 0, 0);
            swipeLayoutEmptyView.findViewById(R.id.emptyView).setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), SubscriptionsActivity.class);
                intent.putExtra("navigate_to", 345);
                startActivity(intent);
            });
        } else if (state == STATE_NO_MESSAGES){
            if (searchPhrase == null) {
                ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setText(R.string.no_messages);
                ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_sad_envelope, 0, 0);
            } else {
                ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setText(R.string.no_messages_for_search);
                ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_sad_envelope, 0, 0);
            }
            swipeLayoutEmptyView.findViewById(R.id.emptyView).setOnClickListener(null);
        } else if (state == STATE_LOADING) {
            ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setText(R.string.loading_messages);
            ((TextView) swipeLayoutEmptyView.findViewById(R.id.emptyView)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            swipeLayoutEmptyView.findViewById(R.id.emptyView).setOnClickListener(null);
        }
    }

    /**
     * Updates the local row first, and only when readDate is -1, so an existing read time is not
     * overwritten. The server is then told with no listener, so its result is ignored.
     */
    public void markMessageRead(String messageId) {
		ContentValues values = new ContentValues();
		values.put("readDate", System.currentTimeMillis());

		NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, null);
		queryHandler.startUpdate(1233, null, MailboxProvider.URI.UPDATE_MESSAGE, values, "remote_id=? AND readDate=-1", new String[] { messageId });

		contentManager.execute(new PutMessageReadRequest(getActivity(), messageId), null);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Pages only when the list is non-empty, no request is in flight and the server has not
		// reported the end. This keeps an empty list or a running download from firing repeated
		// requests.
		if (isListAlmostScrolledToBottom(firstVisibleItem, visibleItemCount, totalItemCount)) {
			if (currentlyDowloading == null && allowMoreMsgsDownload && totalItemCount > 0)
				requestMessages(false);
		}
	}

	/**
	 * Acts on the subject key. A confirmation shows a dialog whose target is this fragment, so its
	 * answer returns through the AcceptRegisteredCallback methods below. Rejected and expired keys
	 * only show a toast, and any other title is ignored.
	 */
	public void handleRegisteredMessage(String messageId, String content, String title, boolean isParcel) {
		if (title.equals("reg_confirm_message_subject")) {
			DialogFragment dialog = AcceptRegisteredDialog.newInstance(messageId, content, isParcel);
			dialog.setTargetFragment(this, 111);
			dialog.show(getActivity().getSupportFragmentManager(), "");
		} else if (title.equals("reg_rejected_message_subject")) {
			Toast.makeText(getActivity(), R.string.message_rejected_info, Toast.LENGTH_SHORT).show();
		} else if (title.equals("reg_expired_message_subject")) {
			Toast.makeText(getActivity(), R.string.message_expired_info, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRegisteredAccepted(String messageId, boolean isParcel) {
		// An accepted registered message opens as a registered message in the normal details view.
		showMessageDetails(messageId, true, isParcel);
	}

	@Override
	public void onRegisteredRejected(String messageId) {
		// Rewrites the local subject to the rejected key, so a later tap goes to
		// handleRegisteredMessage's rejected branch. Then it requests messages without resetting
		// paging.
		ContentValues values = new ContentValues();
		values.put("subject", "reg_rejected_message_subject");
		values.put("readDate", System.currentTimeMillis());

		NotifyingQueryHandler queryHandler = new NotifyingQueryHandler(getActivity(), MailboxProvider.URI.QUERY_MESSAGES, null);
		queryHandler.startUpdate(1234, null, MailboxProvider.URI.UPDATE_MESSAGE, values, "remote_id=?", new String[] { messageId });

		requestMessages(false);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the pending-status lookups when the fragment is destroyed.
		clearStatusPendingHelper();
	}

	/**
	 * True once the last visible position reaches the total. For example, first 10, 5 visible and
	 * 15 in total give 15 >= 15, which is true.
	 */
	private boolean isListAlmostScrolledToBottom(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		return (firstVisibleItem + visibleItemCount) >= totalItemCount;
	}
}
