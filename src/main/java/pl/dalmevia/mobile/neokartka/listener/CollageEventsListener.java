package pl.dalmevia.mobile.neokartka.listener;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;

/**
 * Taps on the collage's fields and texts, as CollageArea reports them.
 */
public interface CollageEventsListener {
	void onEmptyCollageItemClicked(CollageItem item);

	void onEditCollageItemClicked(CollageItem item);

	void onEditCollageTextItemClicked(CollageTextItem item);

	void onTextFieldParamsRestored();
}
