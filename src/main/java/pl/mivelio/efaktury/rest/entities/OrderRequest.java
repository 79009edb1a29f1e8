/*
 * Builds the JSON body for placing an order: an invoice flag, the price, a buyer block and the set
 * of accepted terms. Callers fill terms with initTermsFromProfile and the buyer with
 * Buyer.createFromProfileHelper; both read the stored profile through ProfileHelper. Several Java
 * field names differ from their JSON keys, so the @SerializedName values decide what the server
 * receives.
 */
package pl.mivelio.efaktury.rest.entities;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import pl.cyvarix.common.authentication.ProfileConstants;
import pl.cyvarix.common.authentication.ProfileHelper;
import pl.mivelio.efaktury.utils.RequestUtils;

/**
 * DTOs for placing an order - request
 *
 */
public class OrderRequest implements Serializable {
    /**
     * Used when the profile's customer type is an empty string.
     */
    private static final String INDIVIDUAL_CUSTOMER_TYPE = "individual";

    /**
     * Base terms sent with every order that calls initTermsFromProfile; that method copies them
     * and may add GDPR consents.
     */
    public static final HashSet<String> TERMS = new HashSet<String>(Arrays.asList(
            ProfileConstants.Agreement.GENERAL_TERMS_ACCEPTANCE_DATE,ProfileConstants.Agreement.TERMS_AND_CONDITIONS_ECARD
    ));

    /**
     * Starts false and is sent that way unless a caller sets it.
     */
    @SerializedName("invoice")
    public boolean invoice = false;

    @SerializedName("orderPrice")
    public String orderPrice;

    @SerializedName("buyerDetail")
    public Buyer buyer;

    /**
     * Null until initTermsFromProfile runs; because it is a set, a key added twice appears once.
     */
    @SerializedName("termsAcceptance")
    public HashSet<String> terms;

    /**
     * The result holds the base terms, plus the personal-data consent and the marketing consent,
     * each added only when the profile reports it as accepted.
     */
    public void initTermsFromProfile(Context context) {
        // fresh copy so consents added here never leak into the shared TERMS set
        this.terms = new HashSet<String>(TERMS);
        if (ProfileHelper.getInstance(context).isRodoConsentAccepted()) {
            terms.add(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_CONSENT);
        }
        if (ProfileHelper.getInstance(context).isMarketingProcessingAccepted()) {
            terms.add(ProfileConstants.Agreement.GDPR_PERSONAL_DATA_MARKETING_CONSENT);
        }
    }

    public static class Buyer implements Serializable {

        @SerializedName("customerType")
        public String customerType;

        @SerializedName("firstName")
        public String firstName;

        @SerializedName("lastName")
        public String lastName;

        @SerializedName("email")
        public String email;

        /**
         * The JSON key tin is held in nip; likewise houseNo maps to bldNo, streetNo to aptNo and
         * postCode to code, so rename these fields with care.
         */
        @SerializedName("tin")
        public String nip;

        @SerializedName("street")
        public String street;

        @SerializedName("houseNo")
        public String bldNo;

        @SerializedName("streetNo")
        public String aptNo;

        @SerializedName("city")
        public String city;

        @SerializedName("postCode")
        public String code;

        @SerializedName("country")
        public String country;

        @SerializedName("countryCode")
        public String countryCode;

        /**
         * Both default to empty strings; createFromProfileHelper overwrites company from the
         * profile but never sets phone, so phone is sent as an empty string.
         */
        @SerializedName("companyName")
        public String company="";

        @SerializedName("phone")
        public String phone="";


        /**
         * Copies each buyer field from the profile and resolves country from the profile's country
         * code through RequestUtils. customerType falls back to individual when the profile's type
         * is the empty string; any non-empty value is kept as is.
         */
        public static Buyer createFromProfileHelper(Context context) {
            ProfileHelper helper = ProfileHelper.getInstance(context);
            Buyer buyer = new Buyer();
            buyer.firstName = helper.getFirstName();
            buyer.lastName = helper.getLastName();
            buyer.email = helper.getEmail();
            buyer.city = helper.getCity();
            buyer.code = helper.getZipCode();
            buyer.street = helper.getStreet();
            buyer.bldNo = helper.getHouse();
            buyer.aptNo = helper.getFlat();
            buyer.company = helper.getCompanyName();
            buyer.countryCode = helper.getCountryCode();
            buyer.country = RequestUtils.getCountryForCountryCode(context, helper.getCountryCode());

            buyer.customerType = helper.getCustomerType().isEmpty() ? INDIVIDUAL_CUSTOMER_TYPE : helper.getCustomerType();
            buyer.nip = helper.getNip();

            return buyer;
        }
    }
}
