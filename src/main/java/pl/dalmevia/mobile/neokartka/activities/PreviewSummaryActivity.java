/*
 * Shows the final summary of one card order from the user's history and moves it on into payment.
 * onCreate finds the history element by the "historyId" extra and loads the cached holidays. It
 * then builds the screen: card previews, recipient count, status, delivery type, a sending date
 * limited to weekdays that are not holidays, and, for users who are not logged in, two consent
 * checkboxes. Pressing pay checks consent, uploads the collage image when the order has no image
 * GUID yet, then sends a pre-order request; a successful response is stored and the order goes to
 * the payments screen. The isSending flag is kept across recreation so onStart can reattach to a
 * request still running, and each change to the order is written back through SharedUserData.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.activities.PaymentsHomeActivity;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.PaymentMethod;
import com.futuremind.payments.models.PaymentMethodModel;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.onesignal.OneSignal;
import com.squareup.timessquare.CalendarPickerView;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.adapters.CardViewsPagerAdapter;
import pl.dalmevia.mobile.neokartka.adapters.RecipientsPagerAdapter;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.fragment.RecipientsListFragment;
import pl.dalmevia.mobile.neokartka.fragment.SenderFragment;
import pl.dalmevia.mobile.neokartka.rest.ApiConst;
import pl.dalmevia.mobile.neokartka.rest.NeocardOrderProcess;
import pl.dalmevia.mobile.neokartka.rest.containers.ImageContainer;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.entities.Recipient;
import pl.dalmevia.mobile.neokartka.rest.listeners.HolidaysRequestListener;
import pl.dalmevia.mobile.neokartka.rest.listeners.IListenerCallback;
import pl.dalmevia.mobile.neokartka.rest.listeners.IPendingListenerCallback;
import pl.dalmevia.mobile.neokartka.rest.listeners.ImagePendingRequestListener;
import pl.dalmevia.mobile.neokartka.rest.listeners.OrderCreateRequestListener;
import pl.dalmevia.mobile.neokartka.rest.requests.HolidaysRequest;
import pl.dalmevia.mobile.neokartka.rest.requests.ImageRequest;
import pl.dalmevia.mobile.neokartka.rest.requests.PreOrderCreateRequest;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.activity.InformationsActivity;
import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.authentication.rest.entities.UserConsent;
import pl.cyvarix.common.authentication.rest.requests.ConsentsRequest;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.fragment.WebViewDialogFragment;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.SharedPreferencesHelper;
import pl.cyvarix.common.views.ProgressDialog;
import pl.renririo.neokartka.R;

/**
 * Serves as the recipients list provider and the presenter for the recipients fragment, and
 * receives accept or decline results from consent dialogs through setAcceptResult.
 */
public class PreviewSummaryActivity extends BaseActivity implements RecipientsListFragment.RecipientsListProvider,
		RecipientsPagerAdapter.RecipientsFragmentPresenter, AcceptDeclineDialog.AcceptListener {

	/**
	 * Spinner positions for the delivery type; configurePreOrderBeforeRequest also uses them to
	 * index R.array.delivery_types_values, so the spinner entries and that array must keep the
	 * same order.
	 */
	private static final int ECONOMY_PACKAGE = 0;
	private static final int PRIORITY_PACKAGE = 1;

	/**
	 * All history elements keyed by id; the whole map is saved on each write, so historyElement
	 * must stay the instance held in this map for its changes to be persisted.
	 */
	private HashMap<String, HistoryElement> historyElements;
	private HistoryElement historyElement;
	private TextView recipientsText;
	private ProgressBar progressBar;
	private TextView orderCreationDateText;
	private TextView orderStatusText;
	private View consumerInfo;
	private Button payButton;
	private Spinner deliveryTypeSpinner;
	private TextView sendingDateText;
	private ProfileHelper profileHelper;
	private CheckBox basicProcessingConsent;
	private CheckBox marketingProcessingConsent;
	private ImageButton calendarIcon;
	private CalendarPickerView sendingDatePickerView;
	private Calendar pickerEndDate;
	private Calendar pickerStartDate;
	private Date selectedDate;
	private ViewPager cardViewsPager;
	private CardViewsPagerAdapter cardViewsPagerAdapter;
	private CirclePageIndicator cardViewsPageIndicator;
	private ImageCreateCallback imageCreateCallback;
	private AcceptDeclineDialog errorDialog;
	private AlertDialog sendingDatePickerDialog;
	private ProgressDialog progressDialog;
	/**
	 * True while an image upload or order request is in flight; it is stored in the saved state so
	 * onStart can reattach to the running request after the activity is recreated.
	 */
	private boolean isSending;
	/**
	 * Set by a tap on a consent link so that the checkbox click from the same tap is undone
	 * instead of changing consent.
	 */
	private boolean isUrlClicked;
	private Toolbar toolbar;

	/**
	 * Holiday dates in the server date format, compared as strings by isHoliday and
	 * showSendingDate; it starts from the cached copy and is replaced when the download succeeds.
	 */
	private List<String> holidays;

	/**
	 * The picker calls this when the user taps a day it will not select, so the user gets a
	 * message instead of a silent no-op.
	 */
	private CalendarPickerView.OnInvalidDateSelectedListener invalidSendingDateSelectedListener = new CalendarPickerView.OnInvalidDateSelectedListener() {
		@Override
		public void onInvalidDateSelected(Date date) {
			Toast.makeText(PreviewSummaryActivity.this, getString(R.string.invalid_sending_date), Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Only the id goes into the intent; onCreate resolves it against the history map loaded from
	 * SharedUserData.
	 */
	public static Intent intentFromHistory(Context context, HistoryElement historyElement) {
		Intent intent = new Intent(context, PreviewSummaryActivity.class);
		intent.putExtra("historyId", historyElement.getId());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the sending flag is restored from the bundle; the order itself is read again from
		// stored history below.
		if (savedInstanceState != null) {
			isSending = savedInstanceState.getBoolean("isSending");
		}

		progressDialog = new ProgressDialog(this);
		setContentView(R.layout.preview_summary_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.preview_summary_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		historyElements = SharedUserData.getInstance(this).getHistoryElements();
		String currentHistoryId = getIntent().getStringExtra("historyId");
		historyElement = historyElements.get(currentHistoryId);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		profileHelper = ProfileHelper.getInstance(this);
		// Holidays must be loaded before initUi, because showSendingDate, called from initUi,
		// reads the holidays list to choose a default date.
		downloadHolidays();
		initUi();
	}

	/**
	 * Shows an OK/Cancel error dialog. OK retries the collage upload only when the card has a
	 * collage and no image GUID has been stored; for any other order it does nothing more. Cancel
	 * dismisses the dialog.
	 */
	private void prepareErrorDialog(String errorMessage) {
		errorDialog = AcceptDeclineDialog.newInstance(errorMessage, getString(R.string.b_ok),
				getString(R.string.cancel), 0);

		errorDialog.setAcceptListener((wasClicked, acceptDecline) -> {
			if (wasClicked) {
				if (historyElement.hasCollage() && historyElement.getOrder().imageGuid == null) {
					// The retry reports to a fresh ImageCreateCallback, whose constructor shows
					// the progress dialog again and whose success path continues to the pre-order
					// request.
					spiceManager.execute(
							new ImageRequest(ApiConst.ACTION.CREATE, Utils.getFullBitmapPath(getApplicationContext(),
									historyElement.getCollage().getFullCollageBitmapName())),
							new ImagePendingRequestListener(PreviewSummaryActivity.this, new ImageCreateCallback()));
				}
			} else {
				errorDialog.dismiss();
			}
		});
		errorDialog.show(getSupportFragmentManager(), "AcceptDeclineOnError");
	}

	/**
	 * Back first closes an open sub-fragment such as the recipients list. If none is open, an
	 * order still in preparation uses the base class's back handling, while an order already
	 * pending, paid or sent just finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		if (closeFragment()) {
			return;
		}

		if (cardInPreparation()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	/**
	 * True when there is no server response yet or its status is none of "pending", "paid" and
	 * "sent"; the local "pre_payment" status set after order creation therefore still counts as in
	 * preparation.
	 */
	private boolean cardInPreparation() {
		Order order = historyElement.getOrderResponse();

		if (order == null) {
			return true;
		}

		return !order.status.equals("pending") && !order.status.equals("paid") && !order.status.equals("sent");
	}

	/**
	 * Pops the top back-stack entry, if there is one, and refreshes the summary fields. The return
	 * value tells onBackPressed whether anything was closed so it can stop there.
	 */
	public boolean closeFragment() {
		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

		if (backStackCount > 0) {
			getSupportFragmentManager().popBackStack();
			viewData();
			return true;
		}
		return false;
	}

	@Override
	protected Intent getIntentToPreviousStep() {
		// The step before this summary in the creation flow is ReverseActivity, opened for the
		// same history element.
		return ReverseActivity.intentFromHistory(this, historyElement);
	}

	private void downloadHolidays() {
		// The cached list is set before the request so the date rules work offline and before the
		// download returns; HolidaysCallback replaces the list later.
		holidays = Arrays.asList(SharedPreferencesHelper.getInstance(this).getHolidays());
		spiceManager.execute(new HolidaysRequest(this), new HolidaysRequestListener(this, new HolidaysCallback()));
	}

	/**
	 * Consents are shown only when no user is logged in; otherwise the two checkbox fields are
	 * never assigned here.
	 */
	private void showConsents() {
		if (!AccountUtils.isLogged(this)) {
			marketingProcessingConsent = findViewById(R.id.marketing_processing_consent);
			basicProcessingConsent = findViewById(R.id.basic_processing_consent);
			showBasicProcessingConsent();
			showMarketingProcessingConsent();

			setRodoConsentTextWithLinks(basicProcessingConsent, pl.cyvarix.common.R.string.consent_personal_data_processing,
					pl.cyvarix.common.R.string.url_rodo, "https://mobile.example/docs/zgoda_gdpr_personal_data.html",
					getString(pl.cyvarix.common.R.string.rodo_consent_toolbar_title));

			setRodoConsentTextWithLinks(marketingProcessingConsent, pl.cyvarix.common.R.string.consent_marketing_data_processing,
					pl.cyvarix.common.R.string.url_merketing, "https://mobile.example/docs/zgoda_gdpr_personal_data_marketing.html",
					getString(pl.cyvarix.common.R.string.marketing_consent_toolbar_title));
		}
	}

	private void setRodoConsentTextWithLinks(CheckBox checkboxToAddText, @StringRes int stringConsentRes, @StringRes int stringLinkRes,
	                                         String urlString, String toolbarTitle) {
		Spannable spanText = Spannable.Factory.getInstance().newSpannable(getResources().getString(stringConsentRes));
		int start = spanText.toString().indexOf(getResources().getString(stringLinkRes));
		int end = start + getResources().getString(stringLinkRes).length();

		setSpannableOnCheckBox(checkboxToAddText, spanText, start, end, urlString, toolbarTitle);
	}

	private void setSpannableOnCheckBox(CheckBox checkBox, Spannable spanText, int start, int end, String
			urlString, String toolbarTitle) {
		// Tapping the span opens InformationsActivity with the given title and URL, which are
		// passed both as extras and as the intent data.
		spanText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PreviewSummaryActivity.this, InformationsActivity.class);
				intent.putExtra("extraTitle", toolbarTitle);
				intent.putExtra("extraUrlLink", urlString);

				intent.setData(Uri.parse(urlString));
				PreviewSummaryActivity.this.startActivity(intent);
				// The tap that opened the link also clicks the checkbox; its listener undoes that toggle.
				isUrlClicked = true;
			}
		}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// LinkMovementMethod routes taps on the span to ClickableSpan.onClick; without it the link
		// text would not react.
		checkBox.setText(spanText, TextView.BufferType.SPANNABLE);
		checkBox.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The initial checked state comes from the stored profile, not from the order's terms list.
	 */
	private void showBasicProcessingConsent() {
		basicProcessingConsent.setVisibility(View.VISIBLE);
		boolean isChecked = ProfileHelper.getInstance(this).isRodoConsentAccepted();
		basicProcessingConsent.setChecked(isChecked);
		basicProcessingConsent.setOnClickListener(view -> {
			// The flag is cleared first so only this one click is reverted; the reverted tap saves
			// nothing and logs nothing, and the next plain tap updates consent normally.
			if (isUrlClicked) {
				isUrlClicked = false;
				basicProcessingConsent.setChecked(!basicProcessingConsent.isChecked());
				return;
			}
			updateBasicProcessingConsentState();
		});
	}

	private void showMarketingProcessingConsent() {
		marketingProcessingConsent.setVisibility(View.VISIBLE);
		boolean isChecked = ProfileHelper.getInstance(this).isMarketingProcessingAccepted();
		marketingProcessingConsent.setChecked(isChecked);
		marketingProcessingConsent.setOnClickListener(view -> {
			if (isUrlClicked) {
				isUrlClicked = false;
				marketingProcessingConsent.setChecked(!marketingProcessingConsent.isChecked());
				return;
			}
			// Unlike basic consent, marketing consent also switches the marketing push
			// notification setting.
			updateMarketingProcessingConsentState();
			saveMarketingPushNotificationSettings();
		});
	}

	/**
	 * Keeps three records of basic consent in step: the profile flag, the order's terms list,
	 * which is part of the order sent by sendPreOrderRequest, and a consent log on the server. The
	 * history element and the profile are both saved immediately, so the choice survives leaving
	 * the screen.
	 */
	private void updateBasicProcessingConsentState() {
		profileHelper.setRodoConsentAccepted(basicProcessingConsent.isChecked());
		if (basicProcessingConsent.isChecked()) {
			historyElement.getOrder().terms.add(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT);
		} else {
			historyElement.getOrder().terms.remove(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT);
		}
		saveHistoryElement();
		profileHelper.saveProfile();
		logConsentChangeInApi(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT, basicProcessingConsent.isChecked()));
	}

	/**
	 * Same as the basic consent update, applied to the marketing agreement: profile flag, the
	 * order's terms list, saved history and profile, and a server consent log entry.
	 */
	private void updateMarketingProcessingConsentState() {
		profileHelper.setMarketingProcessingAccepted(marketingProcessingConsent.isChecked());
		if (marketingProcessingConsent.isChecked()) {
			historyElement.getOrder().terms.add(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT);
		} else {
			historyElement.getOrder().terms.remove(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT);
		}
		saveHistoryElement();
		profileHelper.saveProfile();
		logConsentChangeInApi(new UserConsent(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT,
				marketingProcessingConsent.isChecked()));
	}

	/**
	 * Sends a one-element consent list with a null listener, so the result of this request is not
	 * observed here.
	 */
	private void logConsentChangeInApi(UserConsent userConsent) {
		ArrayList<UserConsent> consents = new ArrayList<>();
		consents.add(userConsent);
		getContentManager().execute(new ConsentsRequest(PreviewSummaryActivity.this, consents), null);
	}

	/**
	 * put replaces the entry with the same id, and then the whole map is persisted.
	 */
	private void saveHistoryElement() {
		historyElements.put(historyElement.getId(), historyElement);
		SharedUserData.getInstance(this).saveHistoryElements(historyElements);
	}

	/**
	 * The || short-circuits, so the checkbox is read only when no account is found. A user without
	 * an account must tick basic consent; otherwise the checkbox shows an error, a toast explains
	 * it, and no order is sent.
	 */
	private void validateConsents() {
		if (AccountUtils.getAccount(this) != null || basicProcessingConsent.isChecked()) {
			makeOrder();
		} else {
			if (!basicProcessingConsent.isChecked()) {
				basicProcessingConsent.setError(getString(R.string.error_accept_consent));
			}
			Toast.makeText(this, R.string.rodo_not_checked_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the local setting and mirrors it in the OneSignal tag "env_marketing": the tag is set
	 * to "true" on consent and deleted otherwise.
	 */
	private void saveMarketingPushNotificationSettings() {
		new AppSettingsHelper(this).setAreMarketingNotificationsActive(marketingProcessingConsent.isChecked());
		if (marketingProcessingConsent.isChecked()) {
			OneSignal.sendTag("env_marketing", "true");
		} else {
			OneSignal.deleteTag("env_marketing");
		}
	}

	/**
	 * Wires the views in this order: consents, info and pay handlers, date picker setup, card
	 * pager, then showSendingDate, viewData and hideOrBlockButtonsIfCardBeingProcessed. The
	 * blocking step must come last because showSendingDate enables the calendar icon again.
	 */
	private void initUi() {
		recipientsText = (TextView) findViewById(R.id.recipients_text);
		orderCreationDateText = (TextView) findViewById(R.id.creation_date_text);
		orderStatusText = (TextView) findViewById(R.id.status_text);

		showConsents();

		consumerInfo = findViewById(R.id.consumer_info);
		consumerInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewDialogFragment.newInstance(ApiConst.CONSUMER_INFO_URL_3).show(getSupportFragmentManager(),
						WebViewDialogFragment.class.getSimpleName());
			}
		});

		payButton = (Button) findViewById(R.id.pay_button);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateConsents();
			}
		});

		deliveryTypeSpinner = (Spinner) findViewById(R.id.delivery_type_spinner);

		sendingDateText = (TextView) findViewById(R.id.sending_date_text);
		calendarIcon = (ImageButton) findViewById(R.id.calendar_icon);
		// The calendar stays disabled until showSendingDate has set a default date.
		calendarIcon.setEnabled(false);

		// The picker range runs from tomorrow to the last day of next month, and the end is moved
		// one day past that last day because the picker's upper bound is exclusive. For example,
		// on 10 March the end is set to 10 April, moved to 30 April, then to 1 May, so 30 April is
		// the last day the user can pick.
		pickerStartDate = Calendar.getInstance();
		pickerStartDate.add(Calendar.DAY_OF_YEAR, 1);
		pickerEndDate = Calendar.getInstance();
		pickerEndDate.add(Calendar.MONTH, 1);
		pickerEndDate.set(Calendar.DAY_OF_MONTH, pickerEndDate.getActualMaximum(Calendar.DATE));
		pickerEndDate.add(Calendar.DAY_OF_MONTH, 1);

		calendarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker view and its dialog are built on the first tap and reused after that,
				// so the analytics event below fires only once per screen instance.
				if (sendingDatePickerView == null) {
					sendingDatePickerView = (CalendarPickerView) getLayoutInflater().inflate(R.layout
							.sending_date_picker_dialog, null, false);
					sendingDatePickerView.setOnInvalidDateSelectedListener(invalidSendingDateSelectedListener);
					sendingDatePickerView.setDateSelectableFilter(new
							CalendarPickerView.DateSelectableFilter() {
								@Override
								public boolean isDateSelectable(Date date) {
									// Weekends and holidays cannot be selected, which is the same
									// rule createAndValidateDeliveryDate uses for the default
									// date.
									return !isWeekend(date) && !isHoliday(date);
								}
							});
					sendingDatePickerView.init(pickerStartDate.getTime(), pickerEndDate.getTime())
							.inMode(CalendarPickerView.SelectionMode.SINGLE);
					CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_category_neocard),
							getString(R.string.ga_event_action_date_pick), "");

					sendingDatePickerView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
						@Override
						public void onDateSelected(Date date) {
							// A selection is written straight into the order in server format,
							// before OK is pressed; OK only updates the visible label.
							selectedDate = date;
							historyElement.getOrder().mSendingDate = Transformer.convertOrderSendingDateToServerFormat(selectedDate);
						}

						@Override
						public void onDateUnselected(Date date) {
							// Unselecting clears only selectedDate, and the order keeps the date
							// written last.
							selectedDate = null;
						}
					});
				}
				if (sendingDatePickerDialog == null) {
					createSendingDatePickerDialog();
				}
				sendingDatePickerDialog.show();

				// Selects the stored sending date again when it lies strictly inside the picker
				// range, so reopening the picker shows the current choice; a date outside the
				// range is left unselected.
				if (historyElement.getOrder() != null && historyElement.getOrder().mSendingDate != null) {
					String dateString = historyElement.getOrder().mSendingDate;
					selectedDate = Transformer.convertStringToDate(dateString);
					if (selectedDate != null && selectedDate.getTime() > pickerStartDate.getTime().getTime() &&
							selectedDate.getTime() < pickerEndDate.getTime().getTime()) {
						sendingDatePickerView.selectDate(selectedDate);
					}
				}
			}
		});

		cardViewsPager = (ViewPager) findViewById(R.id.card_views_pager);
		cardViewsPageIndicator = (CirclePageIndicator) findViewById(R.id.card_views_page_indicator);
		// The recipients list opens only when the order has at least one recipient.
		findViewById(R.id.recipients_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Recipient> recipients = historyElement.getOrder().recipients;

				if (recipients.size() > 0) {
					showRecipientsFragment();
				}
			}
		});

		// An offscreen limit of 2 keeps up to two pages on each side of the current card alive;
		// with a single page the indicator is hidden but still keeps its space.
		cardViewsPagerAdapter = new CardViewsPagerAdapter(this, progressBar, historyElement);
		cardViewsPager.setOffscreenPageLimit(2);
		cardViewsPager.setAdapter(cardViewsPagerAdapter);
		cardViewsPageIndicator.setViewPager(cardViewsPager);
		cardViewsPageIndicator.setFillColor(getResources().getColor(R.color.pager_selected_page_indicator));
		cardViewsPageIndicator.setPageColor(getResources().getColor(R.color.pager_page_indicator));
		if (cardViewsPagerAdapter.getCount() == 1) {
			cardViewsPageIndicator.setVisibility(View.INVISIBLE);
		}
		showSendingDate();
		viewData();
		hideOrBlockButtonsIfCardBeingProcessed();
	}

	/**
	 * Uses the device's default calendar and time zone to get the weekday.
	 */
	private boolean isWeekend(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		int weekday = c.get(Calendar.DAY_OF_WEEK);
		if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
			return true;
		}
		return false;
	}

	/**
	 * The date is converted to the server format before the lookup, so a holiday is matched only
	 * when the stored strings use exactly that format.
	 */
	private boolean isHoliday(Date date) {
		String formattedDate = Transformer.convertOrderSendingDateToServerFormat(date);

		if (holidays.contains(formattedDate)) {
			return true;
		}
		return false;
	}

	/**
	 * OK copies selectedDate into the label and leaves the label unchanged when nothing is
	 * selected. The show listener adjusts the picker's size once the dialog is visible.
	 */
	private void createSendingDatePickerDialog() {
		sendingDatePickerDialog = new AlertDialog.Builder(this).
				setTitle(getString(R.string.choose_sending_date)).
				setView(sendingDatePickerView).
				setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedDate != null) {
							sendingDateText.setText(Transformer.formatOrderSendingDate(selectedDate));
						}
						dialog.dismiss();
					}
				}).create();

		sendingDatePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				sendingDatePickerView.fixDialogDimens();
			}
		});
	}

	/**
	 * When the server reports pending, paid or sent, the order can no longer be changed here: the
	 * pay button is hidden and the delivery type and date are locked. No response or a null status
	 * leaves everything enabled.
	 */
	private void hideOrBlockButtonsIfCardBeingProcessed() {
		Order order = historyElement.getOrderResponse();
		if (order != null && order.status != null && (order.status.equals("pending") ||
				order.status.equals("paid") ||
				order.status.equals("sent"))) {
			payButton.setVisibility(View.GONE);
			deliveryTypeSpinner.setEnabled(false);
			calendarIcon.setEnabled(false);
		}
	}

	/**
	 * After recreation, isSending shows which request was running. Without an image GUID the
	 * upload is still in progress, so this reattaches to a pending request under "imageRequest"
	 * and also checks the cache for a result up to 86400000 ms (one day) old. With a GUID, the
	 * order request is reattached instead. Each new callback shows the progress dialog from its
	 * constructor.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (isSending && historyElement.getOrder().imageGuid == null) {
			imageCreateCallback = new ImageCreateCallback();
			spiceManager.addListenerIfPending(ImageContainer.class,
					"imageRequest", new ImagePendingRequestListener(this, imageCreateCallback));
			spiceManager.getFromCache(ImageContainer.class,
					"imageRequest", 86400000L, new ImagePendingRequestListener(this, imageCreateCallback));
		} else if (isSending) {
			spiceManager.addListenerIfPending(Order.class, null, new OrderCreateRequestListener(this, new
					OrderCreateCallback()));
		}

		Tracker tracker = ((NeoKartkaApp) getApplication()).getTracker();
		tracker.setScreenName(getString(R.string.activity_neocard_summary));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStop() {
		// The progress dialog closes when the screen stops; onStart shows it again through a new
		// callback if a request is still running.
		super.onStop();
		progressDialog.dismiss();
	}

	/**
	 * The status line shows the translated server status, or the default unpaid status string when
	 * there is no server response or status yet.
	 */
	private void viewData() {
		if (historyElement.getOrderResponse() != null &&
				historyElement.getOrderResponse().status != null) {
			String status = Transformer.convertStatusStringToText(this, historyElement.getOrderResponse().status);
			orderStatusText.setText(status);
		} else {
			orderStatusText.setText(R.string.stat_to_paid);
		}

		Order order = historyElement.getOrder();
		if (order != null) {
			String recipientsCount = Integer.toString(order.recipients.size());
			recipientsText.setText(recipientsCount);
			setSendingDate(order);
			setDeliveryTypeByRecipientsCountry(order);
			orderCreationDateText.setText(order.createDate);
		}
	}

	/**
	 * A null date leaves the label as it is, and a date that fails to parse clears it.
	 */
	private void setSendingDate(Order order) {
		String sendingDateServerDate = order.mSendingDate;
		if (sendingDateServerDate != null) {
			try {
				String formattedDate = Transformer.convertFromServerFormat(sendingDateServerDate);
				sendingDateText.setText(formattedDate);
			} catch (ParseException e) {
				sendingDateText.setText("");
				e.printStackTrace();
			}
		}
	}

	/**
	 * The delivery type follows the recipients: when all of them are abroad, the priority package
	 * is forced and the spinner is locked. Otherwise the stored type chooses the position and the
	 * user may change it.
	 */
	private void setDeliveryTypeByRecipientsCountry(Order order) {
		List<Recipient> recipients = order.recipients;
		if (recipientsFromAbroad(recipients)) {
			deliveryTypeSpinner.setSelection(PRIORITY_PACKAGE);
			deliveryTypeSpinner.setEnabled(false);
		} else {
			// Example: "ECON" gives 1 here and 1 ^ 1 = 0, which is ECONOMY_PACKAGE; any other
			// value gives 0, and 0 ^ 1 = 1, which is PRIORITY_PACKAGE.
			int position = order.mDeliveryType.equals("ECON") ? PRIORITY_PACKAGE : ECONOMY_PACKAGE;
			// spinner position is the inverse of the "ECON" flag
			deliveryTypeSpinner.setSelection(position ^ 1);
			deliveryTypeSpinner.setEnabled(true);
		}
	}

	/**
	 * Returns true only when every recipient is abroad. An empty list also returns true, so an
	 * order without recipients gets the priority package, locked.
	 */
	private boolean recipientsFromAbroad(List<Recipient> recipients) {
		for (Recipient recipient : recipients) {
			if (!recipient.isFromAbroad()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs once consent has passed. A predefined image supplies its symbol as the GUID, so no
	 * upload is needed, and the history is saved before any network call. Without a GUID, it
	 * attaches to a pending upload under "imageRequest"; ImageCreateCallback.onRequestNotFound
	 * starts a fresh upload when none is running, and a successful upload continues into
	 * sendPreOrderRequest.
	 */
	public void makeOrder() {
		Order order = historyElement.getOrder();
		if (historyElement.getPredefinedImageItem() != null) {
			order.imageGuid = historyElement.getPredefinedImageItem().getSymbol();
		}
		SharedUserData.getInstance(this).saveHistoryElements(historyElements);

		if (order.imageGuid == null) {
			isSending = true;
			spiceManager.addListenerIfPending(ImageContainer.class, "imageRequest", new
					ImagePendingRequestListener(this, new ImageCreateCallback()));
		} else {
			sendPreOrderRequest(order);
		}
	}

	/**
	 * Picks the first weekday after today that is not a holiday. For example, run on a Friday, it
	 * skips Saturday and Sunday and returns Monday, or a later day if Monday is in the holidays
	 * list.
	 */
	private Date createAndValidateDeliveryDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		while (isWeekend(calendar.getTime()) || isHoliday(calendar.getTime())) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTime();
	}

	/**
	 * isSending is set before the request so that a recreated activity reattaches to it in
	 * onStart.
	 */
	private void sendPreOrderRequest(Order order) {
		isSending = true;
		configurePreOrderBeforeRequest(order);
		spiceManager.execute(new PreOrderCreateRequest(PreviewSummaryActivity.this, order), new
				OrderCreateRequestListener(this, new OrderCreateCallback()));
	}

	/**
	 * Fills in the fields the server needs: item type "individual" for collage cards and "gallery"
	 * otherwise, app information, the delivery type code at the spinner's position, and card
	 * format, orientation and type from CollagesHelper. The sending date is overwritten only when
	 * the user picked one in this session; otherwise the date already stored on the order is kept.
	 */
	private void configurePreOrderBeforeRequest(Order order) {
		order.mItemType = historyElement.hasCollage() ? "individual" : "gallery";
		order.mAppVersion = PreferenceManager.getDefaultSharedPreferences(this).
				getString("install_referrer", "null");
		order.mApp = "Cyvarix " + Utils.getAppVersion(getApplicationContext());
		order.mDeliveryType = getResources().getStringArray(R.array.delivery_types_values)
				[deliveryTypeSpinner.getSelectedItemPosition()];

		// Position 1 is PRIORITY_PACKAGE, so this analytics event counts priority orders.
		if (deliveryTypeSpinner.getSelectedItemPosition() == 1) {
			CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_category_neocard),
					getString(R.string.ga_event_action_prio_package), "");
		}

		Format format = CollagesHelper.getFormat(historyElement.getFormatId(), this);
		order.mCardFormat = format.standardSize;
		order.mCardOrientation = CollagesHelper.getFormatOrientation(format);
		order.mCardType = format.type;
		if (selectedDate != null) {
			order.mSendingDate = Transformer.convertOrderSendingDateToServerFormat(selectedDate);
		}
	}

	@Override
	public void showRecipientsFragment() {
		showSubFragment(RecipientsListFragment.newInstance(false));
	}

	@Override
	public ArrayList<Recipient> getRecipients() {
		return historyElement.getOrder().recipients;
	}

	/**
	 * The fragment is added on top of the summary instead of replacing it and is put on the back
	 * stack, so closeFragment and the back button can pop it.
	 */
	public void showSubFragment(Fragment newFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim
				.fade_in_scaling, R.anim.fade_out_scaling);
		transaction.add(R.id.contentRoot, newFragment);
		transaction.addToBackStack(SenderFragment.class.getSimpleName());
		transaction.commit();
	}

	/**
	 * Results from AcceptDeclineDialog, identified by item id: the basic consent checkbox id or
	 * the marketing consent checkbox id. Any other id is ignored.
	 */
	@Override
	public void setAcceptResult(boolean acceptState, int itemId) {
		if (itemId == R.id.basic_processing_consent) {
			basicProcessingConsent.setChecked(acceptState);
			updateBasicProcessingConsentState();
		} else if (itemId == R.id.personal_marketing_consent_checkbox) {
			marketingProcessingConsent.setChecked(acceptState);
			updateMarketingProcessingConsentState();
		}
	}

	private void showSendingDate() {
		// A default date is filled in only when none is stored, or when the stored one has turned
		// out to be a holiday, so a date chosen earlier is otherwise kept.
		if (historyElement.getOrder().mSendingDate == null || historyElement.getOrder().mSendingDate.isEmpty()
				|| holidays.contains(historyElement.getOrder().mSendingDate)) {
			Date deliveryDateObject = createAndValidateDeliveryDate();
			historyElement.getOrder().mSendingDate = Transformer.convertOrderSendingDateToServerFormat(deliveryDateObject);
			sendingDateText.setText(Transformer.formatOrderSendingDate(deliveryDateObject));
		}
		// The calendar icon is enabled on every call, including the call made after the holidays
		// download.
		calendarIcon.setEnabled(true);
	}

	/**
	 * Goes on only when the response lists at least one payment method; otherwise the user stays
	 * on the summary. The activity finishes after starting payments, so back from the payments
	 * screen does not return here.
	 */
	private void goToPayment() {
		Order order = historyElement.getOrderResponse();
		if (order.paymentMethods != null && order.paymentMethods.size() > 0) {
			CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(), getString(R.string.ga_category_neocard),
					getString(R.string.ga_event_action_go_to_payment), "");

			Intent intent = new Intent(this, PaymentsHomeActivity.class);
			intent.putExtra("extra_cyvarix_order", createCyvarixOrder());
			intent.putExtra("extra_order_process", createCyvarixProcess());
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The process object carries the whole history map together with the current element.
	 */
	private NeocardOrderProcess createCyvarixProcess() {
		return new NeocardOrderProcess(historyElements, historyElement);
	}

	/**
	 * Converts the server response into the payments model: the order number becomes the id, each
	 * backend payment method is wrapped in a PaymentMethodModel, and the buyer's P24 customer info
	 * comes from the local order.
	 */
	private CyvarixOrder createCyvarixOrder() {
		CyvarixOrder order = new CyvarixOrder();
		order.name = "kartka1";
		order.id = historyElement.getOrderResponse().orderNo;
		for (PaymentMethod backendModel : historyElement.getOrderResponse().paymentMethods) {
			order.paymentMethods.add(new PaymentMethodModel(backendModel));
		}
		order.p24CustomerInfo = historyElement.getOrder().buyer.createP24CustomerInfo();
		return order;
	}

	/**
	 * Builds a non-cancelable dialog with a custom progress layout and the given text.
	 */
	private Dialog getDialogProgress(String progressText) {
		Dialog dialog = new Dialog(this, R.style.DialogTheme);
		dialog.setContentView(R.layout.custom_progres_bar_image);
		TextView customText = (TextView) dialog.findViewById(R.id.custom_progres_bar_text);
		customText.setText(progressText);
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag and the history are saved together so that onCreate and onStart can pick up an
		// interrupted request.
		outState.putBoolean("isSending", isSending);
		SharedUserData.getInstance(this).saveHistoryElements(historyElements);
	}

	@Override
	protected boolean showMenu() {
		return false;
	}

	/**
	 * Handles collage upload results. Constructing it shows the progress dialog, so each new
	 * instance created in onStart, makeOrder, the error retry or onRequestNotFound puts the dialog
	 * on screen.
	 */
	private class ImageCreateCallback implements IPendingListenerCallback<ImageContainer> {
		public ImageCreateCallback() {
			progressDialog.setText(getString(R.string.image_sending));
			progressDialog.show();
		}

		@Override
		public void onRequestSuccess(ImageContainer imageContainer) {
			isSending = false;

			// A null container clears isSending and returns without going on to the order request.
			if (imageContainer == null) {
				return;
			}

			// The GUID is stored and saved before the pre-order request, so a later retry skips
			// the upload.
			historyElement.getOrder().imageGuid = imageContainer.getGuid();
			SharedUserData.getInstance(PreviewSummaryActivity.this).saveHistoryElements(historyElements);
			sendPreOrderRequest(historyElement.getOrder());
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			isSending = false;
			// Removing the cached image result keeps onStart's getFromCache from finding a failed
			// upload; the error dialog then offers a retry.
			spiceManager.removeDataFromCache(ImageContainer.class);
			progressDialog.dismiss();
			prepareErrorDialog(getString(R.string.image_sending_error));
		}

		@Override
		public void onRequestNotFound() {
			progressDialog.dismiss();
			// No upload is pending, so one starts under the cache key "imageRequest" with a 60000
			// ms expiry, where a recreated activity can find it through addListenerIfPending or
			// the cache. This path reads getCollage, so the card must have a collage.
			spiceManager.execute(new ImageRequest(ApiConst.ACTION.CREATE,
							Utils.getFullBitmapPath(getApplicationContext(),
									historyElement.getCollage().getFullCollageBitmapName())), "imageRequest",
					60000L, new ImagePendingRequestListener(PreviewSummaryActivity.this, new ImageCreateCallback()));
		}
	}

	/**
	 * Handles the pre-order response; its constructor shows the "creating order" progress dialog.
	 */
	private class OrderCreateCallback implements IPendingListenerCallback<Order> {
		public OrderCreateCallback() {
			progressDialog.setText(getString(R.string.order_creating));
			progressDialog.show();
		}

		@Override
		public void onRequestSuccess(Order response) {
			isSending = false;
			progressDialog.dismiss();
			// A responseCode of "0" is success. The image GUID is copied from the local order onto
			// the response, and the status is set locally to "pre_payment", which
			// cardInPreparation still counts as in preparation. The history is saved before moving
			// on to payment.
			if (response.responseCode.equals("0")) {
				response.imageGuid = historyElement.getOrder().imageGuid;
				historyElement.setOrderResponse(response);
				historyElement.getOrderResponse().status = "pre_payment";
				SharedUserData.getInstance(PreviewSummaryActivity.this).saveHistoryElements(historyElements);
				goToPayment();
			} else {
				prepareErrorDialog(getString(R.string.order_creating_error));
			}
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			isSending = false;
			progressDialog.dismiss();

			// Shows the underlying cause's message when there is one, otherwise the generic order
			// error text.
			if (spiceException.getCause() != null && spiceException.getCause().getMessage() != null) {
				prepareErrorDialog(spiceException.getCause().getMessage());
			} else {
				prepareErrorDialog(getString(R.string.order_creating_error));
			}
		}

		@Override
		public void onRequestNotFound() {
			// No order request is pending after recreation, so makeOrder runs the flow again,
			// starting from the image step.
			progressDialog.dismiss();
			makeOrder();
		}
	}

	/**
	 * On success the response array is not read; the list is loaded again from shared preferences.
	 * The default date is then recomputed with the new holidays, and the blocking rules are
	 * applied again because showSendingDate enables the calendar icon. On failure the cached list
	 * loaded in downloadHolidays stays in use.
	 */
	private class HolidaysCallback implements IListenerCallback<String[]> {
		@Override
		public void onRequestSuccess(String[] response) {
			holidays = Arrays.asList(SharedPreferencesHelper.getInstance(PreviewSummaryActivity.this).getHolidays());
			showSendingDate();
			hideOrBlockButtonsIfCardBeingProcessed();
		}

		@Override
		public void onRequestFailure(SpiceException spiceException) {
		}
	}
}
