/*
 * Base class for every screen. Each created activity goes into one static list so exit can finish
 * them all. On every resume, an optional back view is wired to onBackPressed, and resume and pause
 * are reported to the analytics agent. It also owns a progress dialog that is created lazily and
 * is shown or hidden through runnables posted to the main thread.
 */
package space.cymeria.cab.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import space.cymeria.cabdriver.R;

/**
 * 
 * 简介:activity 管理器
 */
public class BaseActivity extends FragmentActivity{
	
	/**
	 * activities
	 *
	 */
	private static ArrayList<Activity> activities = new ArrayList<Activity>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list keeps strong references until onDestroy removes them; exit finishes every entry
		// and then empties the list.
		activities.add(this);
		MobclickAgent.setCatchUncaughtExceptions(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initBackButton();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Posted runnables run in order, so a show posted earlier in the same pass is undone by
		// this hide.
		hideProgressDialog();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * <p>退出所有activity</p>
	 */
	public void exit(){
		for (Activity activity :activities) {
			activity.finish();
		}
		activities.clear();
	}
	
	private void initBackButton(){
		View vBack = findViewById(R.id.v_back);
		if (vBack != null){
			vBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					BaseActivity.this.onBackPressed();
				}
			});
		}
	}
	
	// TODO:base view's events.
	private void initBaseViewEvents(){
		
	}
	
	// show progress dialog.
	private Handler handler = new Handler();
	private ProgressDialog mProgressDialog = null;
	public void showProgressDialog(){
		handler.post(new Runnable() {	// Handler.post()提交的Runnable是在主线程运行的，所以不必担心线程安全问题。
			@Override
			public void run() {
				doShowingProgressDialog();
			}
		});
	}
	private void doShowingProgressDialog() {
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
		}
		if(!mProgressDialog.isShowing()){
			mProgressDialog.show();
		}
	}
	
	public void hideProgressDialog(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				doHidingProgressDialog();
			}
		});
	}
	private void doHidingProgressDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			// Clearing the field makes the next show build a new dialog, so a dismissed dialog is
			// never shown again.
			mProgressDialog = null;
		}
	}
	
	@Override
	public void finish(){
		// The dialog is hidden directly instead of through the handler, so it is gone before the
		// activity finishes.
		doHidingProgressDialog();
		super.finish();
	}
}
