/*
 * Callbacks reporting a fetch's success or failure with an int reason.
 */
package pl.renririo.cyvarix.modules.tracking.processors;

public interface TrackingFetchListener {

	public void onFetchSuccess(int why);
	public void onFetchFailed(int why);
}
