/*
 * Loads predefined image items from the card service. loadDataFromNetwork reads the device locale
 * from the Context and maps it through Utils.transformLocaleIfNeeded. It builds a
 * CategoryImagesListRequest whose content depends on the type constant: a given category id, the
 * id chosen by getDefaultCategory (a separate GET of the category list), or frame-only flags. The
 * body is posted on a private RestTemplate whose only converter is Gson with a custom deserializer
 * that normalises the "images" field. A missing images array comes back as an empty array.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import pl.dalmevia.mobile.neokartka.rest.entities.CategoriesListResponse;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.CategoryImagesListRequest;
import pl.dalmevia.mobile.neokartka.rest.entities.CategoryImagesListResponse;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.utils.Utils;

public class ItemsRequest extends SpringAndroidSpiceRequest<PredefinedImageItem[]> {

    private static final String TAG = "ItemsRequest";

    /**
     * These constants choose how loadDataFromNetwork fills the request body. A type matching none
     * of them sends the body with only its defaults.
     */
    public final static int TYPE_DEFINED_CATEGORIES = 123;
    public final static int TYPE_FIRST_CATEGORY_FOUND = 124;
    public final static int TYPE_ACTIVE = 125;

    /**
     * Goes into the body only for TYPE_DEFINED_CATEGORIES; it also appears in the log line after
     * the response.
     */
    private String categoryId;
    private Context cxt;
    private int type;

    public ItemsRequest(Context cxt, int type, String categoryId) {
        super(PredefinedImageItem[].class);
        this.categoryId = categoryId;
        this.cxt = cxt;
        this.type = type;
    }

    @Override
    public PredefinedImageItem[] loadDataFromNetwork() throws Exception {
        UriComponentsBuilder builder =  UriComponentsBuilder.fromHttpUrl("https://www.cardservice.example/");
        builder.path("scmobile/image/listImages");

        // Taken from the resource configuration, so the language follows the device settings at
        // the moment the request runs.
        Locale locale = cxt.getResources().getConfiguration().locale;
		locale = Utils.transformLocaleIfNeeded(locale);

        if (locale != null){
            Log.d(TAG, String.format("Locale is set to %s", locale.getLanguage()));
            // Here the parameter is named langCode, while the category call in getDefaultCategory
            // names it locale.
            builder.queryParam("langCode", locale.getLanguage().toUpperCase());
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        Log.d(TAG, String.format("HTTP Headers are set to %s", headers.toString()));

        CategoryImagesListRequest request = new CategoryImagesListRequest();

        switch (type){
            case TYPE_DEFINED_CATEGORIES:
                request.addCategoryId(categoryId);
                break;
            case TYPE_FIRST_CATEGORY_FOUND:
                // This branch makes an extra GET for the category list before the image request is
                // posted, all on the same thread.
                request.addCategoryId(getDefaultCategory(locale).id);
                break;
            case TYPE_ACTIVE:
                // Asks only for frames, with clipart and templates switched off.
                request.clipart = false;
                request.frame = true;
                request.template = false;
                break;
        }

        String urlString = builder.build().toUriString();
        Log.d(TAG, String.format("Sending request to %s", urlString));
        Log.d(TAG, String.format("Payload for request: %s", new Gson().toJson(request)));

        HttpEntity<?> requestEntity = new HttpEntity<Object>(request, headers);

        RestTemplate restTemplate = new RestTemplate(getRestTemplate().getRequestFactory());
        // Uses only the single Gson converter below, on a template of its own, so the service's
        // converters stay.
        restTemplate.setMessageConverters(getMessageConverters());
        CategoryImagesListResponse response = restTemplate.
                                                exchange(urlString, HttpMethod.POST, requestEntity, CategoryImagesListResponse.class).
                                                getBody();
        // Returns a fresh empty array instead of null when the response carries no images.
        if (response.getImages() == null){
            PredefinedImageItem[] emptyArray = new PredefinedImageItem[0];
            return emptyArray;
        }
        Log.d(TAG, String.format("Received %d images for category %s", response.getImages().length, categoryId));


        return response.getImages();
    }

    /**
     * Returns a list holding just the configured Gson converter. setMessageConverters replaces the
     * template's whole list with it.
     */
    private List<HttpMessageConverter<?>> getMessageConverters(){
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(getConfiguredGsonConverter());
        return converters;
    }

    private GsonHttpMessageConverter getConfiguredGsonConverter(){
        // The deserializer is registered only for CategoryImagesListResponse; every other type
        // goes through Gson's default handling.
        Gson gson = new GsonBuilder().registerTypeAdapter(CategoryImagesListResponse.class, new JsonDeserializer<CategoryImagesListResponse>() {

            @Override
            public CategoryImagesListResponse deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObject = json.getAsJsonObject();
                Gson gson = new Gson();
                // Parses the whole object with a plain Gson that has no adapter registered, so
                // this call does not re-enter this deserializer. The images it fills are
                // overwritten below.
                CategoryImagesListResponse response = gson.fromJson(json, CategoryImagesListResponse.class);
                JsonElement jsonImages = jsonObject.get("images");

                // "images" may be missing, a single object or an array
                List<PredefinedImageItem> images;
                if(jsonImages==null){
                    images = new ArrayList<PredefinedImageItem>();
                }else{
                    if(jsonImages.isJsonArray()){
                        // The TypeToken keeps the generic element type, so each array entry
                        // becomes a PredefinedImageItem.
                        images = gson.fromJson(jsonImages, new TypeToken<List<PredefinedImageItem>>() {}.getType());
                    }else{
                        // A lone object, for example {"images": {...}}, becomes a one-element
                        // list.
                        PredefinedImageItem image = gson.fromJson(jsonImages, PredefinedImageItem.class);
                        images = new ArrayList<PredefinedImageItem>();
                        images.add(image);
                    }
                }
                // Sets images as an array in each of the three cases, empty when the field was
                // missing.
                response.setImages(images.toArray(new PredefinedImageItem[0]));
                return response;
            }
        }).create();


        return new GsonHttpMessageConverter(gson);
    }

    /**
     * Fetches the category list with a GET through the service's RestTemplate on the calling
     * thread. It returns the first category whose order is 0 and whose channel is not "INVISIBLE".
     */
    public Category getDefaultCategory(Locale locale){
        UriComponentsBuilder urlBuilder =  UriComponentsBuilder.fromHttpUrl("https://www.cardservice.example/");
        urlBuilder.path("scmobile/category/listCategories");

        if(locale != null){
            Log.d(TAG, String.format("Locale is set to %s", locale.getLanguage()));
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

        // Checks the categories in the server's sequence, so when several visible categories have
        // order 0, the earliest one wins.
        for(int i=0; i<response.getCategories().length; i++){
            Category cat = response.getCategories()[i];
            if(cat.order == 0){
                if(!cat.getChannel().equals("INVISIBLE")){
                    return response.getCategories()[i];
                }
            }
        }

        // Fallback when no visible category has order 0: the first category as sent, whatever its
        // order or channel.
        return response.getCategories()[0];
    }
}
