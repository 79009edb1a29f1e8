/*
 * Response to a statuses list request, carrying the server's response code and an array of Status
 * entries.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

public class StatusesListResponse {

    private static final String FIELD_RESPONSE_CODE = "code";
    public static final String FIELD_STATUSES = "ordersStatus";

    @SerializedName(FIELD_RESPONSE_CODE)
    private String responseCode;

    /**
     * Has no SerializedName, so Gson maps it by its own field name; setStatuses lets callers
     * assign the array directly.
     */
    private Status[] statuses_array;

    public StatusesListResponse() {

    }

    public void setStatuses(Status[] list) {
        this.statuses_array = list;
    }

    public Status[] getStatuses() {
        return statuses_array;
    }

    public String getResponseCode() {
        return responseCode;
    }

}
