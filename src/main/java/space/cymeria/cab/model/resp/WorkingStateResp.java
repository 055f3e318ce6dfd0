/*
 * Reads a boolean under JSON key "others"; isWorking reports false when that key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WorkingStateResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private boolean isWorking;

    public boolean isWorking() {
        return isWorking;
    }
}
