package pl.dalmevia.mobile.neokartka.listener;

/**
 * Told when the user taps the container outside the collage.
 */
public interface CollageContainerListener {
	void onOutOfCollageTap();
}
