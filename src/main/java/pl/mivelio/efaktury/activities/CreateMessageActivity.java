/*
 * Hosts the letter wizard in one fragment container. onCreate adds step 1 under a fixed tag,
 * outside the back stack. goToStep replaces the current step and records it on the back stack, so
 * back walks the steps in reverse. After the cart, goToPayment starts the payments activity for a
 * result; an OK result clears the back stack and shows the success page. selectedCardType and
 * finish reach step 1 through its tag, so step 1 must keep that tag.
 */
package pl.mivelio.efaktury.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.futuremind.payments.activities.PaymentsHomeActivity;
import com.futuremind.payments.models.CyvarixOrder;
import com.futuremind.payments.models.PaymentMethod;
import com.futuremind.payments.models.PaymentMethodModel;

import java.util.ArrayList;

import pl.cyrelor.addressbook.rest.entities.Address;
import pl.cyvarix.common.activity.CommonBaseActivity;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.utils.ToolbarDistributor;
import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.fragment.CreateMessage1ContentFragment;
import pl.mivelio.efaktury.fragment.CreateMessage5SuccessFragment;
import pl.mivelio.efaktury.rest.entities.MessageAddress;
import pl.mivelio.efaktury.rest.models.MailboxOrderProcess;
import pl.mivelio.efaktury.rest.requests.PostAddMessageToShopCart;
import pl.mivelio.efaktury.utils.RequestUtils;

/**
 * Writing a letter in steps: content (step 1, also reached with a shared file or text through
 * SEND/VIEW), settings, summary, then payment in the payments module and the success page.
 * Started with extra_message_id (a local draft) or with the reply/forward extras.
 */
public class CreateMessageActivity extends CommonBaseActivity implements ToolbarDistributor {

    /**
     * Matched in onActivityResult; any other result code leaves the current step on screen.
     */
    private static final int REQUEST_PAYMENT = 7001;
    /**
     * Same string as the fragment's simple class name, the tag goToStep would also give it.
     */
    private static final String STEP1_TAG = "CreateMessage1ContentFragment";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_message);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the fragments
        // itself, and adding step 1 again would stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A draft id wins; otherwise the reply or forward extras are read, and any missing one
            // comes through as null.
            Fragment step1 = intent.hasExtra("extra_message_id")
                    ? CreateMessage1ContentFragment.newInstance(intent.getStringExtra("extra_message_id"))
                    : CreateMessage1ContentFragment.newInstance((MessageAddress) intent.getSerializableExtra("extra_recipient"),
                    intent.getStringExtra("extra_subject"), intent.getStringExtra("extra_content"),
                    intent.getStringArrayListExtra("extra_attachment_filepath"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, step1, STEP1_TAG)
                    .commit();
        }
    }

    /** The next step replaces the current one; back returns to it. */
    public void goToStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /** The recipient chosen from the address book: into step 1, and the contact form closes. */
    public void selectedCardType(Address address, String type) {
        MessageAddress messageAddress = MessageAddress.createFromContact(address);
        // Precondition: step 1 is still present under STEP1_TAG.
        CreateMessage1ContentFragment step1 = (CreateMessage1ContentFragment) getSupportFragmentManager().findFragmentByTag(STEP1_TAG);
        step1.setSelectedRecipient(messageAddress, type);
        // Pops only the latest back stack entry; like every popBackStack call, it runs
        // asynchronously.
        getSupportFragmentManager().popBackStack();
    }

    /** The message is in the shop cart: pay for it in the payments module. */
    public void goToPayment(PostAddMessageToShopCart.PreorderResponse preorder, String localId) {
        CyvarixOrder order = new CyvarixOrder();
        order.name = "list1";
        // Either level may be null; the order then goes out with no payment methods added here.
        if (preorder.paymentMethodsResponse != null && preorder.paymentMethodsResponse.paymentMethods != null) {
            for (PaymentMethod method : preorder.paymentMethodsResponse.paymentMethods) {
                order.paymentMethods.add(new PaymentMethodModel(method));
            }
        }
        order.p24CustomerInfo = RequestUtils.createP24CustomerInfo(ProfileHelper.getInstance(this));
        Intent intent = new Intent(this, PaymentsHomeActivity.class);
        intent.putExtra("extra_cyvarix_order", order);
        intent.putExtra("extra_order_process", new MailboxOrderProcess(localId, preorder.cookieGuid));
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAYMENT && resultCode == RESULT_OK) {
            // Pops every back stack entry, so back from the success page cannot reach the summary
            // or settings. The replace that follows swaps step 1 out without a back stack entry,
            // which leaves back to close the activity.
            getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Expects the OK result to carry an intent holding EXTRA_MSG_ID.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, CreateMessage5SuccessFragment.newInstance(data.getStringExtra(MailboxOrderProcess.EXTRA_MSG_ID)))
                    .commit();
        }
    }

    @Override
    public void finish() {
        // Whatever path calls finish(), step 1 gets cleanFragment first, if it is still present.
        CreateMessage1ContentFragment step1 = (CreateMessage1ContentFragment) getSupportFragmentManager().findFragmentByTag(STEP1_TAG);
        if (step1 != null) {
            step1.cleanFragment();
        }
        super.finish();
    }

    @Override
    public Toolbar getToolbar() {
        // Null until onCreate has set it.
        return toolbar;
    }
}
