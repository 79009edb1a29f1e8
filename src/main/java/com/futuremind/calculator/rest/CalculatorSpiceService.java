/*
 * Configures the RoboSpice service used for calculator requests. Cached results are persisted as
 * JSON through Gson, and each request gets a RestTemplate that can read and write JSON, form data
 * and plain strings. The request classes obtain this template through getRestTemplate.
 */
package com.futuremind.calculator.rest;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.gson.GsonObjectPersisterFactory;

import java.util.List;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import pl.cyvarix.common.rest.BaseSpiceNotificationService;

public class CalculatorSpiceService extends BaseSpiceNotificationService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // The Gson persister factory lets cached response objects be written to storage and read
        // back as JSON.
        cacheManager.addPersister(new GsonObjectPersisterFactory(application));
        return cacheManager;
    }

    @Override
    public RestTemplate createRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        //to support GSON:
        GsonHttpMessageConverter converter = new GsonHttpMessageConverter();
        FormHttpMessageConverter converter2 = new FormHttpMessageConverter();
        StringHttpMessageConverter converter3 = new StringHttpMessageConverter();
        // The three converters are appended after the template's defaults. RestTemplate uses the
        // first converter that accepts a type, so a default converter that matches still takes
        // priority over these.
        List messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(converter);
        messageConverters.add(converter2);
        messageConverters.add(converter3);
        restTemplate.setMessageConverters(messageConverters);


        return restTemplate;
    }
}
