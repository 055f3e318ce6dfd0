/*
 * A position report that Gson writes as token, lat, lng and cab_type. The message type is fixed by
 * the JSONMsg constructor, so callers give only the session token, the coordinates and the cab
 * type.
 */
package space.cymeria.longcnn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A driver's position report.
 */
public class LocMsg extends JSONMsg {
    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lng")
    private double lng;

    @Expose
    @SerializedName("cab_type")
    private int cabType;

    public LocMsg(String token, double lat, double lng, int cabType) {
        super(TYPE_DRIVER_UPDATE_LOCATION);
        this.token = token;
        this.lat = lat;
        this.lng = lng;
        this.cabType = cabType;
    }
}
