/*
 * Lets a logged-in user change password and phone number. The account comes from CSocial, not from
 * the id field, and the new password must match its confirmation and reach MIN_PASS_LEN characters
 * before anything is sent. Old and new passwords go to modifyUserInfo.php as MD5 hashes along with
 * the device id and a vrf hash; on a "rtn" of "0" CSocial keeps the new hash and the dialog
 * closes, otherwise a toast reports the error. Login state is never changed here.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class DZModifyUserInfoDlg extends Dialog implements View.OnClickListener {

	/**
	 * Minimum length of the raw new password, counted in characters before hashing; it is also
	 * formatted into the too-short message.
	 */
	static private final int MIN_PASS_LEN = 6;
	static private boolean mShowing = false;
	
	private View mBtnGotoModify = null;
		
	private ProgressDialog mDlgProgress = null;
	private EditText mEtUserId = null;
	private EditText mEtOldUserPass = null;
	private EditText mEtNewUserPass = null;
	private EditText mEtNewUserPassConfirm = null;
	
	private EditText mEtUserPhone = null;
	
	public DZModifyUserInfoDlg(Context context) {
		super(context);
		initDialog();
	}
	public DZModifyUserInfoDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}
	protected DZModifyUserInfoDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	private void initDialog(){
		setContentView(R.layout.dz_user_info);
		resetLayout();
	}
	
	private void resetLayout(){
		
		mDlgProgress = new ProgressDialog(this.getContext());
		mDlgProgress.setMessage(this.getContext().getResources().getString(R.string.msg_connecting_server));
	
		mBtnGotoModify = findViewById(R.id.btn_goto_modify);
		mBtnGotoModify.setOnClickListener(this);
		
		mEtUserId = (EditText)findViewById(R.id.et_userid);
		// Display only: doGotoModify reads the account from CSocial again and ignores what this
		// field holds.
		mEtUserId.setText(CSocial.getInstance().getUserId());
		
		mEtOldUserPass = (EditText)findViewById(R.id.et_old_userpass);
		
		mEtNewUserPass = (EditText)findViewById(R.id.et_new_userpass);
		mEtNewUserPassConfirm = (EditText)findViewById(R.id.et_userpass_confirm);
		
		mEtUserPhone = (EditText)findViewById(R.id.et_user_phone);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mBtnGotoModify)){
			doGotoModify();
		}
	}
	
	private void doGotoModify(){
		final String userId = CSocial.getInstance().getUserId();
		
		// Only the new password is checked locally; the old one, even if empty, is hashed and left
		// for the server to judge.
		final String userPass = CUtility.getMD5(mEtOldUserPass.getText().toString());
		final String userPhone = mEtUserPhone.getEditableText().toString();
		
		//检查两次输入的新密码是否一致
		if (!mEtNewUserPass.getText().toString().equals(mEtNewUserPassConfirm.getText().toString())) {
			DZSocialCommon.showToast(R.string.msg_error_passwd_inconsistence);
			return ;
		}
		
		// Checked after the match test, so "abc12" typed twice passes the first check and fails
		// here with length 5 < 6.
		if (mEtNewUserPass.getText().toString().length()<MIN_PASS_LEN) {
			String errMsg = getContext().getString(R.string.msg_error_passwd_tooshort);
			DZSocialCommon.showToast(String.format(errMsg, MIN_PASS_LEN));
			return ;
		}
		
		final String newUserPass = CUtility.getMD5(mEtNewUserPass.getText().toString());
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId+ "+" + userId + "+modifyUserInfo")) ;

		ihr.addFixedParam("n_b", newUserPass);
		// An empty phone box sends an empty n_tel value.
		ihr.addFixedParam("n_tel", userPhone);
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi = urlApi+"modifyUserInfo.php";
		ihr.requestUrl(urlApi,"",0,new IHttpService.IHttpRequestEvent(){

			@Override
			public void onHttpRequestSucc(String response) {
				try{
					JSONObject json = new JSONObject(response);
					final String rtn = json.optString("rtn", "");
					if (rtn.equalsIgnoreCase("0")){
						//修改成功
						CSocial.getInstance().trackUser(userId, newUserPass);
						DZSocialCommon.showToast(R.string.msg_modify_user_info_ok);
						DZModifyUserInfoDlg.this.dismiss();
					}else{
						// Every non-zero or missing rtn gets the same server-error toast; no code
						// is told apart here.
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
				}catch(JSONException e){
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
				if (mDlgProgress!=null){
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int piError) {
				DZSocialCommon.showToast(R.string.msg_error_network);
				if (mDlgProgress!=null){
					mDlgProgress.dismiss();
				}
			}});
		
		mDlgProgress.show();
	}
	
	static public boolean isDialogShowing(){
		return mShowing;
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		mShowing = false;
	}
	@Override
	public void show(){
		mShowing = true;
		super.show();
	}
	
}
