/*
 * Adds nothing to ErrorResponse, so it parses the same status, message and error list.
 */
package pl.mivelio.efaktury.rest.entities;

public class MessageTrashRequest extends ErrorResponse {
}
