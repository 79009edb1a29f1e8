/*
 * Fetches a parcel by id with a token-authenticated GET and stores it through
 * ParcelPersistenceModel. After a normal fetch the Boolean result is null, so success shows only
 * as the absence of an exception. A 401 returns whatever authorizeAndRepeatRequest yields instead.
 */
package pl.mivelio.efaktury.rest.requests;

import android.content.Context;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import pl.cyvarix.common.authentication.rest.requests.AuthBackedSpringRequest;
import pl.mivelio.efaktury.rest.entities.Parcel;
import pl.mivelio.efaktury.rest.models.ParcelPersistenceModel;

public class GetParcelRequest extends AuthBackedSpringRequest<Boolean> {

	/**
	 * Sent as the {id} path variable, so RestTemplate's template expansion URI-encodes it.
	 */
	private String messageId;
	private Context cxt;

	public GetParcelRequest(Context context, String messageId) {
		super(Boolean.class, context);
		this.messageId = messageId;
		this.cxt = context;
	}

	@Override
	public Boolean loadDataFromNetwork() throws Exception {
		HttpHeaders headers = new HttpHeaders();
		headers.add("Token", getToken());

		final HttpEntity<?> entity = new HttpEntity<Object>(headers);

		final ResponseEntity<Parcel> responseEntity;
		try {
			responseEntity = getRestTemplate().exchange("https://www.mailbox.example/mailboxapi/v2"
					.concat("/parcels/{id}"), HttpMethod.GET, entity,
					Parcel.class, messageId);
		} catch (HttpClientErrorException e) {
			if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
				return authorizeAndRepeatRequest();
			} else {
				throw e;
			}
		}

		// No change notification follows the save, unlike in the list requests.
		ParcelPersistenceModel.from(cxt, responseEntity.getBody()).save();

		// Returns null, not Boolean.TRUE, even though the parcel was saved.
		return null;
	}

}
