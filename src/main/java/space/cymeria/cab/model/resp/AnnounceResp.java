/*
 * Holds the Announce that Gson reads from the JSON key "others"; getAnnounce returns null when
 * that key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.model.entity.Announce;

public class AnnounceResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private Announce announce;

    public Announce getAnnounce() {
        return announce;
    }
}
