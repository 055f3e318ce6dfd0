/*
 * Maps JSON key "others" to one User; getUser returns null when the key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.model.entity.User;

public class ProfileResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private User user;

    public User getUser() {
        return user;
    }
}
