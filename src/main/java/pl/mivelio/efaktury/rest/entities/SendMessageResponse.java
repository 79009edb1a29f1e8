/*
 * Reads the reply to a send request: a status, a result type and subtype, and two optional result
 * blocks for PPOST and EPOST. Each block holds a total price and per-recipient summary items, and
 * the PPOST block also carries printing details. Fields of ErrorResponse are inherited, and Status
 * lists the known status strings.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SendMessageResponse extends ErrorResponse {

	@SerializedName("status")
	public String status;

	@SerializedName("resultType")
	public String type;

	@SerializedName("messageSubType")
	public String subType;
	
	@SerializedName("ppostResult")
	public PpostResult ppostResult;
	
	@SerializedName("epostResult")
	public EpostResult epostResult;
	
	public static class PpostResult {
		/**
		 * Boxed Float and Integer fields stay null when their key is absent, so a missing price is
		 * distinct from 0.
		 */
		@SerializedName("totalPrice")
		public Float price;
		
		@SerializedName("itemsSummary")
		public ArrayList<SummaryItem> summaryItems;
		
		@SerializedName("printingSpecification")
		public PrintSpecification printSpecification;
		
		public static class PrintSpecification {
			@SerializedName("printMode")
			public String printMode;
			
			@SerializedName("printColor")
			public String color;
			
			@SerializedName("pageFormat")
			public String pageFormat;
			
			@SerializedName("sheetsCount")
			public Integer sheets;
			
			@SerializedName("pagesCount")
			public Integer pages;
		}
		
	}
	
	public static class EpostResult {
		@SerializedName("totalPrice")
		public Float price;
		
		@SerializedName("itemsSummary")
		public ArrayList<SummaryItem> summaryItems;
	}
	
	public static class SummaryItem {	
		@SerializedName("deliveryQuality")
		public String deliveryQuality;
		
		@SerializedName("addressLine")
		public String addressLine;
		
		@SerializedName("itemPrice")
		public Float itemPrice;
		
		@SerializedName("recipientId")
		public String recipientId;
		
		@SerializedName("displayName")
		public String displayName;
		
		@SerializedName("messageServiceCategory")
		public String serviceCategory;
	}
	
	/**
	 * These are plain constants, not an enum, so compare them with status using equals.
	 */
	public static class Status {
		public static final String SUCCESS = "SUCCESS";
		public static final String PAYMENT_REQUIRED = "PAYMENT_REQUIRED";
		public static final String VIOLATED_RULE = "VIOLATED_RULE";
		public static final String OTHER_ERROR = "OTHER_ERROR";
	}
}
