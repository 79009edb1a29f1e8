/*
 * Callback through which tasks hand a parsed JSON reply back to their caller, along with string
 * constants naming the reply's keys and known values. Keys identify fields such as result, session
 * id, user type and error details, while values list the result flags, user types and error
 * message codes to compare against. Implementations receive one call per completed request and can
 * branch on requestId.
 */
package com.futuremind.payments.skycashtasks;

import org.json.JSONObject;

public interface SkyCashResponseListener {

	/**
	 * Constants named JSON_KEY_* are field names to read from a reply object; JSON_VALUE_* are
	 * expected contents or further field names.
	 */
	public static final String JSON_KEY_ACCOUNT_INFO = "accountInfo";

	public static final String JSON_KEY_ADDITIONALMESSAGE = "additionalMessage";

	public static final String JSON_KEY_AVAILABLEBALANCEINTICKS = "availableBalanceInTicks";
	
	/**
	 * The name differs from the key text itself, so search by value when tracing where it is read.
	 */
	public static final String JSON_KEY_DALMEVIA_ERROR = "result_error";

	public static final String JSON_KEY_CREATION_RESULT = "creationResult";
	
	public static final String JSON_KEY_DISPLAYABLEMESSAGE = "displayableMessage";
	
	public static final String JSON_KEY_DISPLAYMESSAGE = "displayMessage";

	/**
	 * Shares the text "windowName" with JSON_KEY_WINDOWNAME, so both constants address the same
	 * field.
	 */
	public static final String JSON_KEY_DISPLAYMESSAGE_TITLE = "windowName";

	public static final String JSON_KEY_ERRORMESSAGE = "errorMessage";

	public static final String JSON_KEY_ERRORPARAMETERS = "errorParameters";
	
	public static final String JSON_KEY_ERROR_MESSAGE_ID = "error_message_id";

	public static final String JSON_KEY_GETBACK = "getBack";

	public static final String JSON_KEY_RESULT = "result";
	
	public static final String JSON_KEY_SESSIONID = "sessionId";

	public static final String JSON_KEY_USERTYPE = "userType";

	public static final String JSON_KEY_WINDOWNAME = "windowName";
	
	/**
	 * Error codes below are plain strings; comparing them with equals is case-sensitive.
	 */
	public static final String JSON_VALUE_ACCOUNTEXISTS = "accountExists";
	
	public static final String JSON_VALUE_ACCOUNT_ALREADY_OWNED_MSG = "ACCOUNT_ALREADY_OWNED_MSG";
	
	public static final String JSON_VALUE_ACCOUNT_FROZEN_MSG = "ACCOUNT_FROZEN_MSG";
	
	public static final String JSON_VALUE_ACCOUNT_LOCKED_MSG = "ACCOUNT_LOCKED_MSG";
	
	public static final String JSON_VALUE_BAD_ACCOUNT_ID_MSG = "BAD_ACCOUNT_ID_MSG";

	public static final String JSON_VALUE_CAPTCHA_REQUIRED_MSG = "CAPTCHA_REQUIRED_MSG";

	public static final String JSON_VALUE_COMMUNICATION_PROBLEM_MSG = "COMMUNICATION_PROBLEM_MSG";
	
	public static final String JSON_VALUE_INVALID_SESSION_ID_MSG = "INVALID_SESSION_ID_MSG";

	/**
	 * Despite the VALUE prefix, this and the next three constants name reply fields ("image",
	 * public key, validity timestamp, algorithm).
	 */
	public static final String JSON_VALUE_KEY = "image";
	
	public static final String JSON_VALUE_KEY_PUBLIC_KEY="publicKey";
	
	public static final String JSON_VALUE_KEY_VALID_TILL_TIMESTAMP = "validTillTimestamp";

	public static final String JSON_VALUE_KEY_CRYPTO_ALGORITHM="cryptoAlgorithm";

	public static final String JSON_VALUE_MAX_SESSIONS_OPEN_MSG = "MAX_SESSIONS_OPEN_MSG";

	/**
	 * Same text as SkyCashLoginAsyncTask.ERROR_NOT_AUTHORIZED.
	 */
	public static final String JSON_VALUE_NOT_AUTHORIZED_MSG = "NOT_AUTHORIZED_MSG";
	
	public static final String JSON_VALUE_NOTOK = "notOk";
	
	/**
	 * Note the capital O; "ok" or "OK" would not match with equals.
	 */
	public static final String JSON_VALUE_OK = "Ok";

	public static final String JSON_VALUE_PROTOCOL_ERROR_MSG = "PROTOCOL_ERROR_MSG";
	
	public static final String JSON_VALUE_REGISTEREDUSER = "accountUser";

	public static final String JSON_VALUE_SYSTEM_ERROR_MSG = "SYSTEM_ERROR_MSG";
	
	public static final String JSON_VALUE_UNREGISTEREDUSER = "unregisteredUser";

	/**
	 * requestId lets one listener serve several tasks and tell which request the response belongs
	 * to.
	 */
	void setResponse(JSONObject response, int requestId);

}
