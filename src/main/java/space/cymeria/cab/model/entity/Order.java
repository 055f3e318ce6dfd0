/*
 * Carries a ride order exchanged through Gson: start, optional pass and target points with text
 * and coordinates, the requester, estimates, price, timing and a state code. Orders come either
 * from Gson or from the nested Builder, which writes fields directly and hands back its single
 * instance. Fields the Builder lacks, such as id, the address texts, the estimates and createTime,
 * are set through setters on Order itself. The ride time can also be read as a lazily cached
 * DateTime.
 */
package space.cymeria.cab.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Order extends BaseEntity {

    /**
     * Values for the state field. setState and Builder.setState accept any int and do not check it
     * against these.
     */
    public static final int ORDER_STATE_WAITING = 0;
    public static final int ORDER_STATE_CANCELED = 1;
    public static final int ORDER_STATE_ACCEPTED = 2;
    public static final int ORDER_STATE_PICKEDUP = 3;
    public static final int ORDER_STATE_FINISHED = 4;

    /**
     * The order id is a string, unlike the long ids of User and DriverInfo.
     */
    @Expose
    @SerializedName("id")
    private String id;

    /**
     * <pre>
     * description:<p/>
     * 呼叫地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("start")
    private String start;

    /**
     * <pre>
     * description:<p/>
     * 呼叫地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("start_address")
    private String startAddress;

    /**
     * <pre>
     * description:<p/>
     * 呼叫位置纬度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("start_lat")
    private double startLat;

    /**
     * <pre>
     * description:<p/>
     * 呼叫位置经度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("start_lng")
    private double startLng;

    /**
     * <pre>
     * description:<p/>
     * 途径地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("pass")
    private String pass;

    /**
     * <pre>
     * description:<p/>
     * 途径地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("pass_address")
    private String passAddress;

    /**
     * <pre>
     * description:<p/>
     * 途径位置纬度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("pass_lat")
    private double passLat = Double.MAX_VALUE;

    /**
     * <pre>
     * description:<p/>
     * 途径位置经度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("pass_lng")
    private double passLng = Double.MAX_VALUE;

    /**
     * <pre>
     * description:<p/>
     * 目标地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("target")
    private String target;

    /**
     * <pre>
     * description:<p/>
     * 目标地点描述
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("target_address")
    private String targetAddress;

    /**
     * <pre>
     * description:<p/>
     * 目标位置纬度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("target_lat")
    private double targetLat;

    /**
     * <pre>
     * description:<p/>
     * 目标位置经度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("target_lng")
    private double targetLng;

    /**
     * <pre>
     * description:<p/>
     * 预计距离
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("future_distance")
    private float futureDistance;

    /**
     * <pre>
     * description:<p/>
     * 预计费用
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("future_price")
    private float futurePrice;

    /**
     * <pre>
     * description:<p/>
     * 发起订单的用户id
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("requester_id")
    private long requesterId;

    /**
     * <pre>
     * description:<p/>
     * 乘客当前纬度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("requester_lat")
    private double requesterLat;

    /**
     * <pre>
     * description:<p/>
     * 乘客当前经度
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("requester_lng")
    private double requesterLng;

    /**
     * <pre>
     * description:<p/>
     * 乘客的手机号码
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("client_mobile")
    private String clientMobile;

    /**
     * <pre>
     * description:<p/>
     * 乘坐时间
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("ride_time")
    private long rideTime = -1l;

    /**
     * <pre>
     * description:<p/>
     * 城市代码
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("city_code")
    private long cityCode;

    /**
     * <pre>
     * description:<p/>
     * 出租车类型
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("cab_type")
    private int cabType;

    /**
     * <pre>
     * description:<p/>
     * 实际计费
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("price")
    private float price;

    /**
     * <pre>
     * description:<p/>
     * 订单失效的时间戳
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("expire_time")
    private long expireTime;

    /**
     * <pre>
     * description:<p/>
     * 订单状态
     * ORDER_STATE_WAITING
     * ORDER_STATE_CANCELED
     * ORDER_STATE_ACCEPTED
     * ORDER_STATE_PICKEDUP
     * ORDER_STATE_FINISHED
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("state")
    private int state;

    /**
     * <pre>
     * description:<p/>
     * 订单被谁接了
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("accepter_id")
    private int accepterId;

    /**
     * <pre>
     * description:<p/>
     * 创建时间
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("create_time")
    private int createTime;

    private DateTime mDateTime = null;

    /**
     * Estimated price, kept apart from price. Like futureDistance, it has a setter here but none
     * on the Builder.
     */
    public float getFuturePrice() {
        return futurePrice;
    }

    public void setFuturePrice(float futurePrice) {
        this.futurePrice = futurePrice;
    }

    /**
     * Estimated distance. It can only be set through JSON or this setter.
     */
    public float getFutureDistance() {
        return futureDistance;
    }

    public void setFutureDistance(float futureDistance) {
        this.futureDistance = futureDistance;
    }

    /**
     * startAddress is separate from start, which is the text OrderItem shows in the route line.
     * The Builder sets only start.
     */
    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getPassAddress() {
        return passAddress;
    }

    public void setPassAddress(String passAddress) {
        this.passAddress = passAddress;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    /**
     * These coordinate setters sit on Order beside the Builder's, so an order can be changed in
     * place after build.
     */
    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    /**
     * Pass coordinates start at Double.MAX_VALUE, not 0 like the start and target coordinates, so
     * an order whose pass point was never set carries that value.
     */
    public void setPassLat(double passLat) {
        this.passLat = passLat;
    }

    public void setPassLng(double passLng) {
        this.passLng = passLng;
    }

    public void setTargetLat(double targetLat) {
        this.targetLat = targetLat;
    }

    public void setTargetLng(double targetLng) {
        this.targetLng = targetLng;
    }

    /**
     * The Builder has no id setter, so a built order keeps a null id until setId is called.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Text of the start point. OrderItem reads it, along with pass and target, to build the
     * displayed route.
     */
    public String getStart() {
        return start;
    }

    public double getStartLat() {
        return startLat;
    }

    public double getStartLng() {
        return startLng;
    }

    /**
     * Null or empty here makes OrderItem leave the pass part out of the route.
     */
    public String getPass() {
        return pass;
    }

    public double getPassLat() {
        return passLat;
    }

    public double getPassLng() {
        return passLng;
    }

    public String getTarget() {
        return target;
    }

    public double getTargetLat() {
        return targetLat;
    }

    public double getTargetLng() {
        return targetLng;
    }

    public long getRequesterId() {
        return requesterId;
    }

    public double getRequesterLat() {
        return requesterLat;
    }

    public double getRequesterLng() {
        return requesterLng;
    }

    public String getClientMobile() {
        return clientMobile;
    }

    /**
     * Holds -1 unless set. getRideTimeInDateTime converts whatever value is held, -1 included.
     */
    public long getRideTime() {
        return rideTime;
    }

    public long getCityCode() {
        return cityCode;
    }

    public int getCabType() {
        return cabType;
    }

    public float getPrice() {
        return price;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Meant to hold one of the ORDER_STATE_ constants, though Order itself does not enforce that.
     */
    public int getState() {
        return state;
    }

    /**
     * accepterId is an int, while requesterId and the User ids are longs, so Builder.setAccepterId
     * takes an int.
     */
    public int getAccepterId() {
        return accepterId;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Built from rideTime on the first call and reused afterwards. Because a Builder still holding
     * this instance can change rideTime after build, the cached value then goes stale.
     */
    public DateTime getRideTimeInDateTime() {
        if (mDateTime == null) {
            mDateTime= new DateTime();
            mDateTime.setTimeInLong(rideTime);
        }
        return mDateTime;
    }

    /**
     * Collects fields on the one Order created in the constructor. Each setter assigns straight
     * into it and returns the builder for chaining.
     */
    public static class Builder {
        private Order mOrder = null;
        public Builder(){
            mOrder = new Order();
        }

        /**
         * Returns the same instance every time, not a copy. Setters called after build still
         * change the order already handed out, and two build calls yield one shared object.
         */
        public Order build() {
            return mOrder;
        }

        public Builder setStart(String start) {
            mOrder.start = start;
            return this;
        }

        public Builder setStartLat(double startLat) {
            mOrder.startLat = startLat;
            return this;
        }


        public Builder setStartLng(double startLng) {
            mOrder.startLng = startLng;
            return this;
        }

        public Builder setPass(String pass) {
            mOrder.pass = pass;
            return this;
        }

        /**
         * Pass coordinates keep Double.MAX_VALUE when these setters are skipped.
         */
        public Builder setPassLat(double passLat) {
            mOrder.passLat = passLat;
            return this;
        }

        public Builder setPassLng(double passLng) {
            mOrder.passLng = passLng;
            return this;
        }

        public Builder setTarget(String target) {
            mOrder.target = target;
            return this;
        }

        public Builder setTargetLat(double targetLat) {
            mOrder.targetLat = targetLat;
            return this;
        }

        public Builder setTargetLng(double targetLng) {
            mOrder.targetLng = targetLng;
            return this;
        }

        /**
         * Id of the user who raised the order, a long to match User.getId.
         */
        public Builder setRequesterId(long requesterId) {
            mOrder.requesterId = requesterId;
            return this;
        }

        public Builder setRequesterLat(double requesterLat) {
            mOrder.requesterLat = requesterLat;
            return this;
        }

        public Builder setRequesterLng(double requesterLng) {
            mOrder.requesterLng = requesterLng;
            return this;
        }

        public Builder setClientMobile(String clientMobile) {
            mOrder.clientMobile = clientMobile;
            return this;
        }

        /**
         * When skipped, rideTime stays -1.
         */
        public Builder setRideTime(long rideTime) {
            mOrder.rideTime = rideTime;
            return this;
        }

        public Builder setCityCode(long cityCode) {
            mOrder.cityCode = cityCode;
            return this;
        }

        /**
         * cabType is a plain int. DriverInfo maps its own type 1 to the texi label, but Order
         * applies no mapping to cabType.
         */
        public Builder setCabType(int cabType) {
            mOrder.cabType = cabType;
            return this;
        }

        /**
         * price is the actual charge, separate from futurePrice. The Builder sets only this one.
         */
        public Builder setPrice(float price) {
            mOrder.price = price;
            return this;
        }

        public Builder setExpireTime(long expireTime) {
            mOrder.expireTime = expireTime;
            return this;
        }

        /**
         * Accepts any int. The ORDER_STATE_ constants are the defined values.
         */
        public Builder setState(int state) {
            mOrder.state = state;
            return this;
        }

        public Builder setAccepterId(int accepterId) {
            mOrder.accepterId = accepterId;
            return this;
        }
    }
}
