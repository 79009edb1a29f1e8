/*
 * Copies sent registered letters and parcels from the mailbox module into the tracking list. When
 * an account exists, invoke runs the SENT message-list request, reads the filtered messages back
 * from the mailbox content provider, and inserts each number not yet visible as a hidden tracking
 * row. Observers are then notified. The helpers rely on the context field set by invoke.
 */
package pl.renririo.cyvarix.modules.tracking.processors;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.cyvarix.common.tracking_utils.TrackingGlobals;
import pl.mivelio.efaktury.database.MailboxProvider;
import pl.mivelio.efaktury.rest.entities.ReceivedMessage;
import pl.mivelio.efaktury.rest.requests.GetMessageListRequest;
import pl.renririo.cyvarix.modules.tracking.GetTrackingsRequest;

public class NeolistTrackingProcessor implements TrackingProcessor {

  private Context context;

  @Override
  public void invoke(Context context) {
    this.context = context;
    Account account = AccountUtils.getAccount(context);
    if (account == null) {
      return;
    }

    // Any failure is printed and swallowed, so a network error also skips the database read and
    // the inserts.
    try {
      downloadSentMessages();
      ArrayList<ReceivedMessage> messagesFromDB = getMessagesFromDB();
      addPackages(messagesFromDB);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private ArrayList<ReceivedMessage> downloadSentMessages() throws Exception {
    GetMessageListRequest request = new GetMessageListRequest(context, "SENT", null, true);
    request.setRestTemplate(getRestTemplate());
    return request.loadDataFromNetwork().messagesList;
  }

  /**
   * Appends Gson, form and string converters to RestTemplate's default list; when several
   * converters can handle a type, the earlier one in the list wins.
   */
  private RestTemplate getRestTemplate() {
    RestTemplate rest = new RestTemplate();
    GsonHttpMessageConverter cVerter = new GsonHttpMessageConverter();
    FormHttpMessageConverter fc = new FormHttpMessageConverter();
    StringHttpMessageConverter stringHTTPC = new StringHttpMessageConverter();
    List<HttpMessageConverter<?>> mcList = rest.getMessageConverters();
    mcList.add(cVerter);
    mcList.add(fc);
    mcList.add(stringHTTPC);
    rest.setMessageConverters(mcList);
    return rest;
  }

  private ArrayList<ReceivedMessage> getMessagesFromDB() {

    Cursor cursor = null;
    ArrayList<ReceivedMessage> sentPackagesAndLetters = new ArrayList<ReceivedMessage>();

    try {
      // If the query returns a null cursor, getCount throws NullPointerException, which this
      // method does not catch and which reaches invoke's catch.
      cursor = queryDbForFilteredMessages();
      
      // Returns the empty list early; the finally block still closes the cursor.
      if (cursor.getCount() == 0) {
        return sentPackagesAndLetters;
      }

      // Copies the number, subject and subtype of each row into a new ReceivedMessage, looking up
      // column indexes by name, so projection order does not matter.
      while (cursor.moveToNext()) {
        ReceivedMessage tmpMessage = new ReceivedMessage();
        tmpMessage.setRnumber(cursor.getString(cursor.getColumnIndex("registeredMailNumber")));
        tmpMessage.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        tmpMessage.setSubType(cursor.getString(cursor.getColumnIndex("messageSubType")));
        cursor.getString(cursor.getColumnIndex("type"));
        sentPackagesAndLetters.add(tmpMessage);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      
      if (cursor != null) {
        cursor.close();
      }
    }

    return sentPackagesAndLetters;
  }

  private Cursor queryDbForFilteredMessages() {
    String rnumberColumn = "registeredMailNumber";
    String subjectColumn = "subject";
    String subTypeColumn = "messageSubType";
    String typeColumn = "type";

    String[] projection = {rnumberColumn, subjectColumn, subTypeColumn, typeColumn};
    
    // SELECT all PPOST messages that have an rnumber, rnumber is not dummy and sub type is either LETTER or PARCEL
    String selection = 
        "(" + rnumberColumn + " IS NOT NULL" + 
        "  AND " + rnumberColumn + " !=?" + 
        ")" + 
        "  AND " + 
        rnumberColumn + "!=?" + 
        "  AND " + 
        rnumberColumn + "!=?" + 
        " AND (" + subTypeColumn + "=? OR " + subTypeColumn 
        + "=?" + ")" + 
        " AND " + typeColumn + "=?";

    // Bound in order to the six ? placeholders: the first three to the registered-number
    // comparisons, then the two subtypes, then the type.
    String[] selectionArgs =
        { "",
          "(00)000000000000000000",
          "RR000000000PL",
          "LETTER",
          "PARCEL",
          "PPOST" };
    
    return context.getContentResolver().query(MailboxProvider.URI.QUERY_MESSAGES, projection, selection, selectionArgs, null);
  }

  private void addPackages(ArrayList<ReceivedMessage> messages) {
    for (ReceivedMessage message : messages) {
      // Only an exact, case-sensitive "PARCEL" marks a package; LETTER and a null subtype both
      // become non-packages.
      boolean arePackage =
          message.getSubType() != null && message.getSubType().equals("PARCEL");
      addPackage(message.getRnumber(), message.getSubject(), arePackage);
    }
    // Observers are notified once after all messages are processed, even if nothing was inserted.
    notifyUi();
  }

  /**
   * A null number becomes empty and is then dropped by insertPackage. Other numbers are uppercased
   * with Locale.US so the id does not depend on the device locale; for example "rr123" becomes
   * "RR123".
   */
  private void addPackage(String trackingId, String name, boolean isPackage) {
    if (trackingId == null) {
      trackingId = "";
    } else {
      trackingId = trackingId.toUpperCase(Locale.US);
    }

    insertPackage(trackingId, name, isPackage);
  }

  private void insertPackage(String trackingId, String name, boolean isPackage) {
    if (trackingId.isEmpty()) {
      return;
    }

    // Numbers already visible in tracking are skipped, so rerunning adds no duplicate rows for
    // them.
    if (!GetTrackingsRequest.isVisible(trackingId, context)) {
      // Creation time in milliseconds since the epoch.
      long createdDate = System.currentTimeMillis();
      ContentValues values = new ContentValues();
      values.put("_id", trackingId);
      values.put("is_package", isPackage);
      values.put("hidden", 1);
      values.put("created", createdDate);
      // A null or empty subject leaves the name column unset rather than storing an empty string.
      if (name != null && !name.isEmpty()) {
        values.put("name", name);
      }
      context.getContentResolver().insert(
          Uri.parse(TrackingGlobals.CONTENT_URI + "/201"), values);
    }
  }

  private void notifyUi() {
    context.getContentResolver().notifyChange(
        Uri.parse(TrackingGlobals.CONTENT_URI + "/101"), null);
  }
}
