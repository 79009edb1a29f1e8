/*
 * Holds the Intent and Bundle keys shared by the payments service and its helper; each key is this
 * interface's simple name plus a suffix, for example "PaymentsServiceContract.COMMAND_EXTRA".
 */
package pl.dalmevia.mobile.avantispayments.sevice;

/**
 * Defines the keys shared between the payments service and its callers.
 * 
 */
public interface PaymentsServiceContract {

	public static final String TAG = PaymentsServiceContract.class
			.getSimpleName();

	/**
	 * Key for the parceled ResultReceiver; the service skips any request that lacks it.
	 */
	public static final String SERVICE_CALLBACK_EXTRA = TAG
			+ ".SERVICE_CALLBACK_EXTRA";
	public static final String BUNDLE_TEXT_EXTRA = TAG + ".BUNDLE_TEXT_EXTRA";
	public static final String BUNDLE_DATA_EXTRA = TAG + ".BUNDLE_DATA_EXTRA";
	public static final String BUNDLE_INT_EXTRA = TAG + ".BUNDLE_INT_EXTRA";
	public static final String BUNDLE_HTTP_STATUS = TAG + ".BUNDLE_HTTP_STATUS";
	public static final String JSON_BUNDLE_TEXT_EXTRA = TAG + ".JSON_BUNDLE_TEXT_EXTRA";
	public static final String COMMAND_EXTRA = TAG + ".COMMAND_EXTRA";

}
