/*
 * String constants shared by the profile and login code: ENV_ keys, agreement ids used with the
 * agreements and consents requests, and values for customer type, payment type and auth level.
 */
package pl.cyvarix.common.authentication;

public class ProfileConstants {

    public static final String ENV_PARCEL = "env_parcel_";
    public static final String ENV_GENERAL = "env_general";
    public static final String ENV_CARD = "env_card";

    /**
     * Agreement ids are compared with UserAgreement.agreementId in LoginActivity.checkConsents and
     * sent as UserConsent ids in logAllConsentInApi.
     */
    public static final class Agreement {
        public static String TERMS_PREFS = "terms_and_conditions_info";
        public static String TERMS_ACCEPTED_TIMESTAMP = "terms_accepted_timestamp";
        public static String TERMS_CURRENT_API_TIMESTAMP = "terms_api_timestamp";
        public static String GDPR_PERSONAL_DATA_CONSENT = "GDPR_PERSONAL_DATA_CONSENT";
        public static String GDPR_BUSINESS_DATA_CONSENT = "GDPR_BUSINESS_DATA_CONSENT";
        public static String GDPR_PERSONAL_DATA_MARKETING_CONSENT = "GDPR_PERSONAL_DATA_MARKETING_CONSENT";
        public static String GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT = "GDPR_PERSONAL_DATA_DIRECT_MARKETING_CONSENT";
        public static String TERMS_AND_CONDITIONS_ECARD = "TERMS_AND_CONDITIONS_ECARD";
        public static String GDPR_LEGAL_GUARDIAN_DATA = "GDPR_LEGAL_GUARDIAN_DATA";
        public static String GENERAL_TERMS_ACCEPTANCE_DATE = "GENERAL_TERMS_ACCEPTANCE_DATE";
        public static String CONSUMER_INFO_ACCEPTANCE = "CONSUMER_INFO_ACCEPTANCE";
    }

    /**
     * Matched against ProfileHelper.getCustomerType(); BUSINESS makes the business data consent
     * mandatory at login.
     */
    public static final class AccountType {
        public static String INDIVIDUAL = "individual";
        public static String BUSINESS = "business";
    }

    public static final class PaymentType {
        public static String ONLINE = "online";
        public static String POSTPAID = "postpaid";
    }

    public static final class AuthLevel {
        public static String P1 = "P1";
        public static String P3 = "P3";
    }



}
