/*
 * Maps JSON key "others" to a UserSelf; getUser returns it, or null if the key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.model.entity.UserSelf;

public class LoginResp extends BaseResp{

    @Expose
    @SerializedName("others")
    private UserSelf userSelf;

    public UserSelf getUser() {
        return userSelf;
    }
}
