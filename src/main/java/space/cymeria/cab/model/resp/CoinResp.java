/*
 * Carries the float that Gson reads from JSON key "others"; a missing key leaves 0.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CoinResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private float coin;

    public float getCoin() {
        return coin;
    }

}
