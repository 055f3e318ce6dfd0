/*
 * Gson fills the three envelope fields from result_code, err_num and err_msg; subclasses such as
 * OrdersResp add the payload fields, and a missing key leaves its field 0 or null.
 */
package space.cymeria.cab.model.resp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every server answer; result code 1 is success.
 */
public class BaseResp {

    @Expose
    @SerializedName("result_code")
    private int resultCode;

    @Expose
    @SerializedName("err_num")
    private int errNum;

    @Expose
    @SerializedName("err_msg")
    private String errMsg;

    public int getResultCode() {
        return resultCode;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
