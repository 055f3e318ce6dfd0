/*
 * Reads a float rating from JSON key "others"; a missing key leaves the value at 0.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RatingResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private float rating;

    public float getRating() {
        return rating;
    }
}
