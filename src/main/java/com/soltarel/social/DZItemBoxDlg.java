/*
 * Shows a dialog of props as inflated rows whose counts, prices, balance, note and title come from
 * a server request. Construction wires the views and builds one row for each entry of
 * CSocial.DZ_ITEM_NODE_IDs in the static mDataItemNodes map, with the row matching the requested
 * prop id placed first, then fetches prop info. Each response handler writes the data fields and
 * calls updateLayoutItemNodes to redraw. Apply, buy, charge and title taps need a login and
 * otherwise open the login dialog. Closing the login or horn dialog, or a buy or charge dialog
 * that was not cancelled, reloads the prop info, and a successful use request applies the prop's
 * local effect before reloading.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welviro.coolblock1.R;
import com.soltarel.demo.GameActivity;
import com.obmerel.core.common.CUtility;
import com.obmerel.core.idl.IHttpService;
import com.obmerel.facade.AdLayout;
import com.obmerel.facade.AdLayoutEx;
import com.obmerel.facade.CMainApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DZItemBoxDlg extends Dialog implements View.OnClickListener {
	/**
	 * Pairs one inflated dz_item_node row with the prop data shown in it; updateLayoutItemNodes
	 * looks up the row's child views inside itemView.
	 */
	public class DZItemNode {
		View itemView;
		DZPropNode itemProp;
	}
	
	private LinearLayout mLayoutItemNodes = null;
	private Button  mBtnTitle       = null;
	private TextView mTvMydqb	    = null;
	private TextView mTvNote	    = null;
	private Button   mBtnCharge	    = null;
	private Button   mBtnTips	    = null;
	private ProgressDialog mDlgProgress = null;
	
	/**
	 * Static, so every instance shares it: keyed by prop id, refilled by initDataItemNodes and
	 * emptied by dismiss. The response handlers and showBuyPropDlg only accept ids already present
	 * here.
	 */
	public static  HashMap<String, DZItemNode> mDataItemNodes = new HashMap<String, DZItemNode>();
	/**
	 * Matched against column 0 of DZ_ITEM_NODE_IDs to choose which row is added to the layout
	 * first; only the themed constructor sets it.
	 */
	private String mFirstPropId = "";
	private String mDataTitle = "";
	/**
	 * Balance from the response's dqcoin field, shown with two decimals.
	 */
	private float  mDataMydqb = 0f;
	/**
	 * An empty note hides tv_note; a non-empty one shows it.
	 */
	private String mDataNote  = "";
	
	public DZItemBoxDlg(Context context) {
		super(context);
		initDialog();
	}

	public DZItemBoxDlg(Context context, int theme, String propId) {
		super(context, theme);
		
		// Must be set before initDialog, because initDataItemNodes reads it while building the
		// rows.
		mFirstPropId = propId;
		initDialog();
	}

	protected DZItemBoxDlg(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	/**
	 * Order matters: the content view must exist before resetLayout finds views, mLayoutItemNodes
	 * must be found before rows are added to it, and rows must exist before the load request can
	 * fill them.
	 */
	private void initDialog() {
		setContentView(R.layout.dz_item_box);
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
		resetLayout();
		initDataItemNodes();
		tryLoadAllPropsInfo();
	}
	
	private void resetLayout() {
		mLayoutItemNodes = (LinearLayout)findViewById(R.id.ll_item_nodes);
		mBtnTitle        = (Button) findViewById(R.id.tv_title);
		mBtnTitle.setOnClickListener(this);
		mTvMydqb         = (TextView)findViewById(R.id.tv_mydqb);
		mTvNote          = (TextView)findViewById(R.id.tv_note);
		mBtnCharge       = (Button)findViewById(R.id.btn_charge);
		mBtnCharge.setOnClickListener(this);
		mBtnTips         = (Button)findViewById(R.id.btn_tips);
		mBtnTips.setOnClickListener(this);
	}
	
	 /**
	  * Copies title, balance, note and each row's prop data into the views; every request outcome
	  * ends up calling it.
	  */
	 private void updateLayoutItemNodes() {
		mBtnTitle.setText(mDataTitle);
		
		// Pattern "0.00" always gives two decimals, so a balance of 3.5 shows as "3.50  DQB".
		DecimalFormat dcmFmt = new DecimalFormat("0.00");
		mTvMydqb.setText(dcmFmt.format(mDataMydqb) + "  DQB");
		
		if(mDataNote.length() <= 0) {
			mTvNote.setVisibility(View.GONE);
		} else {
			mTvNote.setVisibility(View.VISIBLE);
			mTvNote.setText(mDataNote);
		}
		
		Iterator<DZItemNode> it = mDataItemNodes.values().iterator();
		String titlePrice      = getContext().getString(R.string.title_price);
		String titlePromotion  = getContext().getString(R.string.title_promotion);
		while(it.hasNext()) 
		{
			DZItemNode entry = it.next();
			final String propId = entry.itemProp.dz_prop_id;
			
			ImageView ivIcon = (ImageView)entry.itemView.findViewById(R.id.iv_icon);
			ivIcon.setImageResource(entry.itemProp.dz_prop_icon);
			
			TextView tvAmount = (TextView)entry.itemView.findViewById(R.id.tv_item1_amount);
			tvAmount.setText("X " + entry.itemProp.dz_prop_num);
			
			TextView tvDesc = (TextView)entry.itemView.findViewById(R.id.tv_item1_desc);
			tvDesc.setText(entry.itemProp.dz_prop_desc);
			
			float price2        = entry.itemProp.dz_prop_price2;
			// A price2 under 0.001 is treated as absent and the promotion price is derived
			// instead: price 10 with discount 0.8 shows "8.00 DQB".
			if(price2 < 0.001f) {
				price2 =  entry.itemProp.dz_prop_price * entry.itemProp.dz_prop_discount;	
			}
			TextView tvPromotion = (TextView)entry.itemView.findViewById(R.id.tv_item1_promotion);
			tvPromotion.setText(titlePromotion + dcmFmt.format(price2) + " DQB");
			
			TextView tvPrice = (TextView)entry.itemView.findViewById(R.id.tv_item1_price);
			tvPrice.setText(titlePrice + dcmFmt.format(entry.itemProp.dz_prop_price) + " DQB");
			
			Button btnApply = (Button)entry.itemView.findViewById(R.id.btn_item1_apply);
			Button btnBuy   = (Button)entry.itemView.findViewById(R.id.btn_item1_buy);
			
			
			// setOnClickListener replaces the previous listener, so repeated redraws do not stack
			// handlers; propId is captured per row.
			btnApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onApplyProp(propId);
				}
			});
			
			btnBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBuyProp(propId);
				}
			});
			
			// Tapping anywhere on the row does the same as the buy button.
			entry.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBuyProp(propId);
				}
			});
			
			// Apply is only enabled while the owned count is positive.
			if(entry.itemProp.dz_prop_num <= 0) {
				btnApply.setEnabled(false);
			} else {
				btnApply.setEnabled(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(mBtnCharge)) {
			onCharge();
		} else if(v.equals(mBtnTitle)) {
			onShowUserInfo();
		} else if(v.equals(mBtnTips)) {
			CSocial.getInstance().showItemTips();
		}
	}
	
	/**
	 * Runs only when logged in and checkApplicable passes. Prop 100003 opens the horn dialog; any
	 * other prop sends a useProp request carrying the credentials and a verification hash.
	 */
	private void onApplyProp(final String propId) {
		if(!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			boolean canApply = checkApplicable(propId);
			if(canApply)
			{
				if(propId.equals("100003")) 
				{
					doApplyPropHorn();
				} 
				else 
				{
					String userId   = CSocial.getInstance().getUserId();
					String userPass = CSocial.getInstance().getUserPass();
					String deviceId = CMainApp.getIMEI();
					
					IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
					ihr.addFixedParam("email", userId);
					ihr.addFixedParam("imei", deviceId);
					ihr.addFixedParam("b", userPass);
					// The hash covers device id, user id and prop id joined by "+", so changing
					// any of them changes vrf.
					ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+" + propId));
					ihr.addFixedParam("propid", propId);
					ihr.addFixedParam("gameid", "105");
					
					String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
					urlApi += "props/useProp.php";
					
					// Both callbacks dismiss the progress dialog; only rtn "0" counts as success,
					// while other rtn values, unparsable JSON and network failures all show the
					// failure toast.
					ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
						@Override
						public void onHttpRequestSucc(String response) {
							try 
							{
								JSONObject jsonObj  = new JSONObject(response);
								if(jsonObj.optString("rtn", "").equalsIgnoreCase("0")) {
									onUsePropSucc(propId);
									
									// For 110112 the response id names the prop received: a known
									// id gives a toast with that prop's name, and an unknown one
									// gives the no-reward toast.
									if(propId.equalsIgnoreCase("110112")) 
									{
										String rid = jsonObj.optString("id");
										String msg = null;
										if(DZItemBoxDlg.mDataItemNodes.containsKey(rid)) {
											msg = getContext().getString(R.string.msg_get_reward);
											DZSocialCommon.showToast(String.format(msg, DZItemBoxDlg.mDataItemNodes.get(rid).itemProp.dz_prop_name));
										} else {
											msg = getContext().getString(R.string.msg_get_no_reward);
											DZSocialCommon.showToast(msg);
										}
									}
									
								} else {
									onUsePropFail(propId);
								}
							} 
							catch (JSONException e)
							{
								e.printStackTrace();
								onUsePropFail(propId);
							}
							if(mDlgProgress != null)
								mDlgProgress.dismiss();
						}
						
						@Override
						public void onHttpRequestFail(int errorCode) {
							if(mDlgProgress != null)
								mDlgProgress.dismiss();
							onUsePropFail(propId);
						}
					});
					// Shown after the request is issued; the callbacks above dismiss it.
					if(mDlgProgress != null)
						mDlgProgress.show();
				}
			}
		}
	}
	
	// check if applicable
	private boolean checkApplicable(String propId) {
		// Returns false and shows a toast when 100001 or 100002 is blocked by the ksicaever flag
		// that doApplyProp sets (in mSetting and mStats respectively), or when 110104, 110110 or
		// 110111 meet a full mOffer; a null id also gives false, and every other id passes.
		boolean applicable = false;
		if(propId != null && propId != "") {
			String msg = getContext().getString(R.string.msg_error_already_used);
			if(propId.equalsIgnoreCase("100001") && CMainApp.mSetting.getValueBool("ksicaever", false)) 
			{
				DZSocialCommon.showToast(msg);
			}
			else if(propId.equalsIgnoreCase("100002") && CMainApp.mStats.getValueBool("ksicaever", false)) 
			{
				DZSocialCommon.showToast(msg);
			} 
			else 
			{
				msg = getContext().getString(R.string.msg_error_package_full);
				if(propId.equalsIgnoreCase("110104") && CMainApp.mOffer.isFull()) 
				{
					DZSocialCommon.showToast(msg);
				}
				else if(propId.equalsIgnoreCase("110110") && CMainApp.mOffer.isFull()) 
				{
					DZSocialCommon.showToast(msg);
				}
				else if(propId.equalsIgnoreCase("110111") && CMainApp.mOffer.isFull())
				{
					DZSocialCommon.showToast(msg);
				}
				else 
				{
					applicable = true;
				}
			}
		}
		return applicable;
	}
	
	/**
	 * 110112 skips the generic success toast because onApplyProp already shows a reward toast for
	 * it; the reload then refreshes counts after the use.
	 */
	private void onUsePropSucc(String propId) {
		if(!propId.equalsIgnoreCase("110112"))
			DZSocialCommon.showToast(R.string.msg_use_prop_succ);
		
		doApplyProp(propId);
		
		tryLoadAllPropsInfo();
	}

	private void onUsePropFail(String propId) {
		DZSocialCommon.showToast(R.string.msg_use_prop_fail);
	}
	
	/**
	 * The buy dialog opens only when logged in; otherwise the login dialog opens and reloads prop
	 * info on close.
	 */
	private void onBuyProp(String propId) {
		if(!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showBuyPropDlg(propId);
		}
	}
	
	private void onCharge() {
		if(!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showChargeDlg();
		}
	}
	
	private void onShowUserInfo() {
		if(!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showModifyUserInfoDlg();
		}
	}
	
	private void showModifyUserInfoDlg() {
		if(!DZModifyUserInfoDlg.isDialogShowing()) {
			DZModifyUserInfoDlg dlg = new DZModifyUserInfoDlg(getContext(), R.style.Theme_SocialDialog);
			dlg.show();
		}
	}
	
	private void showChargeDlg() {
		if(!DZChargeDlg.isDialogShowing()) {
			final DZChargeDlg dlg = new DZChargeDlg(getContext(), R.style.Theme_SocialDialog);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Reloads only when the charge dialog was closed without cancelling.
					if(!dlg.isCancel()) {
						tryLoadAllPropsInfo();
					}
				}
			});
			dlg.show();
		}
	}
	
	private void showBuyPropDlg(String propId) {
		// Opens nothing for an empty id, an id missing from the shared map, or when DZBuyPropDlg
		// refuses another instance.
		if(propId != null && propId.length() > 0 
			&& mDataItemNodes.containsKey(propId)
			&& DZBuyPropDlg.canCreateInstance()) {
			
			final DZBuyPropDlg dlg = new DZBuyPropDlg(getContext(), R.style.Theme_SocialDialog, propId);
			dlg.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(!dlg.isCancel()) {
						tryLoadAllPropsInfo();
					}
				}
			});
			dlg.show();
		}
	}
	
	private void tryLoadAllPropsInfo() {
		String userId   = "";
		String userPass = "";
		// Credentials are sent only when logged in or when the login state is 1; otherwise email
		// and b stay empty strings.
		if(CSocial.getInstance().isLogin() || CSocial.getInstance().getLoginState() == 1) {
			userId   = CSocial.getInstance().getUserId();
			userPass = CSocial.getInstance().getUserPass();
		}
		final Context context = getContext();
		
		if(mDlgProgress != null)
			mDlgProgress.show();
		
		// This placeholder is drawn by the updateLayoutItemNodes call at the end of this method,
		// until a callback replaces it.
		mDataNote = getContext().getString(R.string.msg_loading);
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("b", userPass);
		// Unlike useProp, the hash here ends with the fixed text allPropsInfo instead of a prop
		// id.
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+allPropsInfo"));
		// The device's language code is sent as lang.
		ihr.addFixedParam("lang", getContext().getResources().getConfiguration().locale.getLanguage());
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "props/allPropsInfo.php";
		
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				boolean bLayoutUpdated = false;
				try {
					JSONObject jsonObj = new JSONObject(response);
					String rtn = jsonObj.optString("rtn", "");
					// Both rtn "0" and rtn "3" are treated as a usable response; any other value
					// falls through to the server-error note below.
					if(rtn.equalsIgnoreCase("0") || rtn.equalsIgnoreCase("3")) {
						
						JSONArray jsonProps = jsonObj.optJSONArray("props");
						if(jsonProps != null) {
							JSONObject jsonProp = null;
							for(int i = 0; i < jsonProps.length(); ++i) {
								jsonProp = jsonProps.getJSONObject(i);
								if(jsonProp != null) {
									String id       = jsonProp.optString("id");
									// Props absent from the shared map are ignored, so the server
									// cannot add rows; missing fields default to price 0, discount
									// 1, price2 0, num 0.
									if(id.length() > 0 && DZItemBoxDlg.mDataItemNodes.containsKey(id)) {
										String price    = jsonProp.optString("price", "0");
										String discount = jsonProp.optString("discount", "1");
										String price2   = jsonProp.optString("price2", "0");
										String num      = jsonProp.optString("num", "0");
										DZItemNode node = DZItemBoxDlg.mDataItemNodes.get(id);
										node.itemProp.dz_prop_price    = Float.valueOf(price);
										node.itemProp.dz_prop_discount = Float.valueOf(discount);
										node.itemProp.dz_prop_price2   = Float.valueOf(price2);
										node.itemProp.dz_prop_num      = Integer.valueOf(num);
									}
								}
							}
						}
						
						DZItemBoxDlg.this.mDataMydqb = (float)jsonObj.optDouble("dqcoin", 0);
						// msg and nickname arrive URL-encoded in GBK and are decoded with that
						// charset.
						DZItemBoxDlg.this.mDataNote  = URLDecoder.decode(jsonObj.optString("msg", ""), "gbk");
						String nick  = URLDecoder.decode(jsonObj.optString("nickname", ""), "gbk");
						// An empty nickname falls back to the default item-box title.
						if(nick.length() <= 0) {
							DZItemBoxDlg.this.mDataTitle = context.getResources().getString(R.string.title_item_box);
						} else {
							DZItemBoxDlg.this.mDataTitle = nick;
						}
						
						DZItemBoxDlg.this.updateLayoutItemNodes();
						bLayoutUpdated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				if(mDlgProgress != null)
					mDlgProgress.dismiss();
				
				// Reached when rtn was rejected or parsing or decoding threw; the rows keep their
				// previous data and only the note changes.
				if(!bLayoutUpdated) {
					mDataNote = context.getString(R.string.msg_error_server);
					updateLayoutItemNodes();
				}
			}
			
			@Override
			public void onHttpRequestFail(int errorCode) {
				if(mDlgProgress != null)
					mDlgProgress.dismiss();
				
				mDataNote = context.getString(R.string.msg_error_network);
				updateLayoutItemNodes();
			}
		});
		// Switches the progress text to the connecting message and shows it again after the
		// request is issued.
		mDlgProgress.setMessage(context.getResources().getString(R.string.msg_connecting_server));
		mDlgProgress.show();
		// Draws the loading note and current row data right away, before any callback runs.
		updateLayoutItemNodes();
	}
	
	private void tryLogin() {
		if(!DZLoginDlg.isDialogShowing()) {
			DZLoginDlg dlg = new DZLoginDlg(getContext(), R.style.Theme_SocialDialog);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Reloads after any close of the login dialog, so a fresh login fills in the
					// user's counts and balance.
					tryLoadAllPropsInfo();
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Rebuilds the shared map and the row views from scratch; the DZ_ITEM_NODE_IDs column 1 and 2
	 * texts must parse as integer resource ids.
	 */
	synchronized private void initDataItemNodes() {
		mDataTitle = getContext().getResources().getString(R.string.title_item_box);
		
		mDataItemNodes.clear();
		mLayoutItemNodes.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int nIndex = 0;
		// put the first item node
		for(nIndex = 0; nIndex < CSocial.DZ_ITEM_NODE_IDs.length; ++nIndex) {
			if(CSocial.DZ_ITEM_NODE_IDs[nIndex][0].equals(mFirstPropId)) {
				
				DZItemNode dzItemNode = new DZItemNode();
				dzItemNode.itemView  = inflater.inflate(R.layout.dz_item_node, null);
				
				dzItemNode.itemProp = new DZPropNode();
				
				// The string resource must contain a colon, since both parts are read: the part
				// before it becomes the name, and the description is rebuilt as name, ": " and the
				// rest.
				String[] strPropNameDesc = getContext().getString(Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[nIndex][1])).split(":");
				dzItemNode.itemProp.dz_prop_id   = CSocial.DZ_ITEM_NODE_IDs[nIndex][0];
				dzItemNode.itemProp.dz_prop_desc = strPropNameDesc[0] + ": " + strPropNameDesc[1];
				dzItemNode.itemProp.dz_prop_icon = Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[nIndex][2]);
				dzItemNode.itemProp.dz_prop_name = strPropNameDesc[0];
				
				mDataItemNodes.put(CSocial.DZ_ITEM_NODE_IDs[nIndex][0], dzItemNode);
				
				mLayoutItemNodes.addView(dzItemNode.itemView);
				break;
			}
		}
		// for the other item node
		for(int i = 0; i < CSocial.DZ_ITEM_NODE_IDs.length; ++i) {
			// Skips the row already placed first, keeping each prop id in the map and layout once.
			if(i != nIndex) {
				
				DZItemNode dzItemNode = new DZItemNode();
				dzItemNode.itemView  = inflater.inflate(R.layout.dz_item_node, null);
				
				dzItemNode.itemProp = new DZPropNode();
				
				String[] strPropNameDesc = getContext().getString(Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[i][1])).split(":");
				dzItemNode.itemProp.dz_prop_id   = CSocial.DZ_ITEM_NODE_IDs[i][0];
				dzItemNode.itemProp.dz_prop_desc = strPropNameDesc[0] + ": " + strPropNameDesc[1];
				dzItemNode.itemProp.dz_prop_icon = Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[i][2]);
				dzItemNode.itemProp.dz_prop_name = strPropNameDesc[0];
				
				mDataItemNodes.put(CSocial.DZ_ITEM_NODE_IDs[i][0], dzItemNode);
				
				mLayoutItemNodes.addView(dzItemNode.itemView);
			}
		}
	}
	
	/**
	 * Applies the local effect after the server accepted a use: removing ads for 100001 and
	 * 100002, adding 100, 20 or 1000 points for 110104, 110110 and 110111, or incrementing the
	 * stored passed-level count for 110105; other ids have no local effect here.
	 */
	private void doApplyProp(String propId) {
		if(propId.equalsIgnoreCase("100001")) {
			AdLayout.resetConfig(null);
			AdLayoutEx.resetConfig(null);
			
			// Once set, this flag makes checkApplicable reject 100001 from then on; 100002 writes
			// the same key in mStats.
			CMainApp.mSetting.setValueBool("ksicaever", true);
			
			GameActivity.gotoClearAdview();
		} else if(propId.equalsIgnoreCase("100002")) {
			AdLayout.resetConfig(null);
			AdLayoutEx.resetConfig(null);

			CMainApp.mStats.setValueBool("ksicaever", true);
			
			GameActivity.gotoClearAdview();
		} else if(propId.equalsIgnoreCase("100003")) {
			DZSocialCommon.showToast("1006 Not ready yet~~");
		} else if(propId.equalsIgnoreCase("110104")) {
			CMainApp.mOffer.updatePoints(100);
		} else if(propId.equalsIgnoreCase("110105")) { // pass level
			int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
			++nPassedLevel;
			CMainApp.mStats.setValueInt("K_PASSED_LEVEL", nPassedLevel);
		} else if(propId.equalsIgnoreCase("110110")) {
			CMainApp.mOffer.updatePoints(20);
		} else if(propId.equalsIgnoreCase("110111")) {
			CMainApp.mOffer.updatePoints(1000);
		}
	}
	
	/**
	 * Static, so it reports whether any instance is showing; set by show and cleared by dismiss.
	 */
	private static boolean mShowing = false;
	static public boolean isDialogShowing() {
		return mShowing;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		mShowing = false;
		// Clearing the shared map means a dismissed dialog's rows are no longer known, so
		// showBuyPropDlg and the response handlers no longer find those ids.
		mDataItemNodes.clear();
		if(mDlgProgress != null) 
			mDlgProgress.dismiss();
	}

	@Override
	public void show() {
		// Set before super.show so that isDialogShowing is already true while the dialog is being
		// shown.
		mShowing = true;
		super.show();
	}
	
	/**
	 * Opens the horn dialog only if none is showing, and reloads prop info whenever it closes,
	 * cancelled or not.
	 */
	private void doApplyPropHorn() {
		if(!DZUseItemHornDlg.isDialogShowing()) {
			DZUseItemHornDlg dlg = new DZUseItemHornDlg(getContext(), R.style.Theme_SocialDialog);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					tryLoadAllPropsInfo();
				}
			});
			dlg.show();
		}
	}
}
