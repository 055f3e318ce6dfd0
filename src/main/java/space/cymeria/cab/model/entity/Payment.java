package space.cymeria.cab.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A passenger's payment for an order; is_finished is 1 once the driver has collected it.
 */
public class Payment extends BaseEntity {

    @Expose
    @SerializedName("method")
    private int method;

    @Expose
    @SerializedName("coin")
    private int coin;

    @Expose
    @SerializedName("is_finished")
    private int isFinished;

    public int getMethod() {
        return method;
    }

    public int getCoin() {
        return coin;
    }

    public int getIsFinished() {
        return isFinished;
    }
}
