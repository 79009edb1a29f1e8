/*
 * Decides whether HTML content may be forwarded: it parses the content with Jsoup and accepts the
 * body only if every element below the body is one of seven formatting tags.
 */
package pl.mivelio.efaktury.utils;

import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class HtmlUtils {

	private static final ArrayList<String> allowedTags = new ArrayList<String>();

	static {
		allowedTags.add("p");
		allowedTags.add("b");
		allowedTags.add("strong");
		allowedTags.add("u");
		allowedTags.add("em");
		allowedTags.add("br");
		allowedTags.add("i");
	}

	/**
	 * Returns the body's inner HTML when allowed and null otherwise. For example, "<p>a
	 * <b>b</b></p>" is returned as is, while any div, img or link inside yields null.
	 */
	public static String getForwardableContent(String content) {
		Element body = Jsoup.parse(content).select("body").first();
		if (!checkIfContainsForbidden(body)) {
			return body.html();
		} else {
			return null;
		}
	}

	private static boolean checkIfContainsForbidden(Element element) {
		return checkIfContainsForbidden(element, false);
	}

	private static boolean checkIfContainsForbidden(Element element, boolean isChild) {
		if (element.children().size() > 0) {
			for (int i = 0; i < element.children().size(); i++) {
				if (checkIfContainsForbidden(element.child(i), true)) {
					return true;
				}
			}
		}

		Log.d("aaaaaa", "Tag name: " + element.tagName() + " / " + element.html() + " / " + isChild);

		if (isChild && !allowedTags.contains(element.tagName())) {
			return true;
		}

		return false;
	}
}
