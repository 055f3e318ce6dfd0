/*
 * Binds a list of Contact entries to rows showing a phone number and a remove control, reusing row
 * views through a Holder stored in the view tag. A click on the remove control is forwarded to the
 * Callback registered with setCallback, carrying that row's phone number.
 */
package space.cymeria.cab.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import space.cymeria.cab.model.entity.Contact;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.ctrl.base.CBaseArrayListAdapter;

/**
 * 电话号码历史列表项适配器
 */
public class ContactHistoryAdapter extends CBaseArrayListAdapter<Contact> {
	
	/**
	 * Stays null until setCallback is called; clicks on the remove control before that are
	 * ignored.
	 */
	private Callback mCallback = null;
	
	public ContactHistoryAdapter(Context context) {
		super(context);
	}
	
	public interface Callback {
		/** 
		 * 移除项被点击回调
		 * 
		 */
		void onAcrossClicked(String phoneNumber);
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflate(R.layout.item_contact_history);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
			holder.vAcross = convertView.findViewById(R.id.iv_across);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// 设置数据
		holder.tvNumber.setText(getItem(position).getPhoneNumber());
		// The number is kept in the control's tag so the click reports the row currently bound,
		// even after this view is recycled for another position.
		holder.vAcross.setTag(getItem(position).getPhoneNumber());
		holder.vAcross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallback != null) {
					mCallback.onAcrossClicked((String) v.getTag());
				}
			}
		});
		return convertView;
	}
	
	private static class Holder {
		TextView tvNumber;
		
		// 移除项
		View vAcross;
		
	}

}
