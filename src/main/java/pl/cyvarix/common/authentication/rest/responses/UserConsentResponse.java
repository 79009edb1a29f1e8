package pl.cyvarix.common.authentication.rest.responses;

/**
 * Answer of the consents endpoint; the app reads nothing from it.
 */
public class UserConsentResponse {
}
