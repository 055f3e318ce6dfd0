package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import space.cymeria.cab.model.entity.Order;

/**
 * Orders come as a JSON array under "others"; the list is null when the key is missing.
 */
public class OrdersResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private ArrayList<Order> orders;

    public ArrayList<Order> getOrders() {
        return orders;
    }
}
