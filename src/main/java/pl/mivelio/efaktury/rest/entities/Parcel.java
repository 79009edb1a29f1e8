/*
 * Models a parcel message as a Gson-mapped bean. It adds size, value, cash-on-delivery,
 * confirmation and post-office fields on top of the fields inherited from ReceivedMessage, and
 * each field is bound to a JSON key by @SerializedName. Each of the three post offices (departure,
 * destination and actual departure) arrives as two separate address lines. The matching *Combined
 * getter joins those two lines on demand and stores nothing. Gson skips the three transient
 * strings, so they hold only what their own setters put there. Two nested classes hold fixed
 * string values for mailbox status and confirmation type.
 */
package pl.mivelio.efaktury.rest.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Gson also reads the fields declared in ReceivedMessage and rejects two fields with the same JSON
 * name in one class hierarchy. Every key here must therefore stay distinct from inherited keys
 * such as id, subject or messageType.
 */
public class Parcel extends ReceivedMessage {

	@SerializedName("parcelDescription")
	private String description;
	
	@SerializedName("parcelCarefully")
	private boolean carefully;
	
	@SerializedName("parcelCheckContent")
	private boolean checkContent;
	
	@SerializedName("parcelHeight")
	private int height;
	
	@SerializedName("parcelWidth")
	private int width;
	
	@SerializedName("parcelDepth")
	private int depth;
	
	@SerializedName("parcelOversized")
	private boolean oversized;
	
	/**
	 * This value and the other float amounts are primitives, so a key missing from the JSON leaves
	 * 0 and a real 0 cannot be told apart from an absent value.
	 */
	@SerializedName("parcelValue")
	private float value;
	
	@SerializedName("parcelWeight")
	private int weight;
	
	/**
	 * Each cash-on-delivery key is read on its own: an absent key leaves its String null or its
	 * amount 0, and nothing here requires the four to appear together.
	 */
	@SerializedName("parcelCashOnDeliveryMethod")
	private String deliveryMethod;
	
	@SerializedName("parcelCashOnDeliveryBankAccount")
	private String accountNumber;
	
	@SerializedName("parcelCashOnDeliveryAmount")
	private float deliveryCashAmount;
	
	@SerializedName("parcelCashOnDeliveryTitle")
	private String deliveryCashTitle;
	
	@SerializedName("parcelConfidential")
	private boolean confidential;
	
	@SerializedName("parcelDeliveryConfirmType")
	private String confirmType;
	
	@SerializedName("parcelDeliveryConfirmContact")
	private String confirmContact;
	
	@SerializedName("parcelPrice")
	private float parcelPrice;
	
	@SerializedName("parcelContentDescription")
	private String contentDescription;
	
	/**
	 * Post-office numbers are int, so a missing key gives 0 rather than null.
	 */
	@SerializedName("parcelDeparturePostOffice")
	private int depPostOfficeNr;
	
	@SerializedName("parcelDeparturePostOfficeName")
	private String depPostOfficeName;
	
	@SerializedName("parcelDeparturePostOfficeAdrLine1")
	private String depAddressLine1;
	
	@SerializedName("parcelDeparturePostOfficeAdrLine2")
	private String depAddressLine2;
	
	@SerializedName("parcelDestinationPostOffice")
	private int desPostOfficeNr;
	
	@SerializedName("parcelDestinationPostOfficeName")
	private String desPostOfficeName;
	
	@SerializedName("parcelDestinationPostOfficeAdrLine1")
	private String desAddressLine1;
	
	@SerializedName("parcelDestinationPostOfficeAdrLine2")
	private String desAddresLine2;
	
	/**
	 * The act* group mirrors the dep* fields under parcelActDeparture* keys; it is stored
	 * separately and has its own combined getter.
	 */
	@SerializedName("parcelActDeparturePostOffice")
	private int actDepOfficeNr;
	
	@SerializedName("parcelActDeparturePostOfficeName")
	private String actDepOfficeName;
	
	@SerializedName("parcelActDeparturePostOfficeAdrLine1")
	private String actDepAddressLine1;
	
	@SerializedName("parcelActDeparturePostOfficeAdrLine2")
	private String actDepAddressLine2;
	
	/**
	 * Kept as the raw string from the server; nothing limits it to the MailboxStatus values, so
	 * any other text is stored unchanged.
	 */
	@SerializedName("parcelMailboxStatus")
	private String parcelMailboxStatus;
	
	// additional fields
	private transient String depAddress;
	private transient String desAddress;
	private transient String actDepAddress;
	
	/**
	 * @return combined address fields
	 */
	public String getDepAddressCombined() {
		if (depAddressLine1 == null) {
			return depAddressLine2 == null ? "" : depAddressLine2;
		} else if (depAddressLine2 == null) {
			return depAddressLine1;
		} else {
			String addr = depAddressLine1 + " ";
			addr += depAddressLine2;
			return addr;
		}
	}

	/**
	 * @return combined address fields
	 */
	public String getDestAddressCombined() {
		// Follows the same rule as the departure version, applied to desAddressLine1 and
		// desAddresLine2: both null gives "", one null gives the other line, and both set gives
		// them joined by a space.
		if (desAddressLine1 == null) {
			return desAddresLine2 == null ? "" : desAddresLine2;
		} else if (desAddresLine2 == null) {
			return desAddressLine1;
		} else {
			String addr = desAddressLine1 + " ";
			addr += desAddresLine2;
			return addr;
		}
	}
	
	/**
	 * @return combined address fields
	 */
	public String getActDepAddressCombined() {
		// Follows the same rule again, applied to actDepAddressLine1 and actDepAddressLine2.
		if (actDepAddressLine1 == null) {
			return actDepAddressLine2 == null ? "" : actDepAddressLine2;
		} else if (actDepAddressLine2 == null) {
			return actDepAddressLine1;
		} else {
			String addr = actDepAddressLine1 + " ";
			addr += actDepAddressLine2;
			return addr;
		}
	}
	
	public String getParcelMailboxStatus() {
		return parcelMailboxStatus;
	}
	
	public void setParcelMailboxStatus(String parcelMailboxStatus) {
		this.parcelMailboxStatus = parcelMailboxStatus;
	}
	
	public boolean isCarefully() {
		return carefully;
	}

	public void setCarefully(boolean carefully) {
		this.carefully = carefully;
	}

	public boolean isCheckContent() {
		return checkContent;
	}

	public void setCheckContent(boolean checkContent) {
		this.checkContent = checkContent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public boolean isOversized() {
		return oversized;
	}

	public void setOversized(boolean oversized) {
		this.oversized = oversized;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public String getDeliveryMethod() {
		return deliveryMethod;
	}

	public void setDeliveryMethod(String deliveryMethod) {
		this.deliveryMethod = deliveryMethod;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public float getDeliveryCashAmount() {
		return deliveryCashAmount;
	}

	public void setDeliveryCashAmount(float deliveryCashAmount) {
		this.deliveryCashAmount = deliveryCashAmount;
	}

	public String getDeliveryCashTitle() {
		return deliveryCashTitle;
	}

	public void setDeliveryCashTitle(String deliveryCashTitle) {
		this.deliveryCashTitle = deliveryCashTitle;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public void setConfidential(boolean confidential) {
		this.confidential = confidential;
	}

	public String getConfirmType() {
		return confirmType;
	}

	public void setConfirmType(String confirmType) {
		this.confirmType = confirmType;
	}

	public String getConfirmContact() {
		return confirmContact;
	}

	public void setConfirmContact(String confirmContact) {
		this.confirmContact = confirmContact;
	}

	public float getParcelPrice() {
		return parcelPrice;
	}

	public void setParcelPrice(float parcelPrice) {
		this.parcelPrice = parcelPrice;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public void setContentDescription(String contentDescription) {
		this.contentDescription = contentDescription;
	}

	public int getDepPostOfficeNr() {
		return depPostOfficeNr;
	}

	public void setDepPostOfficeNr(int depPostOfficeNr) {
		this.depPostOfficeNr = depPostOfficeNr;
	}

	public String getDepPostOfficeName() {
		return depPostOfficeName;
	}

	public void setDepPostOfficeName(String depPostOfficeName) {
		this.depPostOfficeName = depPostOfficeName;
	}

	public String getDepAddressLine1() {
		return depAddressLine1;
	}

	public void setDepAddressLine1(String depAddressLine1) {
		this.depAddressLine1 = depAddressLine1;
	}

	public String getDepAddressLine2() {
		return depAddressLine2;
	}

	public void setDepAddressLine2(String depAddressLine2) {
		this.depAddressLine2 = depAddressLine2;
	}

	public int getDesPostOfficeNr() {
		return desPostOfficeNr;
	}

	public void setDesPostOfficeNr(int desPostOfficeNr) {
		this.desPostOfficeNr = desPostOfficeNr;
	}

	public String getDesPostOfficeName() {
		return desPostOfficeName;
	}

	public void setDesPostOfficeName(String desPostOfficeName) {
		this.desPostOfficeName = desPostOfficeName;
	}

	public String getDesAddressLine1() {
		return desAddressLine1;
	}

	public void setDesAddressLine1(String desAddressLine1) {
		this.desAddressLine1 = desAddressLine1;
	}

	public String getDesAddresLine2() {
		return desAddresLine2;
	}

	public void setDesAddresLine2(String desAddresLine2) {
		this.desAddresLine2 = desAddresLine2;
	}

	public int getActDepOfficeNr() {
		return actDepOfficeNr;
	}

	public void setActDepOfficeNr(int actDepOfficeNr) {
		this.actDepOfficeNr = actDepOfficeNr;
	}

	public String getActDepOfficeName() {
		return actDepOfficeName;
	}

	public void setActDepOfficeName(String actDepOfficeName) {
		this.actDepOfficeName = actDepOfficeName;
	}

	public String getActDepAddressLine1() {
		return actDepAddressLine1;
	}

	public void setActDepAddressLine1(String actDepAddressLine1) {
		this.actDepAddressLine1 = actDepAddressLine1;
	}

	public String getActDepAddressLine2() {
		return actDepAddressLine2;
	}

	public void setActDepAddressLine2(String actDepAddressLine2) {
		this.actDepAddressLine2 = actDepAddressLine2;
	}

	/**
	 * Returns the transient field, not getDepAddressCombined(). The two are independent and can
	 * hold different text.
	 */
	public String getDepAddress() {
		return depAddress;
	}

	public void setDepAddress(String depAddress) {
		this.depAddress = depAddress;
	}

	public String getDesAddress() {
		return desAddress;
	}

	public void setDesAddress(String desAddress) {
		this.desAddress = desAddress;
	}

	public String getActDepAddress() {
		return actDepAddress;
	}

	public void setActDepAddress(String actDepAddress) {
		this.actDepAddress = actDepAddress;
	}
	
	/**
	 * Serves only as a holder of string constants. They are compile-time constants, so callers
	 * read them as Parcel.MailboxStatus.STATUS_ACCEPTED without creating an instance.
	 */
	public class MailboxStatus {
		public static final String STATUS_ACCEPTED = "ACCEPTED";
		public static final String STATUS_ESB_EN_UPDATED = "ESB_EN_UPDATED";
		public static final String STATUS_ESB_UPDATED = "ESB_UPDATED";
		public static final String STATUS_EXPIRED = "EXPIRED";
		public static final String STATUS_REJECTED = "REJECTED";
		public static final String STATUS_WAITING_FOR_DISPATCH = "WAITING_FOR_DISPATCH";
		/**
		 * The value is PARCEL_ORDER_PAID, which differs from the constant's name, so any match
		 * against the raw status has to use this exact text.
		 */
		public static final String STATUS_ORDER_PAID = "PARCEL_ORDER_PAID";
	}
	
	/**
	 * Holds two confirmation-type strings as plain constants; the confirmType field itself is an
	 * unchecked String.
	 */
	public class ConfirmStatus {
		public static final String CONFIRM_TYPE_SMS = "SMS";
		public static final String CONFIRM_TYPE_EMAIL = "EMAIL";
	}
}
