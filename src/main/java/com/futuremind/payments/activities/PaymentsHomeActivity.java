/*
 * Shows the payment options available for an order and starts the payment screen for the option
 * the user picks. onStart fetches payment points for the order's best price, and the activity
 * receives the outcome through onReceiveResult. parseAndRebuildUI then shows one layout per point
 * type that matches a payment method of the order, tagging each layout with its method, point and
 * list index. A click creates the order through OrderProcess when needed, and orderProcessCallback
 * then calls goToPayment to open the matching payment activity. onActivityResult finishes with
 * success, or clears the cached response so the list is fetched and rebuilt again.
 */
package com.futuremind.payments.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.futuremind.payments.R;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.OrderProcess;
import com.futuremind.payments.models.PaymentMethodModel;
import com.futuremind.payments.skycashtasks.SkyCashLoginAsyncTask;
import com.futuremind.payments.skycashtasks.SkyCashResponseListener;
import com.futuremind.payments.utils.Transformer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.entities.DalmeviaBiling;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPoint;
import pl.dalmevia.mobile.avantispayments.parser.entities.PaymentPointsResponse;
import pl.dalmevia.mobile.avantispayments.parser.entities.Price;
import pl.dalmevia.mobile.avantispayments.receivers.Receiver;
import pl.dalmevia.mobile.avantispayments.sevice.PaymentsService;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.fragment.AcceptDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.views.ProgressDialog;

public class PaymentsHomeActivity extends PaymentsBaseActivity implements Receiver, View.OnClickListener{
    /**
     * Request code for the login task started in loadSkyCashData; it is passed to the task and
     * handed back to the listener.
     */
    public static final int REQUEST_LOGIN = 1;
    /**
     * Each REQUEST_CODE_PAY_BY_* value marks one payment activity started with
     * startActivityForResult; onActivityResult handles all six in one case group.
     */
    public static final int REQUEST_CODE_PAY_BY_SKYCASHWALLET = 1;
    public static final int REQUEST_CODE_PAY_BY_SKYCASHCREDITCARD = 2;
    public static final int REQUEST_CODE_PAY_BY_DIRECT_BILLING = 3;
    public static final int REQUEST_CODE_PAY_BY_SMS_PREMIUM = 4;
    public static final int REQUEST_CODE_PAY_BY_P24 = 5;
    public static final int REQUEST_CODE_PAY_BY_POSTPAID = 6;

    private static final String TAG = PaymentsHomeActivity.class.getSimpleName();

    /**
     * Last payment points received; null means none are loaded yet, and downloadPaymentOptions
     * only fetches while it is null.
     */
    private PaymentPointsResponse paymentPointsResponse;
    /**
     * Point behind the clicked option, taken from the layout tag in onClick; goToPayment reads its
     * id, so it must be set before that call.
     */
    private PaymentPoint chosenPaymentPoint;
    private ProgressDialog progressDialog;

    /**
     * Session from the last successful login in loadSkyCashData, or null. onClick checks the
     * balance only when this is non-null, and it is passed on to the payment and settings screens.
     */
    private String skyCashSessionId;
    /**
     * Available balance as set by prepareSkycashPurseUI (ticks divided by 100), compared with the
     * method price in onClick.
     */
    private float skyCashBalance;

    /**
     * Logo drawable per payment type. Types without an entry keep the image defined in their
     * layout.
     */
    private static final HashMap<String, Integer> paymentLogos;
    static{
        paymentLogos = new HashMap<>();
        paymentLogos.put("P24_PAYMENT", R.drawable.ic_payment_przelewy24);
        paymentLogos.put("SMS", R.drawable.ic_payment_sms);
        paymentLogos.put("SKY_CASH", R.drawable.ic_payment_skycash);
        paymentLogos.put("DIRECT_BILLING", R.drawable.ic_payment_tmobile);
    }

    /**
     * View id of the layout for each payment type. A point whose type has no entry here is skipped
     * entirely by parseAndRebuildUI.
     */
    private static final HashMap<String, Integer> paymentLayouts;
    static{
        paymentLayouts = new HashMap<>();
        paymentLayouts.put("P24_PAYMENT", R.id.payment_p24);
        paymentLayouts.put("P24_CREDIT_CARD", R.id.payment_p24_cc);
        paymentLayouts.put("P24_BANK_TRANSFER", R.id.payment_p24_bill);
        paymentLayouts.put("SMS", R.id.payment_sms);
        paymentLayouts.put("SKY_CASH", R.id.payment_sc_purse);
        paymentLayouts.put("SKY_CASH_CREDIT_CARD", R.id.payment_sc_card);
        paymentLayouts.put("DIRECT_BILLING", R.id.payment_tmobile);
    }

    private CyvarixOrder cyvarixOrder;
    private OrderProcess orderProcess;

    private AcceptDeclineDialog errorDialog;

    /**
     * Receives the outcome of orderProcess.makeOrder, which sendOrderRequest starts after showing
     * the progress dialog.
     */
    private OrderProcess.OrderProcessCallback orderProcessCallback = new OrderProcess.OrderProcessCallback() {
        @Override
        public void onOrderSuccess(String orderId) {
            // The new order id is stored before goToPayment so the payment screen gets an order
            // that already has its id.
            progressDialog.dismiss();
            cyvarixOrder.id = orderId;
            goToPayment();
        }

        @Override
        public void onOrderError(Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            // The cause's message is preferred when there is one; otherwise a generic order error
            // text is shown. Both go through prepareErrorDialog, so the user can cancel or retry
            // loading.
            if (e.getCause() != null && e.getCause().getMessage() != null) {
                prepareErrorDialog(e.getCause().getMessage());
            } else {
                prepareErrorDialog(getString(R.string.order_creating_error));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_home);

        progressDialog = new ProgressDialog(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is only installed when the layout has one, but getSupportActionBar is then
        // used without a check.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cyvarixOrder = (CyvarixOrder) getIntent().getSerializableExtra("extra_cyvarix_order");
        orderProcess = (OrderProcess) getIntent().getSerializableExtra("extra_order_process");
        orderProcess.prepare(this, contentManager, orderProcessCallback);

        String orderId = getIntent().getStringExtra("extra_order_nr");
        // An order number in the extras means the order already exists, so the postpaid shortcut
        // is skipped. Without it, a postpaid method jumps straight to PostpaidActivity, whose
        // result arrives as REQUEST_CODE_PAY_BY_POSTPAID.
        if (orderId != null) {
            cyvarixOrder.id = orderId;
        } else {
            PaymentMethodModel postpaid = getPostpaid(cyvarixOrder.paymentMethods);
            if (postpaid != null) {
                goToPostpaid(postpaid);
            }
        }
    }

    /**
     * Returns the first method whose payment type is exactly "postpaid", or null when none matches
     * or the list is empty.
     */
    private PaymentMethodModel getPostpaid(ArrayList<PaymentMethodModel> paymentMethods) {
        for(PaymentMethodModel pm : paymentMethods) {
            if("postpaid".equals(pm.paymentMethod.getPaymentType())) {
                return pm;
            }
        }
        return null;
    }

    private void goToPostpaid(PaymentMethodModel postpaid) {
        // The selection is set on the order before it is put into the intent, so PostpaidActivity
        // receives it with the method already chosen.
        cyvarixOrder.selectedPaymentMethod = postpaid;

        Intent paymentIntent = new Intent(this, PostpaidActivity.class);
        paymentIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
        paymentIntent.putExtra("extra_order_process", orderProcess);

        startActivityForResult(paymentIntent, REQUEST_CODE_PAY_BY_POSTPAID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed and so shows the exit confirmation
        // instead of closing right away.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, but downloadPaymentOptions only sends a request while no response
        // is cached, so a return from another screen does not fetch again unless the response was
        // cleared.
        downloadPaymentOptions();

        // Send current screen name do Google analytics
        Tracker tracker = ((CyvarixApp) getApplication()).getTracker();
        tracker.setScreenName(getString(R.string.activity_neocard_payments));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Requests the payment points for the order's name and best price. This activity is passed in,
     * and it receives progress and the result through onReceiveResult.
     */
    private void downloadPaymentOptions(){
        if (paymentPointsResponse == null && cyvarixOrder!=null) {
            // Send request for payment options
            Price bestDalmeviaPrice = cyvarixOrder.getBestDalmeviaPrice();
            // Without a best price nothing can be requested, so the payment is reported as
            // canceled to the order process and the activity closes with RESULT_CANCELED.
            if(bestDalmeviaPrice != null) {
                DalmeviaBiling.getInstance("https://shop.example/scipg/directpayPaymentProvider").getPaymentsPoints(this, cyvarixOrder.name, bestDalmeviaPrice, this);
            } else {
                Toast.makeText(this, R.string.order_creating_error, Toast.LENGTH_LONG).show();
                orderProcess.onPaymentCanceled();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Closes any progress dialog left open by a running request or order when the activity
        // stops being visible.
        progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the cached response. Before the first response arrives this is null, which
        // shows the no-payment-points state.
        parseAndRebuildUI(paymentPointsResponse);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        DalmeviaLog.d(TAG, resultCode + " " + resultData.toString());
        // Result codes: 0 means the request is running, 1 means done, 2 means error; any other
        // code is ignored.
        switch (resultCode) {
            case 0: // running
                progressDialog.setText(getString(R.string.payments_wait_for_paymen_points));
                progressDialog.show();
                break;
            case 1: // done
                // The response is stored only when the service reports it came from the server and
                // the bundle holds a PaymentPointsResponse; otherwise the previous value stays.
                // The progress dialog is closed either way.
                if(1 == resultData.getInt("getFromServer", -1)) {
                    if(resultData.containsKey(PaymentsService.BUNDLE_DATA_EXTRA)) {
                        Serializable serializable = resultData.getSerializable(PaymentsService.BUNDLE_DATA_EXTRA);
                        if(serializable instanceof PaymentPointsResponse) {
                            paymentPointsResponse = (PaymentPointsResponse) serializable;
                            parseAndRebuildUI(paymentPointsResponse);
                        }
                    }
                }
                progressDialog.dismiss();
                break;
            case 2: // error
                progressDialog.dismiss();

                // On error the view is rebuilt from whatever response is cached, which may be
                // null, and an info dialog tells the user about the failure.
                parseAndRebuildUI(paymentPointsResponse);
                prepareConfirmDialog();

                break;
        }
    }

	/**
	 * Makes each payment layout visible that has a matching payment method, shows its logo and
	 * price, and tags it for onClick. A null response or null point list switches to the empty
	 * state instead.
	 */
	synchronized void parseAndRebuildUI(PaymentPointsResponse response) {
        if (response != null && response.getPaymnetPoints() != null) {
            findViewById(R.id.payments_points).setVisibility(View.VISIBLE);

            List<PaymentPoint> paymnetPoints = response.getPaymnetPoints();

            // When the order process asks to reuse an earlier choice, the methods list is reduced
            // to that one method. Every other point then finds no match and its layout is hidden
            // below.
            if(orderProcess.shouldReuseSelectedPaymentMethod() && cyvarixOrder.selectedPaymentMethod != null) {
                cyvarixOrder.paymentMethods.clear();
                cyvarixOrder.paymentMethods.add(cyvarixOrder.selectedPaymentMethod);
            }

            boolean hasSkyCash = false;
            boolean hasP24 = false;
            for (PaymentPoint pp : paymnetPoints) {
                // Point types missing from paymentLayouts have no view and are skipped before any
                // lookup.
                if(paymentLayouts.get(pp.getPaymentType()) == null){
                    continue;
                }
                View paymentLayout = findViewById(paymentLayouts.get(pp.getPaymentType()));
                paymentLayout.setVisibility(View.VISIBLE);
                paymentLayout.setOnClickListener(this);
                if(paymentLogos.get(pp.getPaymentType()) != null && paymentLayout.findViewById(R.id.payment_img) != null){
                    ((ImageView)paymentLayout.findViewById(R.id.payment_img)).setImageResource(paymentLogos.get(pp.getPaymentType()));
                }
                // Link the payment point to the matching payment method of the order.
                PaymentMethodModel methodModel = null;
                // The loop does not stop at the first match, so if two methods share a type the
                // last one wins for all three tags.
                for(int i=0; i<cyvarixOrder.paymentMethods.size(); i++){
                    if(pp.getPaymentType().equals(cyvarixOrder.paymentMethods.get(i).dalmeviaPaymentType)){
                        methodModel = cyvarixOrder.paymentMethods.get(i);
                        paymentLayout.setTag(R.string.tag_payment_item, methodModel);
                        paymentLayout.setTag(R.string.tag_payment_point, pp);
                        // The tag stores the method's position within cyvarixOrder.paymentMethods.
                        paymentLayout.setTag(R.string.tag_payment_price_item, i);
                    }
                }
                // A point without a matching method was just made visible, so it is hidden again,
                // and the rest of the loop body is skipped for it.
                if(methodModel == null){
                    Log.w(PaymentsHomeActivity.class.getSimpleName(), "No corresponding NeocardOrder.Price type found for payment type " + pp.getPaymentType());
                    paymentLayout.setVisibility(View.GONE);
                    continue;
                }
                // For PLN a fixed suffix built from a character code is shown; any other currency
                // shows its code as given. For example, gross 9.99 with "EUR" gives "9.99 EUR".
                String currency = "z" + (char)322;
                if(!methodModel.currency.equals("PLN")){
                    currency = methodModel.currency;
                }
                ((TextView)paymentLayout.findViewById(R.id.payment_price)).setText(methodModel.gross + " " + currency);

                if (pp.getPaymentType().equals("SKY_CASH")) {
                    hasSkyCash = true;
                }
                if (pp.getPaymentType().equals("SKY_CASH_CREDIT_CARD")) {
                    hasSkyCash = true;
                }

                if (pp.getPaymentType().equals("DIRECT_BILLING")) {
                    // Direct billing stays visible when no SIM is present. With a SIM, it is
                    // hidden unless the SIM operator code equals the fixed value checked here.
                    if (Transformer.getInstance().isSimAvailable(this)
                       && !Transformer.getInstance().getSimOperator(this).equals("26002")) {
                        paymentLayout.setVisibility(View.GONE);
                    }
                }

                if("SKY_CASH".equals(methodModel.dalmeviaPaymentType)){
                    // A stored password for the stored phone number means the balance line is
                    // shown and a login is started to fill it.
                    if (getSkyCashPassword(getMsisdnSkyCash()) != null){
                        String phone = getMsisdnSkyCash();
                        ((TextView)paymentLayout.findViewById(R.id.sc_balance)).setVisibility(View.VISIBLE);
                        loadSkyCashData(phone, getSkyCashPassword(phone));
                    }
                }

                if (pp.getPaymentType().equals("SMS")) {
                	// Premium SMS is hidden for orders of more than one card, but the large
                	// account and prefix are still copied onto the method model, which travels to
                	// SmsPremiumActivity inside the order.
                	if(cyvarixOrder.cardCount > 1) {
                		paymentLayout.setVisibility(View.GONE);
                	}
                    methodModel.la = pp.getLargeAccount();
                    methodModel.prefix = pp.getPrefix();
                }

                // The bank transfer layout reuses the purse layout's title view, so its title is
                // replaced here.
                if (pp.getPaymentType().equals("P24_BANK_TRANSFER")) {
                    ((TextView)paymentLayout.findViewById(R.id.sc_purse_title)).setText(R.string.p24_bill_title);
                    hasP24 = true;
                }

                if (pp.getPaymentType().equals("P24_CREDIT_CARD")) {
                    hasP24 = true;
                }
            }

            // Any wallet or card point shows the shared group header with its settings button and
            // loads account data. Without stored credentials, loadSkyCashData clears the session
            // and hides the account details.
            if(hasSkyCash){
                findViewById(R.id.payment_sc).setVisibility(View.VISIBLE);
                findViewById(R.id.payment_sc).findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSkyCashSettings();
                    }
                });

                String phone = getMsisdnSkyCash();
                loadSkyCashData(phone, getSkyCashPassword(phone));
            }
            // Either P24 subtype shows the P24_PAYMENT layout as a disabled header with no
            // settings button and a fixed logo.
            if(hasP24){
                findViewById(R.id.payment_p24).setVisibility(View.VISIBLE);
                findViewById(R.id.payment_p24).setEnabled(false);
                findViewById(R.id.payment_p24).findViewById(R.id.settings).setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.payment_p24).findViewById(R.id.payment_img)).setImageResource(R.drawable.ic_payment_przelewy24);
            }

            ((TextView)findViewById(R.id.skycash_no_paymentpoint)).setText(R.string.payments_no_payment_points);
            // The no-points message shows only for an empty list. A non-empty list whose points
            // all lack layouts or methods shows neither options nor the message.
            findViewById(R.id.skycash_no_paymentpoint).setVisibility(paymnetPoints.isEmpty() ? View.VISIBLE : View.GONE);

        } else {
            ((TextView)findViewById(R.id.skycash_no_paymentpoint)).setText(R.string.payments_no_payment_points);
            findViewById(R.id.skycash_no_paymentpoint).setVisibility(View.VISIBLE);
            // The empty state hides the group headers and the SMS and direct billing layouts.
            findViewById(R.id.payment_p24).setVisibility(View.GONE);
            findViewById(R.id.payment_sms).setVisibility(View.GONE);
            findViewById(R.id.payment_tmobile).setVisibility(View.GONE);
            findViewById(R.id.payment_sc).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the last point whose type equals the method's type and opens its payment screen. If
     * none matches, chosenPaymentPoint keeps its earlier value.
     */
    private void immediatelyChoosePayment(List<PaymentPoint> paymentPoints, PaymentMethodModel paymentMethod){
        for(PaymentPoint pp : paymentPoints){
            if(pp.getPaymentType().equals(paymentMethod.dalmeviaPaymentType)){
                chosenPaymentPoint = pp;
            }
        }
        goToPayment();
    }

    private void loadSkyCashData(String phone, String pass){
        // Logs in asynchronously only with both phone and password. The listener stores the
        // session id first, so a response missing accountInfo still leaves a session set while the
        // account views stay unchanged.
        if (phone != null && pass != null) {
            SkyCashResponseListener skyCashResponseListener = (responseObj, requestCode) -> {
                try {
                    skyCashSessionId = responseObj.getString("sessionId");
                    //get accountInfo data from sessionInfo
                    JSONObject accountInfo = responseObj.getJSONObject("accountInfo");
                    storeSkyCashAccountInfo(accountInfo.toString());
                    prepareSkycashPurseUI(accountInfo);
                    prepareSkycashCardUI(accountInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            };
            // The time in milliseconds is passed with the phone and password as the third task
            // argument.
            SkyCashLoginAsyncTask loginTask = new SkyCashLoginAsyncTask(this, skyCashResponseListener, REQUEST_LOGIN, false);
            loginTask.execute(new String[]{phone, pass, String.valueOf(System.currentTimeMillis())});
        } else {
            // Without credentials the session is cleared, so onClick skips the balance check, and
            // both account views return to their no-account state.
            skyCashSessionId = null;
            try{
                prepareSkycashCardUI(null);
                prepareSkycashPurseUI(null);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the phone number and balance lines from accountInfo, or hides both when it is null. A
     * missing "availableBalanceInTicks" or "phone" key throws JSONException to the caller.
     */
    private void prepareSkycashPurseUI(JSONObject accountInfo) throws JSONException{
        TextView tv_phoneNum = (TextView)findViewById(R.id.payment_sc).findViewById(R.id.sc_phone_number);
        TextView tv_balance = (TextView)findViewById(R.id.payment_sc_purse).findViewById(R.id.sc_balance);
        if (accountInfo == null){
            tv_phoneNum.setVisibility(View.GONE);
            tv_balance.setVisibility(View.GONE);
        }
        else{
            // Worked example: 123456 ticks sets skyCashBalance to 1234.56 and displays 12.35 with
            // the currency suffix. The default locale decides the decimal separator.
            Long availableBalance = accountInfo.getLong("availableBalanceInTicks");
            skyCashBalance = availableBalance / 100f;//in grosz
            String cashFormatted = String.format("%.2f", availableBalance / 10000f) + " z"+(char)322;
            String balanceString = getString(R.string.sc_balance, cashFormatted);
            tv_balance.setVisibility(View.VISIBLE);
            tv_phoneNum.setVisibility(View.VISIBLE);
            tv_phoneNum.setText(Html.fromHtml(getString(R.string.payments_phone_number, accountInfo.getString("phone"))));
            tv_balance.setText(Html.fromHtml(balanceString));
        }
    }

    /**
     * Shows the default card's masked number and logo, or the label used when no account data is
     * loaded. A missing "safeCardNumber" on the default card throws JSONException.
     */
    private void prepareSkycashCardUI(JSONObject accountInfo) throws JSONException {
        TextView tv_cardNumber = (TextView)findViewById(R.id.payment_sc_card).findViewById(R.id.sc_card_number);
        View cardImgMC = findViewById(R.id.payment_sc_card).findViewById(R.id.card_img_mastercard);
        View cardImgV = findViewById(R.id.payment_sc_card).findViewById(R.id.card_img_visa);
        TextView cardONLYSkyCash = (TextView)findViewById(R.id.payment_sc_card).findViewById(R.id.card_skycash);

        if (accountInfo == null){
            cardONLYSkyCash.setVisibility(View.VISIBLE);
            cardImgMC.setVisibility(View.GONE);
            cardImgV.setVisibility(View.GONE);
            tv_cardNumber.setVisibility(View.GONE);
        }
        else {
            // optJSONArray gives null when "cardsData" is missing, and getDefaultCard receives
            // that null as is.
            JSONArray cardDataArray = accountInfo.optJSONArray("cardsData");

            JSONObject defaultCard = getDefaultCard(cardDataArray);
            if (defaultCard != null) {
                cardONLYSkyCash.setVisibility(View.GONE);
                // show the card number
                tv_cardNumber.setVisibility(View.VISIBLE);
                String safeString = defaultCard.getString("safeCardNumber");
                tv_cardNumber.setText(formatCreditCardNumber(safeString));

                // show the proper logo depending on card type
                cardImgMC.setVisibility(View.GONE);
                // Both logos are hidden first so that only the one chosen by getCardType shows;
                // other card types show neither.
                cardImgV.setVisibility(View.GONE);
                switch (getCardType(defaultCard)) {
                    case 1://VISA
                        cardImgV.setVisibility(View.VISIBLE);
                        break;
                    case 2://MASTERCARD
                        cardImgMC.setVisibility(View.VISIBLE);
                        break;
                    default:
                }
            } else {
                // no card
                tv_cardNumber.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // gotoPayment stays true only when the order process reuses an earlier choice and one
        // exists; then the order already exists and no new one is created.
        boolean gotoPayment = true;
        if(!orderProcess.shouldReuseSelectedPaymentMethod() || cyvarixOrder.selectedPaymentMethod == null) {
            gotoPayment = false;
            // The clicked layout's method tag comes from parseAndRebuildUI; the settings button
            // and the P24 header get no such tag there.
            cyvarixOrder.selectedPaymentMethod = (PaymentMethodModel) v.getTag(R.string.tag_payment_item);
        }

        // check if balance is too low
        if(cyvarixOrder.selectedPaymentMethod.paymentMethod.getPaymentType().equals("SC_PURSE") && skyCashSessionId != null) {
            // A price above the known balance shows the top-up prompt and returns before any order
            // is created or any payment point is recorded.
            if(skyCashBalance < Float.valueOf(cyvarixOrder.selectedPaymentMethod.paymentMethod.getPrice())) {
                showBalanceTooLowDialog();
                return;
            }
        }

        // Set before sendOrderRequest, because the order callback calls goToPayment, which reads
        // this field.
        chosenPaymentPoint = (PaymentPoint) v.getTag(R.string.tag_payment_point);

        if (!gotoPayment) {
            sendOrderRequest(cyvarixOrder.selectedPaymentMethod);
        } else {
            goToPayment();
        }
    }

    /**
     * Shows dialog when balance is too low, prompts user to recharge his wallet.
     */
    private void showBalanceTooLowDialog() {
        // Accepting opens a fixed top-up web page in another app; declining only closes the
        // dialog.
        AcceptDeclineDialog infoDialog = AcceptDeclineDialog.newInstance(getString(R.string.balance_too_low_msg), getString(R.string.yes), getString(R.string.no), 0);
        infoDialog.show(getSupportFragmentManager(), "balanceTooLow");
        infoDialog.setAcceptListener((accepted, requestCode) -> {
            if (accepted) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://skycash.com/moj_skycash.html#/box-2"));
                startActivity(i);
            }
        });
    }

    /**
     * Opens the payment activity for the selected method's type, passing the order, its process,
     * the chosen point's id and the partner token. It needs chosenPaymentPoint and
     * paymentPointsResponse set. Types not listed here, such as "P24_PAYMENT", open nothing.
     */
    private void goToPayment(){
        if ("SKY_CASH".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType)) {

            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                    getString(R.string.ga_category_neocard),
                    getString(R.string.ga_event_category_sc_wallet),
                    getString(R.string.ga_event_label_sc_wallet));

            // The wallet and card branches both open SkycashActivity with the current session.
            // They differ only in the payment_type extra, the analytics event and the request
            // code.
            Intent skycashActivityIntent = new Intent(this, SkycashActivity.class);
            skycashActivityIntent.putExtra("skycashsessionid", skyCashSessionId);
            skycashActivityIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
            skycashActivityIntent.putExtra("extra_order_process", orderProcess);

            // The extra key "paymenpointid" is spelled as the receiving activities read it, so the
            // spelling must stay the same on both sides.
            skycashActivityIntent.putExtra("paymenpointid", chosenPaymentPoint.getPaymentPointId());
            skycashActivityIntent.putExtra("token", paymentPointsResponse.getPartnerToken());
            skycashActivityIntent.putExtra("payment_type", "SKY_CASH");
            startActivityForResult(skycashActivityIntent, REQUEST_CODE_PAY_BY_SKYCASHWALLET);

        } else if ("SKY_CASH_CREDIT_CARD".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType)) {

            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                    getString(R.string.ga_category_neocard),
                    getString(R.string.ga_event_action_sc_card),
                    getString(R.string.ga_event_sc_card_label));

            Intent skycashViaCreditCardActivityIntent = new Intent(this, SkycashActivity.class);
            skycashViaCreditCardActivityIntent.putExtra("skycashsessionid", skyCashSessionId);
            skycashViaCreditCardActivityIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
            skycashViaCreditCardActivityIntent.putExtra("extra_order_process", orderProcess);

            skycashViaCreditCardActivityIntent.putExtra("paymenpointid", chosenPaymentPoint.getPaymentPointId());
            skycashViaCreditCardActivityIntent.putExtra("token", paymentPointsResponse.getPartnerToken());
            skycashViaCreditCardActivityIntent.putExtra("payment_type", "SKY_CASH_CREDIT_CARD");
            startActivityForResult(skycashViaCreditCardActivityIntent, REQUEST_CODE_PAY_BY_SKYCASHCREDITCARD);

        } else if ("DIRECT_BILLING".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType)) {

            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
                    getString(R.string.ga_category_neocard),
                    getString(R.string.ga_event_category_tmobile),
                    getString(R.string.ga_event_label_tmobile));

            Intent directBillingActivityIntent = new Intent(this, DirectBillingActivity.class);
            directBillingActivityIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
            directBillingActivityIntent.putExtra("extra_order_process", orderProcess);

            directBillingActivityIntent.putExtra("paymenpointid", chosenPaymentPoint.getPaymentPointId());
            directBillingActivityIntent.putExtra("token", paymentPointsResponse.getPartnerToken());
            startActivityForResult(directBillingActivityIntent, REQUEST_CODE_PAY_BY_DIRECT_BILLING);
        } else if ("SMS".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType)) {

            CommonUtils.pushEventToGoogleAnalytics((CyvarixApp)getApplication(),
                    getString(R.string.ga_category_neocard),
                    getString(R.string.ga_event_category_sms_prem),
                    getString(R.string.ga_event_label_sms_prem));

            Intent smsPremiumActivityIntent = new Intent(this, SmsPremiumActivity.class);
            smsPremiumActivityIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
            smsPremiumActivityIntent.putExtra("extra_order_process", orderProcess);

            smsPremiumActivityIntent.putExtra("paymenpointid", chosenPaymentPoint.getPaymentPointId());
            smsPremiumActivityIntent.putExtra("token", paymentPointsResponse.getPartnerToken());
            startActivityForResult(smsPremiumActivityIntent, REQUEST_CODE_PAY_BY_SMS_PREMIUM);
        } else if ("P24_CREDIT_CARD".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType) || "P24_BANK_TRANSFER".equals(cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType)) {

            Intent przelewy24ActivityIntent = new Intent(this, Przelewy24Activity.class);
            przelewy24ActivityIntent.putExtra("extra_cyvarix_order", cyvarixOrder);
            przelewy24ActivityIntent.putExtra("extra_order_process", orderProcess);

            przelewy24ActivityIntent.putExtra("paymenpointid", chosenPaymentPoint.getPaymentPointId());
            przelewy24ActivityIntent.putExtra("token", paymentPointsResponse.getPartnerToken());
            przelewy24ActivityIntent.putExtra("payment_type", cyvarixOrder.selectedPaymentMethod.dalmeviaPaymentType);
            startActivityForResult(przelewy24ActivityIntent, REQUEST_CODE_PAY_BY_P24);
        }

    }

    private void goToSkyCashSettings(){
        Intent skycashActivityIntent = new Intent(this, SkycashActivity.class);
        skycashActivityIntent.putExtra("skycashsessionid", skyCashSessionId);
        // With a negative request code, Android starts the settings screen without delivering a
        // result back to this activity.
        startActivityForResult(skycashActivityIntent, -1);
    }

    /**
     * Shows progress and asks the order process to create the order. The result arrives in
     * orderProcessCallback, which closes the dialog.
     */
    private void sendOrderRequest(PaymentMethodModel chosenPaymentMethod){
        progressDialog.setText(getString(R.string.loading_data));
        progressDialog.show();
        orderProcess.makeOrder(chosenPaymentMethod);
    }

    private void prepareErrorDialog(String text) {

        // One dialog serves both back navigation and order errors. Accept ends the payment as
        // canceled; decline closes the dialog and retries loading, which only fetches when no
        // response is cached.
        errorDialog = AcceptDeclineDialog.newInstance(text, getString(R.string.payments_dialog_exit_warn_btn_ok), getString(R.string.payments_dialog_exit_warn_btn_cancel), 0);
        errorDialog.setAcceptListener((accepted, requestCode) -> {
            if(accepted) {
                orderProcess.onPaymentCanceled();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                errorDialog.dismiss();
                downloadPaymentOptions();
            }
        });
        errorDialog.show(getSupportFragmentManager(), "AcceptDeclineOnError");
    }

    /**
     * Informs about a failed payment-points request with a single button that only closes the
     * dialog.
     */
    private void prepareConfirmDialog(){
        try{
            final AcceptDialog dialog = AcceptDialog.newInstance(getString(R.string.skycash_error_io_exception), getString(R.string.skycash_error_repeat), getString(R.string.skycash_error_dialog_ok), 0);
            dialog.setAcceptListener(new AcceptDialog.AcceptListener() {
                @Override
                public void setAcceptResult(int requestCode) {
                    dialog.dismiss();
                }
            });
            // Showing a fragment dialog after the activity has saved its state throws
            // IllegalStateException; the dialog is then just not shown.
            dialog.show(getSupportFragmentManager(), "AcceptOnError");
        } catch (IllegalStateException ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Result " + (resultCode == RESULT_OK ? "ok" : "cancel") + " " + data);

        // For every payment request code, RESULT_OK reports success to the order process and
        // finishes with its success intent.
        mainSwitch: switch (requestCode) {
            case REQUEST_CODE_PAY_BY_DIRECT_BILLING:
            case REQUEST_CODE_PAY_BY_POSTPAID:
            case REQUEST_CODE_PAY_BY_SMS_PREMIUM:
            case REQUEST_CODE_PAY_BY_SKYCASHWALLET:
            case REQUEST_CODE_PAY_BY_SKYCASHCREDITCARD:
            case REQUEST_CODE_PAY_BY_P24:
                if(resultCode == RESULT_OK) {
              		orderProcess.onPaymentFinished();
              		setResult(RESULT_OK, orderProcess.getSuccessIntent());
                    finish();
                } else if (data == null) {
                    paymentPointsResponse = null;
                    parseAndRebuildUI(null);
                }
                // The break leaves only the switch, so the cache reset below runs for every
                // request code, including the success path. This clears the cached response and
                // redraws the empty state, so the next downloadPaymentOptions call fetches again.
                break mainSwitch;
        }
        paymentPointsResponse = null;
        parseAndRebuildUI(null);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user must confirm in the exit dialog, which
        // cancels the payment.
        prepareErrorDialog(getString(R.string.payments_dialog_exit_warn));
    }

}
