/*
 * Holds the Intent extra keys shared by the REST communication service and its callers. Each key
 * is the interface's simple name plus a suffix, so COMMAND_EXTRA_SINGLE is
 * "RestComunicationServiceContract.COMMAND_EXTRA".
 */
package pl.dalmevia.mobile.neokartka.service;

public interface RestComunicationServiceContract {
    String TAG = RestComunicationServiceContract.class.getSimpleName();
    String SERVICE_CALLBACK_EXTRA = TAG + ".SERVICE_CALLBACK_EXTRA";
    String BUNDLE_TEXT_EXTRA = TAG + ".BUNDLE_TEXT_EXTRA";
    String JSON_BUNDLE_TEXT_EXTRA = TAG + ".JSON_BUNDLE_TEXT_EXTRA";
    String COMMAND_EXTRA_SINGLE = TAG + ".COMMAND_EXTRA";
    String COMMAND_EXTRA_MULTIPLE = TAG + ".COMMAND_EXTRA_MULTIPLE";
    String COMMAND_EXTRA_ITEM = TAG + ".COMMAND_EXTRA_ITEM";
    String COMMAND_EXTRA_ID = TAG + ".COMMAND_EXTRA_ID";
    String COMMAND_EXTRA_URL_ENCODED_REQUEST = TAG + ".COMMAND_EXTRA_URL_ENCODED_REQUEST";
    String COMMAND_EXTRA_IMAGE_PATH = TAG + ".COMMAND_EXTRA_IMAGE_PATH";
}
