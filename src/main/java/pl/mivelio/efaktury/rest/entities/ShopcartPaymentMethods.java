/*
 * Gson target holding a code, a message and the list of MailboxPaymentMethod entries read from the
 * projectItem key.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ShopcartPaymentMethods {
	
	@SerializedName("code")
	public String code;
	
	@SerializedName("message")
	public String message;
	
	@SerializedName("projectItem")
	public ArrayList<MailboxPaymentMethod> paymentMethods;
}
