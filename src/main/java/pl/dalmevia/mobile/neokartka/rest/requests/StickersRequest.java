/*
 * Fetches the list of clipart images as a RoboSpice request. loadDataFromNetwork builds the URL
 * with a locale query parameter and posts a JSON body whose flags pick cliparts only. The response
 * body is deserialized into a Sticker.StickerContainer, using the RestTemplate that
 * getRestTemplate() returns from the SpringAndroidSpiceRequest base class.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;

import pl.dalmevia.mobile.neokartka.rest.entities.CategoryImagesListRequest;
import pl.dalmevia.mobile.neokartka.rest.entities.Sticker;

public class StickersRequest extends SpringAndroidSpiceRequest<Sticker.StickerContainer> {

    public StickersRequest() {
        // The result class passed here must match the type returned by loadDataFromNetwork and the
        // class given to exchange below.
        super(Sticker.StickerContainer.class);
    }

    @Override
    public Sticker.StickerContainer loadDataFromNetwork() throws Exception {

        // Uri
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl("https://www.post.example/");
        uriBuilder.path("scmobile/image/listImages");

        uriBuilder.queryParam("locale", "PL");
        String uri = uriBuilder.build().toUriString();

        // Headers

        HttpHeaders requestHeaders = new HttpHeaders();
        // The JSON content type tells the RestTemplate to serialize the body object as JSON rather
        // than as a form or plain text.
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        // Body
        CategoryImagesListRequest body = new CategoryImagesListRequest();
        // clipart is true while frame and template are false, so one call asks only for cliparts;
        // a similar request with other flags would be needed for frames or templates.
        body.clipart = true;
        body.frame = false;
        body.template = false;

        // Entity
        HttpEntity<CategoryImagesListRequest> httpEntity = new HttpEntity<CategoryImagesListRequest>(body, requestHeaders);

        // Exchange
        return getRestTemplate().exchange(uri, HttpMethod.POST, httpEntity, Sticker.StickerContainer.class).getBody();
    }
}
