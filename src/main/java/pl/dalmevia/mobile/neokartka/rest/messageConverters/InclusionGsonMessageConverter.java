package pl.dalmevia.mobile.neokartka.rest.messageConverters;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * A JSON converter that reads only the fields carrying readWith and writes only those carrying
 * writeWith, in nested objects too, so one model class can serve several calls.
 */
public class InclusionGsonMessageConverter extends GsonHttpMessageConverter {

	public InclusionGsonMessageConverter(Class<? extends Annotation> readWith, Class<? extends Annotation> writeWith) {
		super(createGson(readWith, writeWith));
	}

	static Gson createGson(Class<? extends Annotation> readWith, Class<? extends Annotation> writeWith) {
		return new GsonBuilder()
				.addDeserializationExclusionStrategy(onlyAnnotatedWith(readWith))
				.addSerializationExclusionStrategy(onlyAnnotatedWith(writeWith))
				.create();
	}

	private static ExclusionStrategy onlyAnnotatedWith(final Class<? extends Annotation> annotation) {
		return new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return f.getAnnotation(annotation) == null;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		};
	}
}
