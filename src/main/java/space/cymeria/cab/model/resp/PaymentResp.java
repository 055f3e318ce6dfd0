/*
 * Maps JSON key "others" to a single Payment; getPayment returns null when the key is absent.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.model.entity.Payment;

public class PaymentResp extends BaseResp {

    @Expose
    @SerializedName("others")
    private Payment payment;

    public Payment getPayment() {
        return payment;
    }
}
