package pl.renririo.cyvarix.modules.offices.rest.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the rating reply: the action the server carried out (1 add, 2 change, 3 delete).
 */
public class Body implements Serializable {

    @SerializedName("action")
    private int action;

    public int getAction() {
        return action;
    }
}
