/*
 * Maps the JSON array under key "others" to an ArrayList of User; getUsers returns null, not an
 * empty list, when the key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import space.cymeria.cab.model.entity.User;

public class ProfilesResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private ArrayList<User> users;

    public ArrayList<User> getUsers() {
        return users;
    }
}
