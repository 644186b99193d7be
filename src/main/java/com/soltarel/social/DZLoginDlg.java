/*
 * Shows a login form, checks that the typed account looks like an email or a numeric id, and posts
 * the account, device data and a hashed password to the social server's userLogin.php. The JSON
 * reply decides the outcome: a "rtn" of "0" marks the user logged in through CSocial and closes
 * the dialog, and any other reply shows a toast. A progress dialog covers the request and both
 * callbacks hide it. The register button hands off to DZRegisterDlg, and a static flag lets
 * callers ask whether a login dialog is up.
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

public class DZLoginDlg extends Dialog implements View.OnClickListener {

	/**
	 * Shared by every instance: show() sets it and dismiss() clears it, so isDialogShowing()
	 * reflects the last such call on any DZLoginDlg.
	 */
	static private boolean mShowing = false;
	
	private View mBtnGotoLogin = null;
	private View mBtnGotoRegister = null;
	
	private ProgressDialog mDlgProgress = null;

	private EditText mEtUserId = null;
	private EditText mEtUserPass = null;
	
	public DZLoginDlg(Context context) {
		super(context);
		initDialog();
	}
	public DZLoginDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}
	protected DZLoginDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	private void initDialog(){
		setContentView(R.layout.dz_login);
		resetLayout();
	}
	
	/**
	 * Needs setContentView to have run first, since each findViewById here searches the dz_login
	 * layout.
	 */
	private void resetLayout(){
		
		mDlgProgress = new ProgressDialog(this.getContext());
		mDlgProgress.setMessage(this.getContext().getResources().getString(R.string.msg_connecting_server));
		
		mBtnGotoLogin = findViewById(R.id.btn_goto_login);
		mBtnGotoLogin.setOnClickListener(this);
		
		mBtnGotoRegister = findViewById(R.id.btn_goto_register);
		mBtnGotoRegister.setOnClickListener(this);

		mEtUserId = (EditText)findViewById(R.id.et_userid);
		// Prefills the account with the id CSocial currently holds; the password box starts empty.
		mEtUserId.setText(CSocial.getInstance().getUserId());
		
		mEtUserPass = (EditText)findViewById(R.id.et_userpass);

	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mBtnGotoLogin)){
			doGotoLogin();
		}else if (v.equals(mBtnGotoRegister)){
			doGotoRegister();
		}
	}
	
	private void doGotoRegister(){
		DZRegisterDlg dlg = new DZRegisterDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.show();
		// Set after show(); whenever the register dialog closes, for any reason, this login dialog
		// closes with it.
		dlg.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				DZLoginDlg.this.dismiss();
			}});
	}
	
	private void doGotoLogin(){
		
		final Context context = getContext();
		
		final String userId = mEtUserId.getText().toString();
		// The server receives the MD5 hex of the typed password, and trackUser stores that same
		// hash on success.
		final String userPass = CUtility.getMD5(mEtUserPass.getText().toString());

		//检查用户名的合法性
		if (!DZSocialCommon.isEmailFomatValid(userId)){
			DZSocialCommon.showToast(R.string.msg_error_email_invalid);
			return ;
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("password", userPass);
		// vrf is the MD5 of the literal prefix "imei+" joined to the device id, e.g. device id D
		// gives MD5("imei+D").
		ihr.addFixedParam("vrf", CUtility.getMD5("imei+"+deviceId));
		ihr.addFixedParam("imsi", CMainApp.getIMSIPrefix());
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi = urlApi+"userLogin.php";
		ihr.requestUrl(urlApi,"",0,new IHttpService.IHttpRequestEvent(){

			@Override
			public void onHttpRequestSucc(String response) {
				try{
					JSONObject json = new JSONObject(response);
					final String rtn = json.optString("rtn", "");
					if (rtn.equalsIgnoreCase("0")){
						//登录成功，设置登录状态
						CSocial.getInstance().setLogin(true);
						CSocial.getInstance().trackUser(userId, userPass);
						//关闭该窗口
						DZLoginDlg.this.dismiss();
					}else{
						CSocial.getInstance().setLogin(false);
						String msgError = null;
						// Codes "2" and "4" get the user-error text; any other non-zero code,
						// including a missing rtn read as "", gets the server-error text.
						if ( rtn.equalsIgnoreCase("2") || rtn.equalsIgnoreCase("4") ){
							msgError = context.getResources().getString(R.string.msg_error_user);
						}else{
							msgError = context.getResources().getString(R.string.msg_error_server);
						}
						DZSocialCommon.showToast(msgError);
					}
				}catch(JSONException e){
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
				// Runs after both the success path and the parse-error path, so the spinner closes
				// whatever the reply was.
				if (mDlgProgress!=null){
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int piError) {
				DZSocialCommon.showToast(R.string.msg_error_network);
				CSocial.getInstance().setLogin(false);
				if (mDlgProgress!=null){
					mDlgProgress.dismiss();
				}
			}});
		
		mDlgProgress.show();
		// Reached only when the account passed the format check; an invalid account returns
		// earlier and leaves the login state untouched.
		CSocial.getInstance().setLoginState(1);
	}
	
	static public boolean isDialogShowing(){
		return mShowing;
	}
	
	@Override
	public void dismiss(){
		mShowing = false;
		super.dismiss();
	}
	@Override
	public void show(){
		mShowing = true;
		super.show();
	}
	
}
