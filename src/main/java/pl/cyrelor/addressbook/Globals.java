/*
 * Holds two static final constants, one String and one int.
 */
package pl.cyrelor.addressbook;

public class Globals {

	public static final String MAILBOX_CALLED = "MAILBOX_CALLED";
	public static final int LOADER_GROUPS = 1103;
}
