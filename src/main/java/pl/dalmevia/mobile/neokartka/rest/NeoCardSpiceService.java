/*
 * Configures the background request service: results are cached through a Gson-based persister,
 * and requests go through a RestTemplate that can handle JSON, form and plain string bodies. The
 * cache manager and the template are built independently, each by its own override.
 */
package pl.dalmevia.mobile.neokartka.rest;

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

import pl.cyvarix.common.rest.BaseSpiceNotificationService;

public class NeoCardSpiceService extends BaseSpiceNotificationService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();

        // Cached request results are written and read back as JSON through Gson, using the
        // application to reach its storage.
        GsonObjectPersisterFactory gsonObjectPersisterFactory = new GsonObjectPersisterFactory(application);
        cacheManager.addPersister(gsonObjectPersisterFactory);

        return cacheManager;

    }

    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        GsonHttpMessageConverter jsonConverter = new GsonHttpMessageConverter();
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();

        // The three converters are appended after whatever converters the template already holds
        // instead of replacing them; RestTemplate tries converters in list order, so an earlier
        // converter that accepts a type is used before these.
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(jsonConverter);
        messageConverters.add(formConverter);
        messageConverters.add(stringConverter);
        restTemplate.setMessageConverters(messageConverters);

        return restTemplate;
    }
}
