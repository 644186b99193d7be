/*
 * Static helpers shared by the social dialogs: input checks for accounts and nicknames, and
 * toast-style messages shown on the current activity's UI thread. Each message method does nothing
 * when CMainApp reports no current activity.
 */
package com.soltarel.social;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welviro.coolblock1.R;
import com.obmerel.facade.CMainApp;

public class DZSocialCommon {

	//检查邮箱格式，或4到15位的纯数字账号
	static public boolean isEmailFomatValid(String email){
		return (email.matches( "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*" ) )
		|| (email.matches("^[0-9]{4,15}$"));
	}
	
	//检查昵称的合法性，不能包含下划线，横线等特殊字符，只能包含数字、字母、汉字
	static public boolean isNicknameValid(String nick) {
		// One or more ASCII letters, digits or CJK characters from U+4E00 to U+9FA5; "玩家01"
		// passes, "a_b" fails.
		return nick.matches("^[A-Za-z0-9\u4e00-\u9fa5]+$");
	}
	
	static public void showToast(final String msg){
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act!=null){
			act.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					View toastRoot = act.getLayoutInflater().inflate(R.layout.dz_toast, null);
					TextView message = (TextView) toastRoot.findViewById(R.id.message);
					message.setText(msg);
					Toast toastStart = new Toast(act);
					// Top of screen, 10 pixels down, long duration, with the dz_toast layout in
					// place of the default view.
					toastStart.setGravity(Gravity.TOP, 0, 10);
					toastStart.setDuration(Toast.LENGTH_LONG);
					toastStart.setView(toastRoot);
					toastStart.show();
				}});
		}
	}
	static public void showToast(int resid){
		Activity act = (Activity) CMainApp.getCurActivity();
		if (act!=null){
			String msgToast = act.getResources().getString(resid);
			showToast(msgToast);
		}	
	}
	
	static public void showHorn(final String msgHorn,final int duration){
		final Activity act = (Activity) CMainApp.getCurActivity();
		if (act!=null){
			act.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					View toastRoot = act.getLayoutInflater().inflate(R.layout.dz_horn, null);
					TextView message = (TextView) toastRoot.findViewById(R.id.message);
					message.setText(msgHorn);
					DZToast toastStart = new DZToast(act);
					// Same layout approach as showToast but at the bottom, and the caller's
					// duration goes to DZToast.show instead of a fixed length.
					toastStart.getToast().setGravity(Gravity.BOTTOM,0, 10);
					toastStart.getToast().setView(toastRoot);
					toastStart.show(duration);
				}});
		}
	}
}
