/*
 * Collects a new account, the password twice, a nickname and agreement to the terms, and registers
 * them with userRegist.php after the user confirms in a yes/no dialog. doGotoRegister validates in
 * a fixed order (account format, password match, password length, agreement box, nickname) and
 * stops at the first failure with a toast. The request carries the hashed password, the device id,
 * a vrf hash and the GBK URL-encoded nickname. A "rtn" of "0" logs the user in through CSocial and
 * closes the dialog, which also closes a DZLoginDlg that opened it; two known error codes get
 * their own toasts.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.CCommonDlg;
import com.obmerel.facade.CMainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DZRegisterDlg extends Dialog implements View.OnClickListener {

	/**
	 * Lower bound on the raw password length, checked before hashing.
	 */
	static private final int MIN_PASS_LEN = 6;
	static private boolean mShowing = false;
	
	private View mBtnGotoRegister = null;
	
	private ProgressDialog mDlgProgress = null;
	private EditText mEtUserId = null;
	private EditText mEtUserPass = null;
	private EditText mEtUserPassConfirm = null;
	
	private EditText mEtUserNickname = null;
	
	private TextView mTvProtocol = null;
	private CheckBox mCbAgreeProtocol = null;
	
	public DZRegisterDlg(Context context) {
		super(context);
		initDialog();
	}
	public DZRegisterDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}
	protected DZRegisterDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	private void initDialog(){
		setContentView(R.layout.dz_register);
		resetLayout();
	}
	
	private void resetLayout(){

		mDlgProgress = new ProgressDialog(this.getContext());
		mDlgProgress.setMessage(this.getContext().getResources().getString(R.string.msg_connecting_server));
	
		mBtnGotoRegister = findViewById(R.id.btn_goto_register);
		mBtnGotoRegister.setOnClickListener(this);
		
		mEtUserId = (EditText)findViewById(R.id.et_userid);
		mEtUserPass = (EditText)findViewById(R.id.et_userpass);
		mEtUserPassConfirm = (EditText)findViewById(R.id.et_userpass_confirm);
		
		mEtUserNickname = (EditText)findViewById(R.id.et_user_nickname);

		mTvProtocol = (TextView)findViewById(R.id.tv_protocol);
		mTvProtocol.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the terms text opens this address in whatever app handles ACTION_VIEW
				// for it.
				Uri u = Uri.parse("http://m.vendor.example/notice/index.htm");
				Intent it = new Intent(Intent.ACTION_VIEW, u);
				getContext().startActivity(it);
			}});		
		mCbAgreeProtocol = (CheckBox)findViewById(R.id.cb_agree_protocol);		
		// Each newly built dialog starts unchecked, so the user must tick agreement every time.
		mCbAgreeProtocol.setChecked(false);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mBtnGotoRegister)){
			doGotoRegisterConfirm();
		}
	}
	
	private void doGotoRegisterConfirm(){
		//确认是否真要注册
		Context context = getContext();
		CCommonDlg dlg = new CCommonDlg(context,true,true);
		dlg.setIcon(android.R.drawable.ic_dialog_alert);
		dlg.setTitle(context.getString(R.string.title_attention));
		dlg.setMessage(context.getString(R.string.msg_register_confirm));
        // Only "yes" goes on to doGotoRegister; "no" is given no listener, so nothing is sent.
        dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	DZRegisterDlg.this.doGotoRegister();
            }
        });
        dlg.setNegativeButton(android.R.string.no, null);
        dlg.show();
	}
	
	private void doGotoRegister(){
		
		final Context context = getContext();
		
		final String userId = mEtUserId.getText().toString();
		// Hashed before validation, but used only once every check below has passed.
		final String userPass = CUtility.getMD5(mEtUserPass.getText().toString());

		//检查用户名的合法性
		if (!DZSocialCommon.isEmailFomatValid(userId)){
			DZSocialCommon.showToast(R.string.msg_error_email_invalid);
			return ;
		}

		//检查两次输入的密码是否一致
		if (!mEtUserPass.getText().toString().equals(mEtUserPassConfirm.getText().toString())) {
			DZSocialCommon.showToast(R.string.msg_error_passwd_inconsistence);
			return ;
		}
		
		if (mEtUserPass.getText().toString().length()<MIN_PASS_LEN) {
			String errMsg = getContext().getString(R.string.msg_error_passwd_tooshort);
			DZSocialCommon.showToast(String.format(errMsg, MIN_PASS_LEN));
			return ;
		}
		
		//要求同意服务条款，注册的时候必须勾上才能注册成功
		if (!mCbAgreeProtocol.isChecked()){
			DZSocialCommon.showToast(R.string.msg_error_agree_protocol);
			return ;
		}		
		
		//检查昵称的合法性
		final String nick = mEtUserNickname.getText().toString().trim();
		if (!DZSocialCommon.isNicknameValid(nick)) {
			DZSocialCommon.showToast(R.string.msg_error_nickname_invalid);
			return ;			
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("password", userPass);
		ihr.addFixedParam("vrf", CUtility.getMD5("imei+"+deviceId));
		try {
			// The nickname is percent-encoded as GBK, e.g. "ab" stays "ab" while Chinese
			// characters become %XX pairs; if GBK were unsupported the parameter is skipped and
			// registration still goes on without it.
			ihr.addFixedParam("nickname", URLEncoder.encode(nick, "gbk"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi = urlApi+"userRegist.php";
		ihr.requestUrl(urlApi,"",0,new IHttpService.IHttpRequestEvent(){

			@Override
			public void onHttpRequestSucc(String response) {
				try{
					JSONObject json = new JSONObject(response);
					final String rtn = json.optString("rtn", "");
					if (rtn.equalsIgnoreCase("0")){
						//注册成功，则直接进行登录，所以需要设置登录状态
						CSocial.getInstance().setLogin(true);
						CSocial.getInstance().trackUser(userId, userPass);
						//关闭该窗口
						DZRegisterDlg.this.dismiss();
					}else{
						CSocial.getInstance().setLogin(false);
						String msgError = null;
						// rtn "23000" maps to the already-registered text and "11" to the
						// nickname-taken text; every other code, or a missing rtn, falls to the
						// server error.
						if ( rtn.equalsIgnoreCase("23000") ){
							msgError = context.getResources().getString(R.string.msg_error_user_registered);
						}else if (rtn.equalsIgnoreCase("11")) {
							msgError = context.getResources().getString(R.string.msg_error_nickname_used);
						} else {
							msgError = context.getResources().getString(R.string.msg_error_server);
						}
						DZSocialCommon.showToast(msgError);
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
				// A network failure also clears the login flag, as the login dialog does.
				CSocial.getInstance().setLogin(false);
				if (mDlgProgress!=null){
					mDlgProgress.dismiss();
				}
			}});
		
		// Shown after the request is issued; each callback path dismisses it.
		mDlgProgress.show();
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
