package space.cymeria.longcnn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.clib.third.MD5;

public class JSONMsg {
    /**
     * Seeded with the class-load time in milliseconds and bumped once per message, so each message
     * in this process gets a different number to hash.
     */
    private static long ID_BASE = System.currentTimeMillis();
    //msg type 1 心跳包 -- client 请求服务器
    public static final int TYPE_HEART_BEAT = 1;
    //msg type 2 带正常回应的发送包 -- client 响应服务器
    public static final int TYPE_RESPONSE = 2;
    //msg type 3 带回应的发送包 -- server 规定可接单司机处理
    public static final int TYPE_CLIENT_ACCEPTED = 3;
    //msg type 4 driver 更新位置
    public static final int TYPE_DRIVER_UPDATE_LOCATION = 4;
    //msg type 5 client 下单
    public static final int TYPE_CLIENT_ORDER = 5;
    //msg type 6 server 排序司机-通知司机上班竞争派单
    public static final int TYPE_NOTICE_DRIVER = 6;
    //msg type 7 server 通知用户鉴权信息过期
    public static final int TYPE_AUTH_EXPIRED = 7;
    //msg type 8 client 改单
    public static final int TYPE_CLIENT_CHANGE_ORDER = 8;
    //msg type 9 司机请求改单
    public static final int TYPE_DRIVER_CHANGE_ORDER = 9;
    //msg type 10 用户支付订单
    public static final int TYPE_CLIENT_PAYED_ORDER = 10;

    //message id: 递增时间戳的 MD5
    @Expose
    @SerializedName("id")
    private String id = null;

    /**
     * Stays 0 only if no constructor set it; 0 matches none of the TYPE_ constants.
     */
    @Expose
    @SerializedName("type")
    private int type = 0;

    public JSONMsg(int type){
        this.type = type;
        // Bump before hashing so every instance hashes a new number, e.g. a base of 1000 gives MD5
        // of "1001".
        ++ID_BASE;
        id = MD5.encode(String.valueOf(ID_BASE));
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getType(){
        return this.type;
    }
}
