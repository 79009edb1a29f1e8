/*
 * Request body listing the order numbers whose statuses are wanted; numbers are appended in call
 * order and serialized under the orderNrs key.
 */
package pl.dalmevia.mobile.neokartka.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StatusesListRequest {

    private static final String FIELD_ORDER_NRS = "orderNrs";

    @SerializedName(FIELD_ORDER_NRS)
    private ArrayList<String> orderNos = new ArrayList<>();

    public StatusesListRequest() {

    }

    public void addOrderNo(String orderNo) {
        orderNos.add(orderNo);

    }
}
