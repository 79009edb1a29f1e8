/*
 * ProfileHelper keeps one shared in-memory copy of the user's profile and consents, loaded from a
 * main SharedPreferences file when the instance is created. Setters change only memory, and
 * saveProfile writes every field back, recomputing the buyer-details flag as it goes. A second
 * preferences file holds a snapshot of the profile from before login: backupNotLoggedUserProfile
 * copies the in-memory fields into it, and restoreNotLoggedUserProfile reads them back and commits
 * them to the main file. removeProfile blanks the main file and drops the singleton, so the next
 * getInstance reads the blanked values. The class also maps stored type codes to localized display
 * strings.
 */
package pl.cyvarix.common.authentication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import pl.cyvarix.common.R;

public class ProfileHelper {

    /**
     * Name of the main preferences file. saveProfileDataToPrefs writes the same keys below into
     * the not-logged-in file as well.
     */
    private static final String PREFS_NEOKARTKA_NAME = "prefsNK";
    private static final String PREFS_PROFILE_FIRST_NAME = "firstName";
    private static final String PREFS_PROFILE_LAST_NAME = "lastName";
    private static final String PREFS_PROFILE_EMAIL_ADDRESS = "emailAddress";
    private static final String PREFS_PROFILE_AUTH_LEVEL = "authLevel";
    private static final String PREFS_PROFILE_CYVARIX_ID = "cyvarixId";
    private static final String PREFS_MINOR_PROCESSING_CONSENT = "minorProcessingAccepted";
    private static final String PREFS_RODO_PROCESSING_CONSENT = "rodoConsentAccepted";
    private static final String PREFS_RODO_BUSINESS_PROCESSING_CONSENT = "rodoBusinessConsentAccepted";
    private static final String PREFS_MARKETING_PROCESSING_CONSENT = "marketingAccept";
    private static final String PREFS_DIRECT_MARKETING_CONSENT = "directMarketingConsent";
    private static final String PREFS_PROFILE_PAYMENT_TYPE = "paymentType";
    private static final String PREFS_PROFILE_CUSTOMER_TYPE = "customerType";
    private static final String PREFS_PROFILE_COMPANY_NAME = "companyName";
    private static final String PREFS_PROFILE_PHONE = "phone";
    private static final String PREFS_PROFILE_PERSONAL_ID = "personalId";
    private static final String PREFS_PROFILE_NIP = "nip";
    private static final String PREFS_PROFILE_COUNTRY_CODE = "countryCode";
    /**
     * Stored value is always recomputed by checkIfHasCorrectBuyerDetails during a save, never
     * taken from the isBuyerDataCorrect field.
     */
    private static final String PREFS_BUYER_DETAILS_ARE_CORRECT = "bDetailsCorrect";
    private static final String PREFS_VERSION_ERROR = "versionError";
    private static final String PREFS_VERSION_URL = "versionUrl";
    private static final String PREFS_PROFILE_STREET_NAME = "streetName";
    private static final String PREFS_PROFILE_BLD_NR = "houseNumber";
    private static final String PREFS_PROFILE_APT_NR = "flatNumber";
    private static final String PREFS_PROFILE_CITY_NAME = "cityName";
    private static final String PREFS_PROFILE_ZIP_CODE = "zipCode";

    /**
     * Separate file that holds the snapshot written by backupNotLoggedUserProfile and read by
     * restoreNotLoggedUserProfile.
     */
    private static final String PREFS_USER_NOT_LOGGED = "prefs_user_not_logged";
    /**
     * Halves of the two-part zip code format, read only by initZipCodeFromLegacyCode and blanked
     * by removeProfile.
     */
    @Deprecated
    private static final String PREFS_PROFILE_ZIP_CODE_1 = "zipCode_1";
    @Deprecated
    private static final String PREFS_PROFILE_ZIP_CODE_2 = "zipCode_2";

    /**
     * Lazily created shared instance; removeProfile resets it to null so a later getInstance
     * builds a fresh one.
     */
    private static ProfileHelper sInstance;

    /**
     * Preferences object related to application logged in user.
     */
    private SharedPreferences prefs;
    /**
     * Preferences object that holds data about application user before login or sign up.
     */
    private SharedPreferences prefsNotLoggedUser;

    /**
     * In-memory copies of the stored values. Setters change only these until saveProfile or
     * backupNotLoggedUserProfile writes them out.
     */
    private String firstName;
    private String lastName;
    private String email;
    private boolean rodoConsentAccepted;
    private boolean rodoBusinessConsentAccepted;
    private boolean marketingProcessingConsent;
    private boolean directMarketingConsent;
    private boolean minorProcessingConsent;
    private boolean versionError = false;
    /**
     * Set by the loader and setBuyerDataCorrect, but the isBuyerDataCorrect getter reads the
     * stored flag from prefs instead of this field.
     */
    private boolean isBuyerDataCorrect = false;
    private String street;
    private String bld;
    private String apt;
    private String zipCode;
    private String city;
    private String authLevel;
    private String cyvarixId;
    private String paymentType;
    private String customerType;
    private String companyName;
    private String personalId;
    private String phone;
    private String nip;
    private String countryCode;
    private String versionUrl;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each building one.
     */
    public static ProfileHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ProfileHelper.class) {
                if (sInstance == null) {
                    // The application context is kept so that the long-lived singleton holds no
                    // reference to the caller's own component context.
                    sInstance = new ProfileHelper(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    /**
     * Both files are opened here, but only the main file is loaded into the fields.
     */
    private ProfileHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NEOKARTKA_NAME, Context.MODE_PRIVATE);
        prefsNotLoggedUser = context.getSharedPreferences(PREFS_USER_NOT_LOGGED, Context.MODE_PRIVATE);
        loadProfileDataFromPrefs(prefs);
    }

    /**
     * Called with the main file by the constructor and with the backup file by
     * restoreNotLoggedUserProfile. Missing string keys load as "" and missing booleans as false,
     * so after a load no string field is null.
     */
    private void loadProfileDataFromPrefs(SharedPreferences prefs) {
        firstName = prefs.getString(PREFS_PROFILE_FIRST_NAME, "");
        lastName = prefs.getString(PREFS_PROFILE_LAST_NAME, "");
        email = prefs.getString(PREFS_PROFILE_EMAIL_ADDRESS, "");
        street = prefs.getString(PREFS_PROFILE_STREET_NAME, "");
        bld = prefs.getString(PREFS_PROFILE_BLD_NR, "");
        apt = prefs.getString(PREFS_PROFILE_APT_NR, "");
        zipCode = prefs.getString(PREFS_PROFILE_ZIP_CODE, "");
        city = prefs.getString(PREFS_PROFILE_CITY_NAME, "");
        authLevel = prefs.getString(PREFS_PROFILE_AUTH_LEVEL, "");
        cyvarixId = prefs.getString(PREFS_PROFILE_CYVARIX_ID, "");
        paymentType = prefs.getString(PREFS_PROFILE_PAYMENT_TYPE, "");
        customerType = prefs.getString(PREFS_PROFILE_CUSTOMER_TYPE, "");
        companyName = prefs.getString(PREFS_PROFILE_COMPANY_NAME, "");
        personalId = prefs.getString(PREFS_PROFILE_PERSONAL_ID, "");
        phone = prefs.getString(PREFS_PROFILE_PHONE, "");
        nip = prefs.getString(PREFS_PROFILE_NIP, "");
        countryCode = prefs.getString(PREFS_PROFILE_COUNTRY_CODE, "");

        rodoConsentAccepted = prefs.getBoolean(PREFS_RODO_PROCESSING_CONSENT, false);
        rodoBusinessConsentAccepted = prefs.getBoolean(PREFS_RODO_BUSINESS_PROCESSING_CONSENT, false);
        marketingProcessingConsent = prefs.getBoolean(PREFS_MARKETING_PROCESSING_CONSENT, false);
        directMarketingConsent = prefs.getBoolean(PREFS_DIRECT_MARKETING_CONSENT, false);
        minorProcessingConsent = prefs.getBoolean(PREFS_MINOR_PROCESSING_CONSENT, false);
        versionError = prefs.getBoolean(PREFS_VERSION_ERROR, false);
        versionUrl = prefs.getString(PREFS_VERSION_URL, "");
        isBuyerDataCorrect = prefs.getBoolean(PREFS_BUYER_DETAILS_ARE_CORRECT, false);
        // The legacy fallback reads this.prefs, the main file, even when the parameter is the
        // backup file.
        if(zipCode.isEmpty()){
            initZipCodeFromLegacyCode();
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getStreet() {
        return street;
    }

    public String getHouse() {
        return bld;
    }

    public String getFlat() {
        return apt;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getAuthLevel() {
        return authLevel;
    }

    public String getCyvarixId() {
        return cyvarixId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCustomerType() {
        return customerType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPhone() {
        return phone;
    }

    public String getNip() {
        return nip;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isMarketingProcessingAccepted() {
        return marketingProcessingConsent;
    }

    public boolean isRodoConsentAccepted() {
        return rodoConsentAccepted;
    }

    public boolean isRodoBusinessConsentAccepted() {
        return rodoBusinessConsentAccepted;
    }

    public boolean isDirectMarketingConsentAccepted() {
        return directMarketingConsent;
    }

    public boolean isMinorProcessingAccepted() {
        return minorProcessingConsent;
    }

    public boolean isVersionError() {
        return versionError;
    }

    /**
     * Reflects the last save or load of the main file, not setter calls made since.
     */
    public boolean isBuyerDataCorrect(){
        return this.prefs.getBoolean(PREFS_BUYER_DETAILS_ARE_CORRECT, false);
    }


    public void saveProfile() {
        saveProfile(true);
    }

    /**
     * With commit true the write finishes before returning; with false apply returns at once and
     * writes in the background. The lint warning is suppressed because the editor is committed
     * inside a branch.
     */
    @SuppressLint("CommitPrefEdits")
    public void saveProfile(boolean commit) {
        SharedPreferences.Editor edit = prefs.edit();
        saveProfileDataToPrefs(edit);

        if (commit) {
            edit.commit();
        } else {
            edit.apply();
        }
    }

    /**
     * Evaluates the current in-memory fields without saving anything.
     */
    public boolean checkBuyerDetails(){
        return checkIfHasCorrectBuyerDetails();
    }

    /**
     * Needs customer type, email, street, building, zip code, city and country code all non-empty.
     * Then INDIVIDUAL also needs first and last name, and BUSINESS needs company name and NIP. Any
     * other customer type passes on the common fields alone. Example: type BUSINESS with all
     * common fields set but nip "" gives false. Flat, phone and personal ID are never checked.
     */
    private boolean checkIfHasCorrectBuyerDetails(){
        if(isFieldAssigned(customerType) &&
                isFieldAssigned(email) &&
                isFieldAssigned(street) &&
                isFieldAssigned(bld) &&
                isFieldAssigned(zipCode) &&
                isFieldAssigned(city) &&
                isFieldAssigned(countryCode) ){

            // customerType is known to be non-null here because isFieldAssigned passed for it, so
            // equals cannot throw.
            if(customerType.equals(ProfileConstants.AccountType.INDIVIDUAL)){
                if(!isFieldAssigned(firstName) || !isFieldAssigned(lastName)){
                    return false;
                }
            }
            if(customerType.equals(ProfileConstants.AccountType.BUSINESS)){
                if(!isFieldAssigned(companyName) || !isFieldAssigned(nip)){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only for a non-null, non-empty string. A string of spaces such as " " still counts as
     * assigned.
     */
    boolean isFieldAssigned(String field){
        if(field != null && !field.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Overwrites each key with "" or false rather than removing it, and commits synchronously. The
     * not-logged-in file is left untouched, and the fields of this object keep their old values.
     */
    public void removeProfile() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFS_PROFILE_FIRST_NAME, "");
        edit.putString(PREFS_PROFILE_LAST_NAME, "");
        edit.putString(PREFS_PROFILE_EMAIL_ADDRESS, "");
        edit.putString(PREFS_PROFILE_STREET_NAME, "");
        edit.putString(PREFS_PROFILE_BLD_NR, "");
        edit.putString(PREFS_PROFILE_APT_NR, "");
        edit.putString(PREFS_PROFILE_ZIP_CODE, "");
        // The legacy halves are blanked too, so a later load has nothing to rebuild a zip code
        // from.
        edit.putString(PREFS_PROFILE_ZIP_CODE_1, "");
        edit.putString(PREFS_PROFILE_ZIP_CODE_2, "");
        edit.putString(PREFS_PROFILE_CITY_NAME, "");
        edit.putString(PREFS_PROFILE_AUTH_LEVEL, "");
        edit.putString(PREFS_PROFILE_CYVARIX_ID, "");
        edit.putString(PREFS_PROFILE_PAYMENT_TYPE, "");
        edit.putString(PREFS_PROFILE_CUSTOMER_TYPE, "");
        edit.putString(PREFS_PROFILE_COMPANY_NAME, "");
        edit.putString(PREFS_PROFILE_PERSONAL_ID, "");
        edit.putString(PREFS_PROFILE_PHONE, "");
        edit.putString(PREFS_PROFILE_NIP, "");
        edit.putString(PREFS_PROFILE_COUNTRY_CODE, "");

        edit.putBoolean(PREFS_BUYER_DETAILS_ARE_CORRECT, false);
        edit.putBoolean(PREFS_MARKETING_PROCESSING_CONSENT, false);
        edit.putBoolean(PREFS_RODO_PROCESSING_CONSENT, false);
        edit.putBoolean(PREFS_RODO_BUSINESS_PROCESSING_CONSENT, false);
        edit.putBoolean(PREFS_DIRECT_MARKETING_CONSENT, false);
        edit.putBoolean(PREFS_MINOR_PROCESSING_CONSENT, false);
        edit.putBoolean(PREFS_VERSION_ERROR, false);
        edit.putString(PREFS_VERSION_URL, "");

        edit.commit();

        // Dropping the instance makes the next getInstance build a new helper that reads the
        // blanked values.
        sInstance = null;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouse(String bld) {
        this.bld = bld;
    }

    public void setFlat(String apt) {
        this.apt = apt;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAuthLevel(String authLevel) {
        this.authLevel = authLevel;
    }

    public void setCyvarixId(String cyvarixId) {
        this.cyvarixId = cyvarixId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMarketingProcessingAccepted(boolean marketingProcessingConsent) {
        this.marketingProcessingConsent = marketingProcessingConsent;
    }

    public void setRodoConsentAccepted(boolean rodoConsentAccepted) {
        this.rodoConsentAccepted = rodoConsentAccepted;
    }

    public void setRodoBusinessConsentAccepted(boolean rodoBusinessConsentAccepted) {
        this.rodoBusinessConsentAccepted = rodoBusinessConsentAccepted;
    }

    public void setMinorProcessingConsent(boolean minorProcessingConsent) {
        this.minorProcessingConsent = minorProcessingConsent;
    }

    public void setDirectMarketingConsent(boolean directMarketingConsent) {
        this.directMarketingConsent = directMarketingConsent;
    }

    public void setBuyerDataCorrect(boolean buyerDataCorrect) {
        isBuyerDataCorrect = buyerDataCorrect;
    }

    public void setVersionError(boolean versionError) {
        this.versionError = versionError;
    }

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    /**
     * P1 maps to the level-1 string. Any other value, including null or "", maps to the level-3
     * string. Unlike the two methods below, this one does not check the context for null.
     */
    public String getStringAuthLevel(Context context, String authLevel) {
        if (ProfileConstants.AuthLevel.P1.equals(authLevel))
            return context.getString(R.string.auth_level_1);
        else
            return context.getString(R.string.auth_level_3);
    }

    /**
     * Returns null when context is null. Any value other than BUSINESS, including null, is shown
     * as individual.
     */
    public String getStringAccountType(Context context, String accountType) {
        if(context != null) {
            if (ProfileConstants.AccountType.BUSINESS.equals(accountType)) {
                return context.getString(R.string.acc_type_business);
            } else {
                return context.getString(R.string.acc_type_individual);
            }
        }
        return null;
    }

    /**
     * Returns null when context is null. Any value other than ONLINE, including null, is shown as
     * postpaid.
     */
    public String getStringPaymentType(Context context, String paymentType) {
        if(context != null) {
            if (ProfileConstants.PaymentType.ONLINE.equals(paymentType)) {
                return context.getString(R.string.payment_type_online);
            } else {
                return context.getString(R.string.payment_type_postpaid);
            }
        }
        return null;
    }

    // Migrates a zip code stored in the old two-part format into the single zip code key.
    private void initZipCodeFromLegacyCode() {
        // Runs only when both halves are non-empty. For example, halves "12" and "345" become
        // "12-345", the halves are removed and the joined value is stored under the single key
        // with apply. If only one half exists, nothing changes and zipCode stays "".
        if (!prefs.getString(PREFS_PROFILE_ZIP_CODE_1, "").isEmpty() &&
                !prefs.getString(PREFS_PROFILE_ZIP_CODE_2, "").isEmpty()){
            zipCode = prefs.getString(PREFS_PROFILE_ZIP_CODE_1, "") +"-"+ prefs.getString(PREFS_PROFILE_ZIP_CODE_2, "");
            prefs.edit().remove(PREFS_PROFILE_ZIP_CODE_1)
                    .remove(PREFS_PROFILE_ZIP_CODE_2)
            .putString(PREFS_PROFILE_ZIP_CODE, zipCode).apply();
        }
    }


    /**
     * Copies the in-memory fields, not the main file, so it captures whatever the setters last
     * set. Commit makes the snapshot complete before returning.
     */
    public void backupNotLoggedUserProfile(){
        SharedPreferences.Editor prefsNotLoggedUserEditor = prefsNotLoggedUser.edit();
        saveProfileDataToPrefs(prefsNotLoggedUserEditor);
        prefsNotLoggedUserEditor.commit();
    }

    /**
     * Shared by saveProfile and backupNotLoggedUserProfile, so both files use identical keys and
     * restore can read the backup with the same loader. Writing does not commit; the caller
     * chooses commit or apply.
     */
    private void saveProfileDataToPrefs(SharedPreferences.Editor editor) {
        editor.putString(PREFS_PROFILE_FIRST_NAME, firstName);
        editor.putString(PREFS_PROFILE_LAST_NAME, lastName);
        editor.putString(PREFS_PROFILE_EMAIL_ADDRESS, email);
        editor.putString(PREFS_PROFILE_STREET_NAME, street);
        editor.putString(PREFS_PROFILE_BLD_NR, bld);
        editor.putString(PREFS_PROFILE_APT_NR, apt);
        editor.putString(PREFS_PROFILE_ZIP_CODE, zipCode);
        editor.putString(PREFS_PROFILE_CITY_NAME, city);
        editor.putString(PREFS_PROFILE_AUTH_LEVEL, authLevel);
        editor.putString(PREFS_PROFILE_CYVARIX_ID, cyvarixId);
        editor.putString(PREFS_PROFILE_PAYMENT_TYPE, paymentType);
        editor.putString(PREFS_PROFILE_CUSTOMER_TYPE, customerType);
        editor.putString(PREFS_PROFILE_COMPANY_NAME, companyName);
        editor.putString(PREFS_PROFILE_PERSONAL_ID, personalId);
        editor.putString(PREFS_PROFILE_PHONE, phone);
        editor.putString(PREFS_PROFILE_NIP, nip);
        editor.putString(PREFS_PROFILE_COUNTRY_CODE, countryCode);

        editor.putBoolean(PREFS_MARKETING_PROCESSING_CONSENT, marketingProcessingConsent);
        editor.putBoolean(PREFS_RODO_BUSINESS_PROCESSING_CONSENT, rodoBusinessConsentAccepted);
        editor.putBoolean(PREFS_RODO_PROCESSING_CONSENT, rodoConsentAccepted);
        editor.putBoolean(PREFS_DIRECT_MARKETING_CONSENT, directMarketingConsent);
        editor.putBoolean(PREFS_MINOR_PROCESSING_CONSENT, minorProcessingConsent);
        editor.putBoolean(PREFS_VERSION_ERROR, versionError);
        editor.putString(PREFS_VERSION_URL, versionUrl);
        // Recomputed from the current fields on every save, so setBuyerDataCorrect never affects
        // what is stored.
        editor.putBoolean(PREFS_BUYER_DETAILS_ARE_CORRECT, checkIfHasCorrectBuyerDetails());
    }

    /**
     * Loading overwrites every in-memory field with the snapshot, and saveProfile then commits
     * them to the main file. If no backup was ever written, every string becomes "" and every
     * boolean false.
     */
    public void restoreNotLoggedUserProfile(){
        loadProfileDataFromPrefs(prefsNotLoggedUser);
        saveProfile();
    }

}
