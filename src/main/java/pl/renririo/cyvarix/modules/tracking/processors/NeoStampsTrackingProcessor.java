/*
 * Downloads the account's registered stamps page by page over REST and inserts each one not yet
 * visible as a hidden tracking row through the content provider, then notifies observers. prepare
 * must supply the token and RestTemplate before invoke. invoke resets the stamp list,
 * downloadStamps fills it and saveStampsToDb consumes it.
 */
package pl.renririo.cyvarix.modules.tracking.processors;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.authentication.AccountUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.modules.tracking.GetTrackingsRequest;
import pl.renririo.cyvarix.modules.tracking.neostamp.NeoStamp;
import pl.renririo.cyvarix.modules.tracking.neostamp.NeoStampUtils;
import pl.renririo.cyvarix.modules.tracking.neostamp.NeoStampsContainer;

public class NeoStampsTrackingProcessor implements TrackingProcessor {

  private static final String CYVARIX_API_ENDPOINT = "https://www.mail-service.example/scmobile";
  /**
   * RestTemplate fills {token} and {maxSearchResults} in order from the trailing exchange
   * arguments.
   */
  private static final String NEOSTAMPS_ENDPOINT =
      "/order/clientRegisteredStamps?token={token}&maxSearchResults={maxSearchResults}";
  private static final String LAST_R_PARAM = "&lastRNumber={lastR}";
  private static final int MAX_RESULTS = 100;
  private Context cxt;

  private String token;
  private ArrayList<NeoStamp> stamps;
  private RestTemplate restTemplate;

  public void prepare(String token, RestTemplate restTemplate) {
    this.token = token;
    this.restTemplate = restTemplate;
  }

  @Override
  public void invoke(Context cxt) {
    this.cxt = cxt;
    // This check runs before the prepare check, so with no account invoke returns silently even if
    // prepare was never called.
    Account account = AccountUtils.getAccount(cxt);
    if (account == null) {
      return;
    }

    if (token == null || restTemplate == null) {
      throw new IllegalStateException("Must call prepare() first");
    }

    // A fresh list on each call keeps stamps from a previous run from being inserted again.
    stamps = new ArrayList<>();

    downloadStamps();
    saveStampsToDb();
  }

  private void downloadStamps() {
    HttpHeaders requestHeaders = new HttpHeaders();
    requestHeaders.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<Object> requestEntity = new HttpEntity<Object>(null, requestHeaders);

    // Paging cursor: null requests the first page; after that it holds the trackingId of the last
    // stamp in the previous batch.
    String lastRlastSearchResult = null;
    boolean more = true;
    // Stops when the server reports more as false or returns no body or items block. For example,
    // pages of 100, 100 and 50 with more set to true, true, false give three requests and 250
    // stamps.
    while (more) {
      NeoStampsContainer stampsBatch = getStampsBatch(requestEntity, lastRlastSearchResult);
      if (stampsBatch != null && stampsBatch.container != null) {
        if (stampsBatch.container.stamps != null) {
          stamps.addAll(stampsBatch.container.stamps);
        }
        more = stampsBatch.container.more;
      } else {
        more = false;
      }

      if (more) {
        lastRlastSearchResult =
            stampsBatch.container.stamps.get(stampsBatch.container.stamps.size() - 1).trackingId;
      }
    }
  }

  private NeoStampsContainer getStampsBatch(HttpEntity<Object> requestEntity,
      String lastRlastSearchResult) {
    String url;
    // The first page uses the two-variable template; later pages add lastRNumber, so the argument
    // count matches the placeholders.
    if (lastRlastSearchResult == null) {
      url =
          CYVARIX_API_ENDPOINT.concat(NEOSTAMPS_ENDPOINT);

      // Sent as a POST with an empty JSON-typed body; all parameters travel in the query string.
      return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
          NeoStampsContainer.class, token, String.valueOf(MAX_RESULTS)).getBody();
    } else {
      url =
          CYVARIX_API_ENDPOINT.concat(NEOSTAMPS_ENDPOINT).concat(LAST_R_PARAM);
      return restTemplate.exchange(url, HttpMethod.POST, requestEntity,
          NeoStampsContainer.class, token, String.valueOf(MAX_RESULTS), lastRlastSearchResult)
          .getBody();
    }
  }


  private void saveStampsToDb() {
    for (NeoStamp stamp : stamps) {
      // Visibility is checked against the stripped id, the same form stored in _id, so
      // already-visible trackings are skipped.
      if (!GetTrackingsRequest.isVisible(NeoStampUtils.prepareTrackingId(stamp.trackingId), cxt)) {

        ContentValues values = new ContentValues();
        values.put("neostamp_owner_login", AccountUtils.getAccount(cxt).name);
        values.put("is_neostamp", 1);
        values.put("hidden", 1);
        values.put("neostamp_state", stamp.state);
        values.put("_id", NeoStampUtils.prepareTrackingId(stamp.trackingId));
        values.put("neostamp_should_be_visible", 1);
        values.put("name", cxt.getString(R.string.stamp_no, stamp.stampId));

        cxt.getContentResolver().insert(
            Uri.parse(CyvarixProvider.CONTENT_URI + "/201"), values);
      }
    }
    // Observers are notified once after the loop, even when nothing was inserted.
    notifyUi();
  }

  private void notifyUi() {
    cxt.getContentResolver().notifyChange(
        Uri.parse(CyvarixProvider.CONTENT_URI + "/101"), null);
  }

}
