/*
 * Gathers helpers used across the app: conversion between density-independent pixels and pixels,
 * MD5 hashing of a stream, reading a view's background colour, order-status mapping and its
 * localized text, date parsing and formatting between server and display patterns, and device,
 * SIM, network and storage queries. Static methods need no instance, while the instance methods
 * are reached through the lazily created singleton from getInstance. Server order codes flow
 * through convertResponseCodesToStatus into one of the STATUS_ strings, and
 * convertStatusStringToText turns those into string resources. The density cache and the two
 * shared date formats are static state seen by every caller.
 */
package pl.dalmevia.mobile.neokartka.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.renririo.neokartka.R;

public class Transformer
{
    private final static String TAG = "Transformer";

    /**
     * MCC followed by MNC
     */
    public final static String OPERATOR_TMOBILEPL = "26002";
    /**
     * Raw order codes as they arrive in responseCode; convertResponseCodesToStatus maps A0 to
     * canceled, X0 to sent, and P0 to paid, pending or rejected.
     */
    public final static String ORDER_STATUS_CANCELED = "A0";
    public final static String ORDER_STATUS_PROCESSED = "X0";
    public final static String ORDER_STATUS_PROCESSING = "P0";

    /**
     * Compared against paymentStatus only for P0 orders; any value other than exactly OK, null
     * included, counts as not paid.
     */
    public final static String PAYMENT_STATUS_OK = "OK";
    public final static String PAYMENT_STATUS_NOK = "NOK";

    /**
     * App-level statuses produced by convertResponseCodesToStatus and read by
     * convertStatusStringToText; pre_payment is handled by the latter but never produced by the
     * former.
     */
    public final static String STATUS_PENDING = "pending";
    public final static String STATUS_REJECTED = "rejected";
    public final static String STATUS_PAID = "paid";
    public final static String STATUS_SENT = "sent";
    public final static String STATUS_UNKNOWN = "unknown";
    public final static String STATUS_CANCELED = "canceled";
    public final static String STATUS_PRE_PAYMENT = "pre_payment";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile Transformer mInstance = null;
    /**
     * Fallback pattern for parseDate, tried only after newDateFormat fails to parse.
     */
    private static final SimpleDateFormat oldDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Same pattern as LOCAL_ORDER_DATE_FORMAT, so strings from getCurrentDate() parse back through
     * parseDate on the first attempt.
     */
    private static final SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMM yyyy" +
            ", HH:mm");
    private static final String LOCAL_ORDER_DATE_FORMAT = "dd MMM yyyy, HH:mm";
    private static final String SERVER_ORDER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String SENDING_DATE_FORMAT = "dd MMM yyyy";
    private static final String SENDING_DATE_SERVER_FORMAT = "yyyy-MM-dd";

    /**
     * Screen density cached by the first dipsToPx or pxToDips call; -1 marks it as not yet read,
     * and later calls reuse the cached value whatever Context they pass.
     */
    private static float dipScale = -1;

    /**
     * Scratch 1x1 bitmap and canvas used only by the pre-Honeycomb branch of getBackgroundColor;
     * mBounds holds the drawable's bounds so they can be restored afterwards.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Rect mBounds;

    private Transformer()
              {
                        // nothing to do here
              }

    public static Transformer getInstance()
              {
                        // The unsynchronized first check keeps later calls lock-free; the second
                        // check inside the lock stops two threads that both saw null from creating
                        // two instances.
                        if (mInstance == null)
                        {
                                  synchronized (Transformer.class)
                                  {
                                            if (mInstance == null)
                                            {
                                                      mInstance = new Transformer();
                                            }
                                  }
                        }
                        return mInstance;
              }
    
    /**
     * Multiplies by density and adds 0.5 before truncating, so it rounds to nearest: 3 dips at
     * density 1.5 give 4.5 + 0.5 = 5 px, and 10 dips at density 2.0 give 20.5, truncated to 20.
     */
    public int dipsToPx(int dips, Context ctx)
              {
                        if (dipScale == -1)
                                  dipScale = ctx.getResources().getDisplayMetrics().density;

                        return (int) ((dips * dipScale) + 0.5f);
              }

    /**
     * Subtracts 0.5 before dividing and truncating: 21 px at density 2.0 give 20.5 / 2 = 10.25, so
     * 10 dips.
     */
    public int pxToDips(int pixels, Context ctx)
              {
                        if (dipScale == -1)
                                  dipScale = ctx.getResources().getDisplayMetrics().density;

                        return (int) ((pixels - 0.5f) / dipScale);
              }

    /**
     * Reads the whole stream through a DigestInputStream so MD5 is updated as the bytes pass, then
     * renders the 16-byte digest as 32 lowercase hex characters. The given stream is closed here
     * after reading, so the caller must not reuse it. A read error is only printed, leaving the
     * hash of the bytes read so far; an empty string is returned when MD5 is unavailable.
     */
    public static final String generateMD5(InputStream fileToCheckInStream)
              {
                        try
                        {
                                  MessageDigest md = MessageDigest.getInstance("MD5");
                                  DigestInputStream dis = new DigestInputStream(fileToCheckInStream, md);

                                  // read the file, using available method of digesting stream
                                  try
                                  {
                                            int size = 1024;
                                            byte[] buffer = new byte[size];
                                            // The loop body is empty on purpose: each read feeds
                                            // the digest, and -1 marks the end of the stream.
                                            while (dis.read(buffer, 0, size) != -1)
                                            {
                                            }
                                  } catch (IOException e)
                                  {
                                            e.printStackTrace();
                                  } finally
                                  {
                                            if (fileToCheckInStream != null)
                                            {
                                                      try
                                                      {
                                                                fileToCheckInStream.close();
                                                      } catch (IOException e)
                                                      {
                                                                e.printStackTrace();
                                                      }
                                            }
                                  }

                                  // now digest is calculated
                                  byte[] digest = md.digest();

                                  // rewriting it to HexString format
                                  StringBuffer sb = new StringBuffer();
                                  for (int i = 0; i < digest.length; i++)
                                  {
                                            // Masking with 0xff turns a negative byte into 0 to
                                            // 255, and the padding keeps two digits per byte: byte
                                            // 0x0A gives "a", padded to "0a".
                                            String hex = Integer.toHexString(0xff & digest[i]);
                                            while (hex.length() < 2)
                                            {
                                                      hex = "0" + hex;
                                            }

                                            sb.append(hex);
                                  }

                                  // returning as string
                                  return sb.toString();

                        } catch (NoSuchAlgorithmException e1)
                        {
                                  e1.printStackTrace();
                        }
                        return "";
              }

    /**
     * Returns the colour of a plain ColorDrawable background, or Color.BLACK when the background
     * is missing or of any other drawable type.
     */
    @SuppressLint("NewApi")
    public int getBackgroundColor(View view)
              {
                        int result = Color.BLACK;

                        if (view.getBackground() instanceof ColorDrawable)
                        {
                                  // ColorDrawable.getColor is used only from Honeycomb on, hence
                                  // the SuppressLint; older versions take the drawing path below.
                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES
                                          .HONEYCOMB)
                                  {
                                            result = ((ColorDrawable) view.getBackground
                                                    ()).getColor();
                                  } else
                                  {
                                            if (mBitmap == null)
                                            {
                                                      mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config
                                                              .ARGB_8888);
                                                      mCanvas = new Canvas(mBitmap);
                                                      mBounds = new Rect();
                                            }

                                            // Draws the drawable into a single pixel and reads
                                            // that pixel back; the original bounds are saved first
                                            // and restored last so the view keeps its layout.
                                            ColorDrawable dr = (ColorDrawable) view.getBackground();
                                            mBounds.set(dr.getBounds());
                                            dr.setBounds(0, 0, 1, 1);
                                            dr.draw(mCanvas);
                                            result = mBitmap.getPixel(0, 0);
                                            // The bitmap is recycled and dropped after each read,
                                            // so the next call allocates a fresh one through the
                                            // null check above.
                                            mBitmap.recycle();
                                            mBitmap = null;
                                            dr.setBounds(mBounds);
                                  }
                        }

                        return result;
              }

    /**
     * Treats the order as timed out when more than 63 minutes (3,780,000 ms) have passed since
     * creationTimestamp, a millisecond epoch value; an order created 64 minutes ago yields true.
     */
    public static String convertResponseCodesToStatus(String paymentStatus, String responseCode,
                                                      long creationTimestamp)
              {
                        return convertResponseCodesToStatus(paymentStatus, responseCode,
                                                            System.currentTimeMillis
                                                                    () - creationTimestamp > 63
                                                                            * 60 * 1000);
              }

    /**
     * responseCode must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    public static String convertResponseCodesToStatus(String paymentStatus, String 
    responseCode,
                                                      boolean isTimeoutExceeded)
              {
                        switch (responseCode)
                        {
                                  case Transformer.ORDER_STATUS_CANCELED:
                                            return Transformer.STATUS_CANCELED;

                                  case Transformer.ORDER_STATUS_PROCESSED:
                                            return Transformer.STATUS_SENT;

                                  /**
                                   * Order processing
                                   */
                                  case Transformer.ORDER_STATUS_PROCESSING:/** Order waiting for payment */
                                            // The timeout check comes before the payment check, so
                                            // a P0 order past its timeout is rejected even when
                                            // paymentStatus is OK.
                                            if (isTimeoutExceeded)
                                            {
                                                      return Transformer.STATUS_REJECTED;
                                            } else if (Transformer.PAYMENT_STATUS_OK.equals
                                                    (paymentStatus))
                                            {
                                                      return Transformer.STATUS_PAID;
                                            } else/** Payment waiting */
                                            {
                                                      return Transformer.STATUS_PENDING;
                                            }

                                  // Any other code, including lowercase variants of the known
                                  // ones, maps to unknown.
                                  default:
                                            return Transformer.STATUS_UNKNOWN;
                        }
              }

    /**
     * Null and unknown both map to the stat_unknown text; a status string matching none of the
     * branches yields an empty string.
     */
    public static String convertStatusStringToText(Context ctx, String status)
              {
                        String statusText = "";

                        if (status != null && (!status.equals(Transformer.STATUS_UNKNOWN)))
                        {
                                  if (status.equals(Transformer.STATUS_PAID))
                                  {
                                            statusText = ctx.getString(R.string.stat_paid);
                                  } else if (status.equals(Transformer.STATUS_PENDING))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_pendig);
                                  } else if (status.equals(Transformer.STATUS_REJECTED))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_removed_paid);
                                  } else if (status.equals(Transformer.STATUS_PENDING))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_pendig);
                                  } else if (status.equals(Transformer.STATUS_SENT))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_sent);
                                  } else if (status.equals(Transformer.STATUS_PRE_PAYMENT))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_pre_payment);
                                  } else if (status.equals(Transformer.STATUS_CANCELED))
                                  {
                                            statusText = ctx.getString
                                                    (R.string.stat_canceled);
                                  }
                        } else
                        {
                                  statusText = ctx.getString(R.string.stat_unknown);
                        }

                        return statusText;
              }

    /**
     * Uses the local order pattern, so the result matches formatOrderCreateDate output and parses
     * back with parseDate.
     */
    public String getCurrentDate()
              {
                        return getCurrentDate(LOCAL_ORDER_DATE_FORMAT);
              }

    /**
     * Tries the display pattern first and then the dash-separated day-month-year pattern,
     * returning null for null input or when both fail; month names are read in the default locale.
     */
    public static Date parseDate(String dateString)
              {
                        if (dateString == null)
                        {
                                  return null;
                        }

                        Date parsedDate = null;
                        try
                        {
                                  parsedDate = newDateFormat.parse(dateString);
                        } catch (ParseException pe)
                        {
                                  try
                                  {
                                            parsedDate = oldDateFormat.parse(dateString);
                                  } catch (ParseException e)
                                  {
                                            Log.e(TAG, e.getMessage());
                                  }
                        }

                        return parsedDate;
              }

    /**
     * Builds a new formatter on each call using the default locale and time zone; an invalid
     * pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public String getCurrentDate(String dateFormat)
              {
                        Calendar cal = Calendar.getInstance();
                        System.out.println("Current time => " + cal.getTime());

                        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                        return format.format(cal.getTime());
              }

    /**
     * Parses the server timestamp, whose Z part expects a numeric offset such as +0100, and
     * reformats it in the device's default time zone; returns null when the text does not match.
     */
    public static String formatOrderCreateDate(String serverOrderDateCreate)
              {
                        SimpleDateFormat serverFormat = new SimpleDateFormat
                                (SERVER_ORDER_DATE_FORMAT);
                        SimpleDateFormat localFormat = new SimpleDateFormat
                                (LOCAL_ORDER_DATE_FORMAT);
                        try
                        {
                                  return localFormat.format(serverFormat.parse
                                          (serverOrderDateCreate));
                        } catch (ParseException e)
                        {
                                  e.printStackTrace();
                                  return null;
                        }
              }

    /**
     * Day, abbreviated month and year in the default locale, the same pattern
     * convertFromServerFormat produces.
     */
    public static String formatOrderSendingDate(Date orderSendingDate)
              {
                        SimpleDateFormat format = new SimpleDateFormat(SENDING_DATE_FORMAT);
                        return format.format(orderSendingDate);
              }

    /**
     * Converts yyyy-MM-dd to the display pattern of formatOrderSendingDate; unlike
     * convertStringToDate, a mismatch reaches the caller as ParseException.
     */
    public static String convertFromServerFormat(String orderSendingDate) throws ParseException
              {
                        SimpleDateFormat format = new SimpleDateFormat(SENDING_DATE_SERVER_FORMAT);
                        Date date = format.parse(orderSendingDate);
                        SimpleDateFormat outputFormat = new SimpleDateFormat(SENDING_DATE_FORMAT);
                        return outputFormat.format(date);
              }

    /**
     * Inverse of convertStringToDate: writes yyyy-MM-dd and drops the time of day.
     */
    public static String convertOrderSendingDateToServerFormat(Date orderSendingDate)
              {
                        SimpleDateFormat format = new SimpleDateFormat(SENDING_DATE_SERVER_FORMAT);
                        return format.format(orderSendingDate);
              }

              /**
               * Returns midnight of the parsed day in the default time zone, or null when the text
               * does not match yyyy-MM-dd; the exception is only printed.
               */
              public static Date convertStringToDate(String orderSendingDate)
              {
                        SimpleDateFormat format = new SimpleDateFormat(SENDING_DATE_SERVER_FORMAT);
                        Date date = null;
                        try
                        {
                                  date = format.parse(orderSendingDate);
                        } catch (ParseException e)
                        {
                                  e.printStackTrace();
                        }

                        return date;
              }

    /**
     * -1 signals that the package lookup failed, and the failure is logged.
     */
    public int getCuRrentApplicationVersion(Context ctx)
              {
                        int versionCode = -1;
                        final PackageManager packageManager = ctx.getPackageManager();
                        PackageInfo packageInfo;
                        try
                        {
                                  packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);

                                  versionCode = packageInfo.versionCode;

                        } catch (PackageManager.NameNotFoundException e)
                        {
                                  DalmeviaLog.e(TAG, e.getMessage(), e);
                        }

                        return versionCode;
              }

    /**
     * Returns full (extended) version of app with name, android system and version.
     *
     * @param extended flag which force method to return full data
     */
    public String getCurrentApplicationFullVersion(boolean extended, Context ctx)
    {
              // Stays empty if the package lookup fails. The extended form joins device name, " -
              // Android " and the release, a fixed product label with versionName and versionCode
              // in parentheses, then the Android ID; the short form puts the release in
              // parentheses after the device name and omits the ID.
              String fullVersion = "";
              final PackageManager packageManager = ctx.getPackageManager();
              PackageInfo packageInfo;
              try {
                    packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                    
                    if(extended)
                    {
                        fullVersion = getDeviceName() + " - Android " 
                              		+ Build.VERSION.RELEASE + " - "
                              		+"Cyvarix V" + packageInfo.versionName
                              				+ "("
                              				+ "" + packageInfo.versionCode +")"
                              		+" - " + getUniqueId(ctx);
                    }
                    else
                    {
                    	      fullVersion = getDeviceName() + "(" 
                    				+ Build.VERSION.RELEASE + ")"
                    				+" Cyvarix"+" V" 
                    				+ packageInfo.versionName + "("
                    				+ "" + packageInfo.versionCode +")";
                    }

                    DalmeviaLog.i(TAG, "version: "+fullVersion );
                    
              } catch (PackageManager.NameNotFoundException e) {
                    DalmeviaLog.e(TAG, e.getMessage(), e);
              }
              
              return fullVersion;
    }

    /**
     * Reads the android_id key through Settings.System rather than Settings.Secure.
     */
    public String getUniqueId(Context ctx)
    {

    	          return Settings.System.getString(
    	        		                  ctx.getContentResolver(), 
    	        		                    "android_id"); 
    } 
    
    /**
     * Avoids repeating the maker when the model already starts with it, case-sensitively: maker
     * "acme" with model "acme X1" gives "Acme X1", while model "Z2" gives "Acme Z2".
     */
    private String getDeviceName() 
    {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      if (model.startsWith(manufacturer))
      {
            return capitalize(model);
      }
      else
      {
            return capitalize(manufacturer) + " " + model;
      }
    }


    /**
     * Upper-cases only the first character, leaving the rest untouched, and returns "" for null or
     * empty input.
     */
    private String capitalize(String s) {
      if (s == null || s.length() == 0)
      {
            return "";
      }
      char first = s.charAt(0);
      if (Character.isUpperCase(first))
      {
            return s;
      }
      else
      {
            return Character.toUpperCase(first) + s.substring(1);
      }
    }    
    /**
     * Method returns if sim card is available
     */
    public boolean isSimAvailable(Context ctx) {
        // True only in SIM_STATE_READY; absent, locked or unknown states all give false.
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Method return sim operator, or an empty string when the sim card is not ready
     */
    public String getSimOperator(Context ctx) {

        String simOperator = "";
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // The value is the MCC followed by the MNC, the same form as OPERATOR_TMOBILEPL.
            simOperator = telephonyManager.getSimOperator();
            DalmeviaLog.d(TAG, "Sim state: " + telephonyManager.getSimState()
                    + ", operator name: " + telephonyManager.getSimOperatorName()
                    + ", operator: " + telephonyManager.getSimOperator());
        } else {
            /** No sim card */
            DalmeviaLog.w(TAG, "Sim state: " + telephonyManager.getSimState());
        }

        return simOperator;
    }

    /**
     * Returns whether the active, connected network is roaming
     */
    public boolean getIsRoaming(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // Stays false when there is no active network or it is not connected, so only a live
        // connection can report roaming.
        boolean result = false;

        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                DalmeviaLog.d(TAG, "roaming = "+networkInfo.isRoaming());
                result = networkInfo.isRoaming();
            }
        }

        return result;
    }

    /**
     * Collects the names of every entry directly under the external DCIM directory, files as well
     * as folders; the list is empty when listFiles returns null because the directory is missing
     * or unreadable.
     */
    public ArrayList<String> getAllCameraFolders() {

        ArrayList<String> folders = new ArrayList<>();
        String node = Environment.getExternalStorageDirectory().toString() + "/" +
                Environment.DIRECTORY_DCIM;

        DalmeviaLog.i(TAG, "node: " + Environment.getExternalStorageDirectory().toString() +
                Environment.DIRECTORY_DCIM);
        File dcim = new File(node);
        File[] children = dcim.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                folders.add(children[i].getName());
            }
        }
        return folders;
    }

    /**
     * ctx must be an Activity, because it is cast to reach the window manager; any other Context
     * throws ClassCastException.
     */
    public boolean isTablet(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch give inches per side, and the diagonal follows by
        // Pythagoras: 1080 by 1920 px at 420 dpi gives about 2.57 and 4.57 inches, a diagonal near
        // 5.24, so a phone.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        // If screen size is bigger than 6 inches, then it is
        // tablet otherwise phone
        if (screenInches > 6d) {
            return true;
        } else {
            return false;
        }
    }

}
