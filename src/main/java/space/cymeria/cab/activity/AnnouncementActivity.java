/*
 * Shows one announcement: after the layout is inflated, it asks the announcement manager for the
 * text and puts the result into a single text view. Failures go to the shared exception handler.
 */
package space.cymeria.cab.activity;

import android.os.Bundle;
import android.widget.TextView;

import space.cymeria.cab.model.AnnouncementManager;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.UICallback;

public class AnnouncementActivity extends AppBaseActivity {
	
	private TextView tvText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement);
		initViews();
		initData();
	}
	
	private void initViews(){
		tvText = (TextView)findViewById(R.id.tv_text);
	}
	
	private void initData(){
		// The callback writes to tvText, so initViews must run before this request in onCreate.
		AnnouncementManager.getManager().forAnnouncement(new UICallback<String>(){
			@Override
			public void onFinished(String result) {
				tvText.setText(result);
			}
			@Override
			public void onException(Exception e) {
				processException(e);
			}
		});
	}
}
