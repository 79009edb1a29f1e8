/*
 * One consent entry: an agreement id and whether it is accepted. ConsentsRequest posts a list of
 * these entries.
 */
package pl.cyvarix.common.authentication.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class UserConsent implements Serializable{

    @SerializedName("agreement_id") public String agreementId;
    /**
     * Serialized under the key "status", not under the Java field name.
     */
    @SerializedName("status") public boolean agreementStatus;

    public UserConsent(){}

    public UserConsent(String agreementId, boolean agreementStatus){
        this.agreementId = agreementId;
        this.agreementStatus = agreementStatus;
    }


}
