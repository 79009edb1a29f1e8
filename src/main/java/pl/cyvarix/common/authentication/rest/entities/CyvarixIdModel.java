/*
 * Gson-mapped body carrying a single id under the JSON key "cyvarix_id". CyvarixIdRequest both
 * posts this type and reads it back.
 */
package pl.cyvarix.common.authentication.rest.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("unused")
public class CyvarixIdModel implements Serializable{

    @SerializedName("cyvarix_id") public String cyvarixId;

    public CyvarixIdModel(){}

    public CyvarixIdModel(String cyvarixId) {
        this.cyvarixId = cyvarixId;
    }


}
