/*
 * Turns a card's number, expiry and holder name into an encrypted text command, and checks card
 * input before that. Public keys are kept as JSON strings in one private SharedPreferences store:
 * storeKey writes the entry named by PREFS_KEY_ENCRYPTIONKEY, isKeyValid reads its
 * validTillTimestamp, and restoreKey builds an encrypt-mode Cipher from it, falling back to a
 * built-in key JSON when nothing is stored. createCipher builds the same kind of Cipher from a
 * separate "image" entry. createCardMessage uses restoreKey's Cipher to encrypt each field on its
 * own and joins the Base64 results into one space-separated message. validateCardNumber and
 * validateCardExpires are pure checks with no stored state.
 */
package com.futuremind.payments.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

/**
 * Helps with credit card operations: encrypts card data with the stored public key
 * and validates card number and expiry date.
 */
public class CreditCardHelper {

    /**
     * Name of the private preferences file every method here uses; createCipher reads its "image"
     * entry and the other key methods use the PREFS_KEY_ENCRYPTIONKEY entry. Opening it with mode
     * 0 elsewhere is the same as MODE_PRIVATE.
     */
    public final static String PREFS_CC_STORE = "CCK";
    public final static String PREFS_KEY_ENCRYPTIONKEY = "enckey";
    /**
     * Appended directly to the algorithm name from the key JSON, so it starts with a slash; "RSA"
     * becomes "RSA/NONE/PKCS1Padding".
     */
    public static final String CIPHER_TRANSFORMATION = "/NONE/PKCS1Padding";
    private final static String TAG = CreditCardHelper.class.getSimpleName();

    public static Cipher createCipher(Context context) {
        String imageJsonStr = context.getSharedPreferences(PREFS_CC_STORE, Context.MODE_PRIVATE).getString("image", null);
        // Returns null when no "image" entry was ever stored, before any parsing.
        if (imageJsonStr == null) return null;
        String publicKey;
        String cryptoAlgorithm;
        try {
            // Both fields are required; a missing one throws JSONException and ends in null, just
            // like malformed JSON.
            JSONObject json = new JSONObject(imageJsonStr);
            publicKey = json.getString("publicKey");
            cryptoAlgorithm = json.getString("cryptoAlgorithm");
        } catch (JSONException e) {
            DalmeviaLog.e(TAG, "Wrong image object!", e);
            return null;
        }
        // The key is expected as Base64 of an X.509 SubjectPublicKeyInfo structure, which is what
        // X509EncodedKeySpec parses.
        byte[] sec = Base64.decode(publicKey, Base64.DEFAULT);
        try {
            // One algorithm name selects both the KeyFactory and the Cipher, so the stored key and
            // the transformation must agree; each failure below is logged and falls through to
            // null.
            PublicKey key2 = KeyFactory.getInstance(cryptoAlgorithm).generatePublic(new X509EncodedKeySpec(sec));
            Cipher cipher = Cipher.getInstance(cryptoAlgorithm + CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key2);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            DalmeviaLog.e(TAG, "Wrong image object!", e);
        } catch (InvalidKeyException e) {
            DalmeviaLog.e(TAG, "Wrong image object!", e);
        } catch (InvalidKeySpecException e) {
            DalmeviaLog.e(TAG, "Wrong image object!", e);
        } catch (NoSuchPaddingException e) {
            DalmeviaLog.e(TAG, "Wrong image object!", e);
        }
        return null;
    }

    /**
     * Returns null if no Cipher can be built or if any field fails to encrypt; all four arguments
     * must be non-null. One Cipher is reused for every field because doFinal resets it to its
     * initialised encrypt state after each call, so each field becomes a separate block. For RSA
     * with PKCS#1 padding a field longer than the modulus size minus 11 bytes makes doFinal throw
     * IllegalBlockSizeException.
     */
    public static String createCardMessage(Context context, String cardNumber, String month, String year, String name) {
        Cipher cipher = restoreKey(context);
        if (cipher == null) return null;
        try {
            String cardMessage;
            // NO_WRAP keeps each Base64 value on one line, and the Base64 alphabet has no spaces,
            // so the spaces in the final message remain unambiguous field separators.
            String card = Base64.encodeToString(cipher.doFinal(cardNumber.getBytes()), Base64.NO_WRAP);

            String newMonth = Base64.encodeToString(cipher.doFinal(month.getBytes()), Base64.NO_WRAP);
            String newYear = Base64.encodeToString(cipher.doFinal(year.getBytes()), Base64.NO_WRAP);
            String newName = "#NAME:centrumKart@" + Base64.encodeToString(cipher.doFinal(name.getBytes()), Base64.NO_WRAP);
            month = "#MONTH:centrumKart@" + newMonth;
            year = "#YEAR:centrumKart@" + newYear;
            card = "#CARDNR:centrumKart@" + card;

            // Result shape: "addcard92000032 #NAME:centrumKart@<b64> #CARDNR:centrumKart@<b64>
            // #MONTH:centrumKart@<b64> #YEAR:centrumKart@<b64> #REG:1", with no space between the
            // command word and the number after it.
            cardMessage = "addcard" + "92000032" + " " + newName + " " + card + " " + month + " " + year + " #REG:" + "1";
            return cardMessage;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parsing and key building are split: JSON problems return null here, while key or algorithm
     * problems are logged in getCipher and also yield null.
     */
    public static Cipher restoreKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CC_STORE, 0);
        JSONObject encKey = null;
        String innerKey = null;
        String cryptoAlgorithm = null;
        try {
            // When nothing is stored under PREFS_KEY_ENCRYPTIONKEY, the built-in JSON literal is
            // parsed instead, so this can return a Cipher even while isKeyValid returns false.
            encKey = new JSONObject(prefs.getString(PREFS_KEY_ENCRYPTIONKEY, "{\"serviceName\":\"centrumKart\",\"cryptoAlgorithm\":\"RSA\",\"keyFormat\":\"jaki format?\",\"publicKey\":\"MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEAtg8EfoQHk3FawhaFis7W9tMkScrBy3MFglhOiKau1WCgnHFpwfJk80ldE831lAg+eNIKViFCAhXgsiBfFhAkPVPqEeqBgoGvBqOl+y3JCZPO0iB2OcjGyGaa+9ObMBnDOVyTPWb3RUNTjLywEEWkb9dUfYZVpHTWgbILN4Jnap7LnIHWmthYKxnDNlE950PVwqDC9NreC0ZnHskdgYJXnNhwjukvWox2vWQNxJi8oYZmFJ983GNyEI7h6NBpu92KyS5v0ZduxySiX7KxLsjCEfON4cQvrwVNtP1inpbi/ugPAVrG7V5PQzB3Dh93u/THEL3sVak7fc1SrucY6vHWRwIBAw==\",\"validTillTimestamp\":1371563524000}\n"));
            innerKey = encKey.getString("publicKey");
            cryptoAlgorithm = encKey.getString("cryptoAlgorithm");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return getCipher(Base64.decode(innerKey, Base64.DEFAULT), cryptoAlgorithm);
    }

    /**
     * Stores the string unchecked; it is parsed only later by restoreKey and isKeyValid, which
     * need publicKey, cryptoAlgorithm and validTillTimestamp. commit writes synchronously, so the
     * key is readable as soon as this returns.
     */
    public static void storeKey(Context context, String keyStr) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CC_STORE, Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_KEY_ENCRYPTIONKEY, keyStr).commit();
    }

    private static Cipher getCipher(final byte[] publicKey, String cryptoAlgorithm) {
        try {
            PublicKey key2 = KeyFactory.getInstance(cryptoAlgorithm).generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance(cryptoAlgorithm + CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key2);
            return cipher;
        } catch (InvalidKeySpecException e) {
            DalmeviaLog.e(TAG, "Create encryption image error", e);
        } catch (NoSuchAlgorithmException e) {
            DalmeviaLog.e(TAG, "Create encryption image error", e);
        } catch (InvalidKeyException e) {
            DalmeviaLog.e(TAG, "Create encryption image error", e);
        } catch (NoSuchPaddingException e) {
            DalmeviaLog.e(TAG, "Create encryption image error", e);
        }
        return null;
    }

    /**
     * Looks only at the stored entry, never at restoreKey's built-in fallback, so an empty store
     * reports false.
     */
    public static boolean isKeyValid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CC_STORE, 0);
        String jsonStr = prefs.getString(PREFS_KEY_ENCRYPTIONKEY, null);
        if (jsonStr == null) return false;
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
            // validTillTimestamp is read as epoch milliseconds; the key counts as valid strictly
            // before that instant.
            long timestamp = json.getLong("validTillTimestamp");
            DalmeviaLog.d(TAG, "validTillTimestamp " + new Date(timestamp).toString());
            return System.currentTimeMillis() < timestamp;
        } catch (JSONException e) {
            e.printStackTrace();
            // clear() empties the whole store, removing the "image" entry along with the
            // unreadable key.
            prefs.edit().clear().commit();
            return false;
        }

    }

    /**
     * Luhn check. cardNumber must be non-null; "\\d+" needs at least one digit, so an empty string
     * or any space or dash fails before the checksum runs.
     */
    public static boolean validateCardNumber(String cardNumber) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(cardNumber);
        if (!m.matches()) {
            return false;
        } else {
            // Luhn checksum
            int s1 = 0;
            boolean even = false;
            // Walks right to left, doubling every second digit starting with the one left of the
            // check digit and subtracting 9 from products above 9. For "059": 9 adds 9, 5 doubles
            // to 10 and becomes 1, 0 adds 0; the sum 10 ends in 0, so it passes.
            for (int i = cardNumber.length() - 1; i >= 0; i--) {
                int digit = Integer.parseInt(cardNumber.substring(i, i + 1));
                if (even) {
                    digit *= 2;
                    if (digit > 9) {
                        digit -= 9;
                    }
                }
                s1 += digit;
                even = !even;
            }
            return (s1 % 10) == 0;
        }
    }

    /**
     * A four-digit year is concatenated before month to match "yyyyMM". The parsed Date is the
     * first instant of that month in the default time zone, so the check passes only while that
     * instant is still ahead; a card whose expiry month is the current month returns false.
     */
    public static boolean validateCardExpires(String year, String month) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Date expires;
        try {
            expires = sdf.parse(year + month);
        } catch (ParseException e) {
            DalmeviaLog.w(TAG, "Wrong date format");
            return false;
        }

        return expires.after(new Date());
    }
}
