/*
 * Wraps the DriverLoc list that Gson parses from the JSON array under key "others". It also offers
 * a setter, so callers can replace the list after parsing.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import space.cymeria.cab.model.entity.DriverLoc;

public class DriverLocResp extends BaseResp {

    /**
     * Stays null, not empty, when "others" is missing or is JSON null, so callers must check for
     * null before iterating.
     */
    @Expose
    @SerializedName("others")
    private ArrayList<DriverLoc> locs = null;

    public ArrayList<DriverLoc> getLocs() {
        return locs;
    }

    public void setLocs(ArrayList<DriverLoc> locs) {
        this.locs = locs;
    }

}
