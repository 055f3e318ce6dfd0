/*
 * Read-only holder for a driver's id and coordinates, filled by Gson from the JSON keys uid, lat
 * and lng; a key missing from the JSON leaves its field zero.
 */
package space.cymeria.cab.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A driver's last reported position.
 */
public class DriverLoc extends BaseEntity {

    @Expose
    @SerializedName("uid")
    private long uid;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lng")
    private double lng;

    public long getUid() {
        return uid;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
