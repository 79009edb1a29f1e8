/*
 * Fetches the card service's category list as a RoboSpice request and returns it filtered and
 * sorted. loadDataFromNetwork builds a GET URL and adds the locale's upper-cased language code as
 * a query parameter when a locale was given. It sends the request with a JSON content type through
 * the service's RestTemplate. It then passes the received array to getProperCategories, which
 * drops categories on the "INVISIBLE" channel and orders the rest by their order field.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;

import pl.dalmevia.mobile.neokartka.rest.entities.CategoriesListResponse;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;

public class CategoriesRequest extends SpringAndroidSpiceRequest<Category[]> {

    private static final String TAG = "CategoriesRequest";
    /**
     * Its language selects the categories' language. When it is null, the request is sent with no
     * locale parameter.
     */
    private Locale locale;

    public CategoriesRequest(Locale locale) {
        super(Category[].class);
        this.locale = locale;
    }

    @Override
    public Category[] loadDataFromNetwork() throws Exception {
        UriComponentsBuilder urlBuilder =  UriComponentsBuilder.fromHttpUrl("https://www.cardservice.example/");
        urlBuilder.path("scmobile/category/listCategories");

        if(locale != null){
            Log.d(TAG, String.format("Locale is set to %s", locale.getLanguage()));
            // For example, a Polish locale has language "pl", which is sent as locale=PL.
            urlBuilder.queryParam("locale", locale.getLanguage().toUpperCase());
        }

        String urlString = urlBuilder.build().toUriString();
        Log.d(TAG, String.format("Sending request to %s", urlString));

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        Log.d(TAG, String.format("HTTP Headers are set to %s", requestHeaders.toString()));

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

        CategoriesListResponse response = getRestTemplate().
                                                exchange(urlString, HttpMethod.GET, requestEntity, CategoriesListResponse.class).
                                                getBody();

        Log.d(TAG, String.format("Received %d categories", response.getCategories().length));

        return getProperCategories(response.getCategories());
    }

    /**
     * Copies the array into an ArrayList because the list from Arrays.asList has a fixed size and
     * cannot remove elements.
     */
    private Category[] getProperCategories(Category[] categoriesArray) {
        List<Category> categories = new ArrayList<Category>(Arrays.asList(categoriesArray));

        for(int i=0; i<categories.size(); i++){
            if(categories.get(i).getChannel().equals("INVISIBLE")){
                categories.remove(i);
                // Steps the index back after a removal so the element that shifted into slot i is
                // checked too. With two "INVISIBLE" entries in a row, both are removed.
                i--;
            }
        }

        Collections.sort(categories, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2){
                // Sorts ascending by order: orders 3 and 1 give 2, so the category with order 1
                // comes first. Collections.sort is stable, so categories with equal order keep the
                // server's sequence.
                return o1.order - o2.order;
            }
        });

        // Sized exactly to the remaining categories, so toArray fills this array in place and the
        // method returns it.
        categoriesArray = new Category[categories.size()];
        categories.toArray(categoriesArray);

        return categoriesArray;
    }

}
