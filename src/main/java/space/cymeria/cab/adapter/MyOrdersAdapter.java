/*
 * Binds OrderItem entries to rows showing the order path and a localized status text chosen from
 * the order's state. Row views are recycled through a Holder stored in the view tag.
 */
package space.cymeria.cab.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.OrderItem;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;
import space.cymeria.clib.common.ctrl.base.CBaseArrayListAdapter;

/**
 * 我的订单列表项 
 */
public class MyOrdersAdapter extends CBaseArrayListAdapter<OrderItem> {

	public MyOrdersAdapter(Context context) {
		super(context);
		// Field initializers run before this constructor body, so the null defaults declared below
		// are applied first and these assignments are not overwritten.
		initStringModules();
	}
	
	private void initStringModules() {
	    MODULE_HAVEINHAND = CAppEnv.getString(R.string.have_in_hand_);
        MODULE_CANCELED = CAppEnv.getString(R.string.canceled_);
        MODULE_FINISHED = CAppEnv.getString(R.string.finished_);
	}

	private String MODULE_HAVEINHAND = null; //进行中
    private String MODULE_CANCELED = null; //已取消
    private String MODULE_FINISHED = null; //已完成
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflate(R.layout.item_my_orders);
			holder = new Holder();
			// Setting the tag before looking up the children works because the same Holder object
			// is filled in right afterwards.
			convertView.setTag(holder);
			holder.tvPath = (TextView) convertView.findViewById(R.id.tv_path);
			holder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// 设置数据
		OrderItem item = getItem(position);
		Order order = item.getOrder();
		holder.tvPath.setText(item.getOrderPath());

		// 订单状态
		switch (order.getState()) {
        case Order.ORDER_STATE_WAITING:
            holder.tvState.setText(R.string.waiting_accepting);
            break;
        case Order.ORDER_STATE_CANCELED:
            holder.tvState.setText(R.string.canceled);
            break;
        case Order.ORDER_STATE_ACCEPTED:
            holder.tvState.setText(R.string.order_accepted);
            break;
        case Order.ORDER_STATE_PICKEDUP:
            holder.tvState.setText(R.string.driver_picked_u_up);
            break;
        case Order.ORDER_STATE_FINISHED:
            holder.tvState.setText(R.string.finished);
            break;
        // An unrecognized state clears the text, so a recycled row never keeps the previous
        // order's status.
        default:
        	holder.tvState.setText("");
            break;
		}
		return convertView;
	}
	
	private static class Holder {
		private TextView tvPath;
		private TextView tvState;
	}

}
