/*
 * Supplies the Robospice service with a cache and a configured RestTemplate. Robospice calls
 * createCacheManager to get a cache that stores results through a Gson-backed persister built from
 * the application. It calls createRestTemplate to get the client used for requests. That template
 * routes connections through CyvarixClientHttpRequestFactory and adds Gson, form and string
 * converters to its default message converters.
 */
package pl.cyvarix.common.rest;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.gson.GsonObjectPersisterFactory;

import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Robospice service whose cache stores results as Gson JSON and whose RestTemplate sends requests
 * through CyvarixClientHttpRequestFactory, so HTTPS calls use a TLSv1.2 socket factory.
 */
public class CyvarixBaseSpiceService extends BaseSpiceNotificationService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // Only this one persister factory is registered, so cached results are written and read
        // back only as Gson JSON.
        cacheManager.addPersister(new GsonObjectPersisterFactory(application));
        return cacheManager;
    }

    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        // With the request factory replaced, each connection the template opens passes through
        // CyvarixClientHttpRequestFactory.prepareConnection before it is used.
        restTemplate.setRequestFactory(new CyvarixClientHttpRequestFactory(getApplicationContext()));
        GsonHttpMessageConverter jsonConverter = new GsonHttpMessageConverter();
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();

        // The three converters are appended to the template's default list rather than replacing
        // it. RestTemplate tries converters in list order, so a default converter that accepts a
        // type is chosen before these.
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(jsonConverter);
        messageConverters.add(formConverter);
        messageConverters.add(stringConverter);

        restTemplate.setMessageConverters(messageConverters);

        return restTemplate;
    }
}
