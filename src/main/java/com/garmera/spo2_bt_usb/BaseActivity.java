/*
 * Gives each subclassed screen a title-less window and a slide-in menu of three buttons that start
 * the data, graph and settings screens. onResume looks up the menu views in whatever layout the
 * subclass set, skipping any that are absent, then hides the menu and wires the buttons. After a
 * menu button starts its screen, the optional mListener lets the subclass react, for example by
 * finishing.
 */
package com.garmera.spo2_bt_usb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class BaseActivity extends Activity {

	public ImageButton mShowMenu = null;
	public ImageButton mMenuData = null;
	public ImageButton mMenuGraph = null;
	public ImageButton mMenuSetting = null;
	/**
	 * Set by subclasses; receives the clicked button's view id after the target activity has been
	 * started.
	 */
	public MenuCallback mListener;
	
	public interface MenuCallback {    
		void onMenuClick(int id);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the subclass calls setContentView, which is why it sits here ahead of
		// the subclass's layout setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so returning to a screen shows it with the menu closed and the
		// plain background.
		LinearLayout partMenu = (LinearLayout)findViewById(R.id.part_menu);
		if(partMenu != null)
			partMenu.setVisibility(View.GONE);
		
		LinearLayout partMain = (LinearLayout)findViewById(R.id.part_main);
		if(partMain != null)
			partMain.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_bg));
		
		mShowMenu = (ImageButton)findViewById(R.id.show_menu);
		if(mShowMenu != null){
			mShowMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu();
				}
			});
		}
		
		mMenuData = (ImageButton) findViewById(R.id.menu_spo2);
		if(mMenuData != null)
			mMenuData.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClass(BaseActivity.this, DataActivity.class));
					
					if(mListener != null){

						// callback
						mListener.onMenuClick(v.getId());
					}
				}
			});
		
		mMenuGraph = (ImageButton) findViewById(R.id.menu_graph);
		if(mMenuGraph != null)
			mMenuGraph.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClass(BaseActivity.this, GraphActivity.class));
					
					if(mListener != null){

						// callback
						mListener.onMenuClick(v.getId());
					}
				}
			});
		
		mMenuSetting = (ImageButton) findViewById(R.id.menu_setting);
		if(mMenuSetting != null)
			mMenuSetting.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent().setClass(BaseActivity.this, SettingActivity.class));
					
					if(mListener != null){

						// callback
						mListener.onMenuClick(v.getId());
					}
				}
			});
	}

	private void showMenu(){
		LinearLayout partMenu = (LinearLayout)findViewById(R.id.part_menu);
		LinearLayout partMain = (LinearLayout)findViewById(R.id.part_main);
		// part_menu is used without a null check, so it must exist in any layout that has the
		// show_menu button. While the menu is open the main part gets the shadow background.
		if(partMenu.getVisibility() == View.GONE){
			partMenu.setVisibility(View.VISIBLE);
			if(partMain != null)
				partMain.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_bg_shandow));
		}
		else{
			partMenu.setVisibility(View.GONE);
			if(partMain != null)
				partMain.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_bg));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the menu like the show-menu button, and the event is still
		// passed to the default handling.
		if(keyCode == KeyEvent.KEYCODE_MENU && mShowMenu != null){
			mShowMenu.performClick();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Has no effect until onResume has found the show_menu button.
	 */
	public void showMenuButton(boolean bShow){
		if(mShowMenu != null){
			if(!bShow)
				mShowMenu.setVisibility(View.GONE);
			else
				mShowMenu.setVisibility(View.VISIBLE);
		}
	}
}
