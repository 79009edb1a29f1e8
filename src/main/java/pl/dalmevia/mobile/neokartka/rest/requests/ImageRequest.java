/*
 * Uploads a local image file as a multipart form and returns the server's ImageContainer.
 * loadDataFromNetwork adds a form converter to the service's RestTemplate. It then builds a form
 * holding the file content and an MD5 of the same file, and posts it to the image endpoint named
 * by the action. Only CREATE sends anything; any other action returns null without a network call.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.FileInputStream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import pl.dalmevia.mobile.neokartka.rest.ApiConst;
import pl.dalmevia.mobile.neokartka.rest.containers.ImageContainer;
import pl.dalmevia.mobile.neokartka.utils.Transformer;

public class ImageRequest extends SpringAndroidSpiceRequest<ImageContainer> {

    private static final String TAG = "ImageRequest";

    /**
     * Path of the local file, read twice: once as the uploaded resource and once for the hash.
     */
    private String filename;
    private ApiConst.ACTION action;
    private String key;

    public ImageRequest(ApiConst.ACTION action, String filename){
        this(action, filename, null);
    }

    public ImageRequest(ApiConst.ACTION action, String filename, String key){
        super(ImageContainer.class);
        this.action = action;
        this.filename = filename;
        this.key = key;
    }

    @Override
    public ImageContainer loadDataFromNetwork() throws Exception {
        // Registers the form converter so the MultiValueMap body can be written as multipart form
        // data.
        getRestTemplate().getMessageConverters().add(new FormHttpMessageConverter());

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        requestHeaders.add("Connection", "keep-alive");

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
        map.add("imageContent", new FileSystemResource(filename));
        // The hash is computed from a separate stream over the same file and sent in its own form
        // field next to the content.
        map.add("md5", Transformer.generateMD5(new FileInputStream(filename)));

        HttpEntity<?> requestEntity = new HttpEntity<Object>(map, requestHeaders);
        // The path ends with the action's name followed by a '?' with no parameters after it.
        String urlPart = String.format("scmobile/image/%s?", action.getAction());

        switch (action){
            case CREATE:
                ImageContainer image = getRestTemplate().exchange("https://www.cardservice.example/" + urlPart,
                        HttpMethod.POST, requestEntity, ImageContainer.class).getBody();
                // A null body is turned into an exception, so the request fails instead of
                // delivering a null container.
                if(image == null){
                    throw new Exception("Image create request error.");
                }else{
                    Log.i(TAG, image.getGuid());
                    return image;
                }
            default:
                // Actions other than CREATE send nothing and yield null as the result.
                return null;
        }

    }
}
