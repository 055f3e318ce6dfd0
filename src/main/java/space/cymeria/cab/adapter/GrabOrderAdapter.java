/*
 * Binds grabbable orders to list rows showing ride time, start, optional pass-through, target,
 * optional price, client mobile and a grab button. Row views are recycled through a Holder kept in
 * the view tag, so every optional section is explicitly shown or hidden on each bind to avoid
 * leftover state from a previously bound order. Pressing the grab button hands the bound
 * GrabableOrderItem to the Callback set through setCallback.
 */
package space.cymeria.cab.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import space.cymeria.cab.api.DriverAPI;
import space.cymeria.cab.model.entity.GrabableOrderItem;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.view.GrabOrderButton;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.ctrl.base.CBaseArrayListAdapter;

/**
 * 抢单列表项适配器
 */
public class GrabOrderAdapter extends CBaseArrayListAdapter<GrabableOrderItem> {
	
	/**
	 * Stays null until setCallback is called; grab clicks are dropped while it is null.
	 */
	private Callback mCallback = null;
	
	public GrabOrderAdapter(Context context) {
		super(context);
	}
	
	public interface Callback {
		/** 
		 * 订单项已抢单回调
		 * 
		 */
		void onOrderItemGrabbed(GrabableOrderItem item);
	}
	
	
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// First use of a row inflates the layout and caches its child views once; later binds only
		// read the Holder back from the tag.
		if (null == convertView) {
			convertView = inflate(R.layout.item_grab_order);
			holder = new Holder();
			holder.llRideTime = convertView.findViewById(R.id.ll_ride_time);
			holder.tvRideTime = (TextView) convertView.findViewById(R.id.tv_ride_time);
			holder.llStart = convertView.findViewById(R.id.ll_start);
			holder.tvStart = (TextView) convertView.findViewById(R.id.tv_start);
			holder.llPass = convertView.findViewById(R.id.ll_pass);
			holder.tvPass = (TextView) convertView.findViewById(R.id.tv_pass);
			holder.llTarget = convertView.findViewById(R.id.ll_target);
			holder.tvTarget = (TextView) convertView.findViewById(R.id.tv_target);
			holder.llPrice = convertView.findViewById(R.id.ll_price);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.llContact = convertView.findViewById(R.id.ll_contact);
			holder.tvContact = (TextView) convertView.findViewById(R.id.tv_contact);
			holder.tvContactName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.btnGrabOrder = (GrabOrderButton) convertView.findViewById(R.id.btn_grab_order);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		GrabableOrderItem item = getItem(position);
		Order order = item.getOrder();
		
		// 设置数据
		
		// 时间
        if (order.getRideTime() <= -1L) { // 即时用车
            // Only values at or below -1 take this branch; 0 and above are converted through
            // getRideTimeInDateTime and shown as a date.
            holder.tvRideTime.setText(CAppEnv.getString(R.string.call_cab_now));
        } else {
            holder.tvRideTime.setText(order.getRideTimeInDateTime().toString());
        }

        // 地址
        holder.tvStart.setText(order.getStart());
        holder.tvTarget.setText(order.getTarget());

        // 途经地
        String pass = order.getPass();
        // The pass section appears only for a non-null, non-empty string; null or "" hides it with
        // GONE so it takes no space in the row.
        if (pass != null && pass.length() >= 1) {
            holder.llPass.setVisibility(View.VISIBLE);
            holder.tvPass.setText(pass);
        } else {
            holder.llPass.setVisibility(View.GONE);
        }

        // 价格
        float price = order.getPrice();
        // Price shows only when it is positive and the order is a pedicab: a price of 12.5 with
        // CAB_TYPE_PEDICAB shows "12.5", while the same price with CAB_TYPE_CAB, or 0 with either
        // type, hides the section.
        if (price > 0 && order.getCabType() == DriverAPI.CAB_TYPE_PEDICAB) {
            holder.llPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(String.valueOf(price));
        } else {
            holder.llPrice.setVisibility(View.GONE);
        }

        // 联系方式
        holder.tvContact.setText(order.getClientMobile());

        // 抢单按钮
        holder.btnGrabOrder.setGrabOrderInterface(item);
        holder.btnGrabOrder.onGetView();
        // The item is stored in the button's tag so the listener reads the item bound now rather
        // than one captured from an earlier position; a new listener replaces the old one on every
        // bind.
        holder.btnGrabOrder.setTag(item);
        holder.btnGrabOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    GrabableOrderItem orderItem = (GrabableOrderItem) v.getTag();
                    mCallback.onOrderItemGrabbed(orderItem);
                }
            }
        });
		
		return convertView;
	}
	
	private static class Holder {
		private View llRideTime;
        private TextView tvRideTime;
        private View llStart;
        private TextView tvStart;
        private View llPass;
        private TextView tvPass;
        private View llTarget;
        private TextView tvTarget;
        private View llPrice;
        private TextView tvPrice;
        private View llContact;
        private TextView tvContact;
        private TextView tvContactName; // 暂时无用
        private GrabOrderButton btnGrabOrder;
	}

}
