/*
 * Maps one order to and from JSON whose top-level key "orders" holds an array of order objects.
 * The string constructor reads only the first element of that array, copying each string field
 * whose key is present and building OrderPrice and OrderCartItem lists from the nested "payments"
 * and "items" arrays. toJSONObject goes the other way and writes the current fields as a
 * single-element "orders" array. Between the two, the state lives in private fields behind
 * synchronized getters and setters; the parsing constructor and toJSONObject take no lock.
 */
package pl.dalmevia.mobile.neokartka.service.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponse
{
	/**
	 * The JSON keys are shared by the constructor and toJSONObject, so changing one renames the
	 * field on both the read side and the write side.
	 */
	public static final String	OR_MAIN					= "orders";
	public static final String	OR_SYMBOL				= "symbol";
	public static final String	OR_HASH					= "hash";
	public static final String	OR_CREATED				= "created";
	public static final String	OR_PAYMENT				= "payment";
	public static final String	OR_PAYMENTS				= "payments";
	public static final String	OR_ORDERSTATUS			= "orderStatus";
	public static final String	OR_DELIVERYSTATUS		= "deliveryStatus";
	public static final String	OR_PAYMENTSTATUS		= "paymentStatus";
	public static final String	OR_FIRSTNAME			= "firstName";
	public static final String	OR_LASTNAME				= "lastName";
	public static final String	OR_EMAIL				= "email";
	public static final String	OR_PHONE				= "phone";
	public static final String	OR_POSTCODE				= "postcode";
	public static final String	OR_CITY					= "city";
	public static final String	OR_COUNTRY				= "country";
	public static final String	OR_INVOICE				= "invoice";
	public static final String	OR_COMPANYINVOICE		= "companyInvoice";
	public static final String	OR_COMPANYNAME			= "companyName";
	public static final String	OR_VATREGNO				= "vatRegNo";
	public static final String	OR_ITEMS				= "items";
	public static final String	OR_CHANNEL				= "channel";
	public static final String	OR_CHANNELVERSION		= "channelVersion";

	/**
	 * Replaced by a new object on every toJSONObject call; it only holds the most recent result.
	 */
	private JSONObject			orJsonObject;

	/**
	 * Leaves payments and items null, so setPayments and setItems must run before toJSONObject,
	 * whose loops iterate both lists.
	 */
	public OrderResponse()
	{

	}

	/**
	 * Neither the parsing constructor nor toJSONObject reads or writes this value.
	 */
	public int	_id;
	private String	symbol;
	private String	hash;
	private String	created;
	private String	payment;
	private String	orderStatus;
	private String	deliveryStatus;
	private String	paymentStatus;
	private String	firstName;
	private String	lastName;
	private String	email;

	private String	phone;
	private String	postcode;
	private String	city;
	private String	country;
	private String	invoice;
	private String	companyInvoice;
	private String	companyName;
	private String	vatRegNo;
	private String	channel;
	private String	channelVersion;
	/**
	 * Filled from the nested "payments" and "items" arrays, one element per array entry, in array
	 * order.
	 */
	private ArrayList<OrderPrice> payments;
	private ArrayList<OrderCartItem> items;
	
	/**
	 * Builds {"orders":[{...}]} from the fields, with payments and items serialized through their
	 * own toJSONObject. String fields that are null are left out of the output, because org.json's
	 * put with a null value stores nothing.
	 */
	public JSONObject toJSONObject()
	{
		orJsonObject = new JSONObject();
		
		JSONObject tmpJsonObject;
		JSONArray parentJSONArray = new JSONArray();
		JSONArray childJSONArray = new JSONArray();
		JSONArray childJSONArray2 = new JSONArray();

	
		tmpJsonObject = new JSONObject();
		
		try
		{
			tmpJsonObject.put(OR_SYMBOL, symbol);
			tmpJsonObject.put(OR_HASH, hash);
			tmpJsonObject.put(OR_CREATED, created);
			tmpJsonObject.put(OR_PAYMENT, payment);
			tmpJsonObject.put(OR_ORDERSTATUS, orderStatus);
			
			// Throws a NullPointerException, which the catch does not handle, if payments was
			// never set.
			for (OrderPrice op : payments)
			{
				childJSONArray2.put(op.toJSONObject());
			}
			tmpJsonObject.put(OR_PAYMENTS, childJSONArray2);
			
			tmpJsonObject.put(OR_DELIVERYSTATUS, deliveryStatus);
			tmpJsonObject.put(OR_PAYMENTSTATUS, paymentStatus);
			tmpJsonObject.put(OR_FIRSTNAME, firstName);
			tmpJsonObject.put(OR_LASTNAME, lastName);
			tmpJsonObject.put(OR_EMAIL, email);
			tmpJsonObject.put(OR_PHONE, phone);
			tmpJsonObject.put(OR_POSTCODE, postcode);
			tmpJsonObject.put(OR_CITY, city);
			tmpJsonObject.put(OR_COUNTRY, country);
			tmpJsonObject.put(OR_INVOICE, invoice);
			tmpJsonObject.put(OR_COMPANYINVOICE, companyInvoice);
			tmpJsonObject.put(OR_COMPANYNAME, companyName);
			tmpJsonObject.put(OR_VATREGNO, vatRegNo);
			
			for (OrderCartItem i : items)
			{
				childJSONArray.put(i.toJSONObject());
			}
			tmpJsonObject.put(OR_ITEMS, childJSONArray);
			
			tmpJsonObject.put(OR_CHANNEL, channel);
			tmpJsonObject.put(OR_CHANNELVERSION, channelVersion);

			// Wraps the single order in an array so the output has the same shape that the string
			// constructor expects to read.
			parentJSONArray.put(tmpJsonObject);

			orJsonObject.put(OR_MAIN, parentJSONArray);
		}
		catch (JSONException e)
		{
			// After a JSONException the returned object may lack "orders" or be empty, because the
			// keys written so far are not rolled back.
			e.printStackTrace();
		}

		return orJsonObject;
	}

	/**
	 * Parses a response body. For example, {"orders":[{"symbol":"A1","items":[]}]} sets symbol to
	 * "A1" and leaves items empty. Every other string stays null, and any further elements of
	 * "orders" are ignored.
	 */
	public OrderResponse(String request)
	{
		// The lists are created before the try, so they are non-null even when parsing fails part
		// way through.
		payments = new ArrayList<OrderPrice>();
		items = new ArrayList<OrderCartItem>();
		
		try
		{
			JSONObject parent = new JSONObject(request);
			// Throws a JSONException if "orders" is missing or is not an array, which ends parsing
			// with every field still unset.
			JSONArray jArray = parent.getJSONArray(OR_MAIN);
			
			JSONArray jArrayPayments;
			JSONArray jArrayItems;

			// If "orders" is empty or its first element is not an object, getJSONObject throws a
			// JSONException, which the catch below handles.
			jArray.getJSONObject(0);
			// Every lookup from here on goes through optJSONObject(0), which the getJSONObject(0)
			// check above has shown to be non-null. A field is assigned only when its key is
			// present, so a missing key leaves it null.
			if (jArray.optJSONObject(0).has(OR_SYMBOL))
			{
				symbol = jArray.optJSONObject(0).getString(OR_SYMBOL);
			}
			if (jArray.optJSONObject(0).has(OR_HASH))
			{
				hash = jArray.optJSONObject(0).getString(OR_HASH);
			}
			if (jArray.optJSONObject(0).has(OR_CREATED))
			{
				created = jArray.optJSONObject(0).getString(OR_CREATED);
			}
			if (jArray.optJSONObject(0).has(OR_PAYMENT))
			{
				payment = jArray.optJSONObject(0).getString(OR_PAYMENT);
			}
			if (jArray.optJSONObject(0).has(OR_ORDERSTATUS))
			{
				orderStatus = jArray.optJSONObject(0).getString(OR_ORDERSTATUS);
			}
			if (jArray.optJSONObject(0).has(OR_PAYMENTS))
			{
				// Each payment entry is turned back into text and handed to OrderPrice's string
				// constructor. A non-object entry throws, and parsing stops with the list only
				// partly filled.
				jArrayPayments = jArray.optJSONObject(0).getJSONArray(OR_PAYMENTS);
				for (int i = 0; i < jArrayPayments.length(); i++)
				{
					payments.add(new OrderPrice(jArrayPayments.getJSONObject(i).toString()));
				}
			}
			if (jArray.optJSONObject(0).has(OR_DELIVERYSTATUS))
			{
				deliveryStatus = jArray.optJSONObject(0).getString(OR_DELIVERYSTATUS);
			}
			if (jArray.optJSONObject(0).has(OR_PAYMENTSTATUS))
			{
				paymentStatus = jArray.optJSONObject(0).getString(OR_PAYMENTSTATUS);
			}
			if (jArray.optJSONObject(0).has(OR_FIRSTNAME))
			{
				firstName = jArray.optJSONObject(0).getString(OR_FIRSTNAME);
			}
			if (jArray.optJSONObject(0).has(OR_LASTNAME))
			{
				lastName = jArray.optJSONObject(0).getString(OR_LASTNAME);
			}
			if (jArray.optJSONObject(0).has(OR_EMAIL))
			{
				email = jArray.optJSONObject(0).getString(OR_EMAIL);
			}
			if (jArray.optJSONObject(0).has(OR_PHONE))
			{
				phone = jArray.optJSONObject(0).getString(OR_PHONE);
			}
			if (jArray.optJSONObject(0).has(OR_POSTCODE))
			{
				postcode = jArray.optJSONObject(0).getString(OR_POSTCODE);
			}
			if (jArray.optJSONObject(0).has(OR_CITY))
			{
				city = jArray.optJSONObject(0).getString(OR_CITY);
			}
			if (jArray.optJSONObject(0).has(OR_COUNTRY))
			{
				country = jArray.optJSONObject(0).getString(OR_COUNTRY);
			}
			if (jArray.optJSONObject(0).has(OR_INVOICE))
			{
				invoice = jArray.optJSONObject(0).getString(OR_INVOICE);
			}
			if (jArray.optJSONObject(0).has(OR_COMPANYINVOICE))
			{
				companyInvoice = jArray.optJSONObject(0).getString(OR_COMPANYINVOICE);
			}
			if (jArray.optJSONObject(0).has(OR_COMPANYNAME))
			{
				companyName = jArray.optJSONObject(0).getString(OR_COMPANYNAME);
			}
			if (jArray.optJSONObject(0).has(OR_VATREGNO))
			{
				vatRegNo = jArray.optJSONObject(0).getString(OR_VATREGNO);
			}
			if (jArray.optJSONObject(0).has(OR_ITEMS))
			{
				// Same scheme as payments: each entry is rebuilt through OrderCartItem's string
				// constructor, and a non-object entry ends parsing.
				jArrayItems = jArray.optJSONObject(0).getJSONArray(OR_ITEMS);
				for (int i = 0; i < jArrayItems.length(); i++)
				{
					items.add(new OrderCartItem(jArrayItems.getJSONObject(i).toString()));
				}
			}
			if (jArray.optJSONObject(0).has(OR_CHANNEL))
			{
				channel = jArray.optJSONObject(0).getString(OR_CHANNEL);
			}
			if (jArray.optJSONObject(0).has(OR_CHANNELVERSION))
			{
				channelVersion = jArray.optJSONObject(0).getString(OR_CHANNELVERSION);
			}
		}
		catch (JSONException e)
		{
			// When parsing fails, fields read before the failing key keep their values and the
			// later ones stay null; the caller receives no error.
			e.printStackTrace();
		}
	}

	/**
	 * All accessors lock on this instance, so one getter or setter call never overlaps another on
	 * the same object.
	 */
	synchronized public String getSymbol()
	{
		return symbol;
	}

	synchronized public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	synchronized public String getHash()
	{
		return hash;
	}

	synchronized public void setHash(String hash)
	{
		this.hash = hash;
	}

	synchronized public String getCreated()
	{
		return created;
	}

	synchronized public void setCreated(String created)
	{
		this.created = created;
	}

	synchronized public String getPayment()
	{
		return payment;
	}

	synchronized public void setPayment(String payment)
	{
		this.payment = payment;
	}

	synchronized public String getOrderStatus()
	{
		return orderStatus;
	}

	synchronized public void setOrderStatus(String orderStatus)
	{
		this.orderStatus = orderStatus;
	}

	synchronized public String getDeliveryStatus()
	{
		return deliveryStatus;
	}

	synchronized public void setDeliveryStatus(String deliveryStatus)
	{
		this.deliveryStatus = deliveryStatus;
	}

	synchronized public String getPaymentStatus()
	{
		return paymentStatus;
	}

	synchronized public void setPaymentStatus(String paymentStatus)
	{
		this.paymentStatus = paymentStatus;
	}

	synchronized public String getFirstName()
	{
		return firstName;
	}

	synchronized public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	synchronized public String getLastName()
	{
		return lastName;
	}

	synchronized public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	synchronized public String getEmail()
	{
		return email;
	}

	synchronized public void setEmail(String email)
	{
		this.email = email;
	}

	synchronized public String getPhone()
	{
		return phone;
	}

	synchronized public void setPhone(String phone)
	{
		this.phone = phone;
	}

	synchronized public String getPostcode()
	{
		return postcode;
	}

	synchronized public void setPostcode(String postcode)
	{
		this.postcode = postcode;
	}

	synchronized public String getCity()
	{
		return city;
	}

	synchronized public void setCity(String city)
	{
		this.city = city;
	}

	synchronized public String getCountry()
	{
		return country;
	}

	synchronized public void setCountry(String country)
	{
		this.country = country;
	}

	synchronized public String getInvoice()
	{
		return invoice;
	}

	synchronized public void setInvoice(String invoice)
	{
		this.invoice = invoice;
	}

	synchronized public String getCompanyInvoice()
	{
		return companyInvoice;
	}

	synchronized public void setCompanyInvoice(String companyInvoice)
	{
		this.companyInvoice = companyInvoice;
	}

	synchronized public String getCompanyName()
	{
		return companyName;
	}

	synchronized public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	synchronized public String getVatRegNo()
	{
		return vatRegNo;
	}

	synchronized public void setVatRegNo(String vatRegNo)
	{
		this.vatRegNo = vatRegNo;
	}

	synchronized public String getChannel()
	{
		return channel;
	}

	synchronized public void setChannel(String channel)
	{
		this.channel = channel;
	}

	synchronized public String getChannelVersion()
	{
		return channelVersion;
	}

	synchronized public void setChannelVersion(String channelVersion)
	{
		this.channelVersion = channelVersion;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes show up in the next toJSONObject
	 * output.
	 */
	synchronized public ArrayList<OrderPrice> getPayments()
	{
		return payments;
	}

	/**
	 * Stores the caller's reference; later changes to that list affect this object.
	 */
	synchronized public void setPayments(ArrayList<OrderPrice> payments)
	{
		this.payments = payments;
	}

	synchronized public ArrayList<OrderCartItem> getItems()
	{
		return items;
	}

	synchronized public void setItems(ArrayList<OrderCartItem> items)
	{
		this.items = items;
	}

}
