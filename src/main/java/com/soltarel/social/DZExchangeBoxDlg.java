/*
 * Shows a dialog that lists props, lets the user apply them or exchange for them, and keeps the
 * rows in step with a server. On creation it builds one row per entry of CSocial.DZ_ITEM_NODE_IDs
 * into the shared static map mDataItemNodes, putting the entry matching the requested prop id
 * first. It then fetches prices, counts, coin balance, note and nickname and redraws the rows from
 * the map. A one-second Handler loop rewrites each visible row's countdown from stored
 * last-exchange times. Every action first requires login; after a login, charge, exchange or horn
 * sub-dialog closes, the prop data is reloaded. dismiss() clears the shared map, stops the loop
 * and clears the static showing flag.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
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
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the title, charge and tips buttons; per-row buttons get
 * their own anonymous listeners in updateLayoutItemNodes.
 */
public class DZExchangeBoxDlg extends Dialog 
	implements View.OnClickListener {
	
	/**
	 * Static, so every instance shares it: keyed by prop id, filled by initDataItemNodes, updated
	 * in place by the server response, and emptied by dismiss(). A new instance clears whatever an
	 * earlier one left.
	 */
	public static HashMap<String, DZItemNode> mDataItemNodes = new HashMap<String, DZItemNode>();
	/**
	 * Pairs a prop's data with the inflated row that displays it, so redraws and the countdown can
	 * reach both by prop id.
	 */
	public class DZItemNode {
		DZPropNode itemProp;
		View itemView;
	}
	
	private LinearLayout mLayoutItemNodes = null;
	private Button mBtnTitle = null;
	private TextView mTvMydqb = null;
	private TextView mTvNote = null;
	private Button mBtnCharge = null;
	private Button mBtnTips = null;
	private ProgressDialog mDlgProgress = null;
	
	/**
	 * Set only by the three-argument constructor; the table entry whose id equals it is built and
	 * added to the layout first.
	 */
	private String mFirstPropId = "";
	/**
	 * Drives the once-a-second countdown; kept so dismiss() can remove its pending messages.
	 */
	private Handler mHandlerUpdateLeftTick = null;
	
	private String mDataTitle = "";
	/**
	 * Coin balance from the server's "dqcoin" field, shown with two decimals.
	 */
	private float mDataMydqb = 0.0f;
	private String mDataNote = "";
	
	public DZExchangeBoxDlg(Context context) {
		super(context);
		initDialog();
	}

	public DZExchangeBoxDlg(Context context, int theme, String propId) {
		super(context, theme);
		mFirstPropId = propId;
		initDialog();
	}

	protected DZExchangeBoxDlg(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}
	
	/**
	 * The order matters: views must be bound before rows are added to mLayoutItemNodes, and rows
	 * must exist before the server data and the countdown can fill them.
	 */
	private void initDialog() {
		setContentView(R.layout.dz_item_box);
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
		resetLayout();
		initDataItemNodes();
		tryLoadAllPropsInfo();
		//use timer to update left tick
		scheduleUpdateLeftTick();
	}
	
	/**
	 * The Handler is built with no Looper argument, so it runs on the thread that created the
	 * dialog. Each message updates the rows and posts the next one 1000 ms later; the loop only
	 * ends when dismiss() removes message 0.
	 */
	private void scheduleUpdateLeftTick() {
		mHandlerUpdateLeftTick = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// With no rows yet, it keeps polling instead of stopping, so the countdown starts
				// once the map is filled.
				if (mDataItemNodes == null || mDataItemNodes.isEmpty())
				{
					sendEmptyMessageDelayed(0, 1000);
					return;
				}
				Iterator<DZItemNode> it = mDataItemNodes.values().iterator();
				String userId = CSocial.getInstance().getUserId();
				String titleCanExchange = getContext().getString(R.string.title_can_exchange);
				String titleTickToNextExchange = getContext().getString(R.string.title_tick_to_next_exchange);
				while(it.hasNext()) {
					DZItemNode entry = it.next();
					// Rows hidden by updateLayoutItemNodes (no exchange price) are skipped.
					if (entry.itemView.getVisibility() == View.VISIBLE) {
						Button btnExchange = (Button) entry.itemView.findViewById(R.id.btn_item1_buy);
						TextView tvPrice = (TextView) entry.itemView.findViewById(R.id.tv_item1_price);
						// Both values are stored per user and prop by joining the key prefix, user
						// id and prop id. The interval defaults to 3600000 ms when nothing is
						// stored.
						long lastExchangeTick = Long.valueOf(CMainApp.mStats.getValueStr("K_LAST_USER_EXCHANGE_TICK_BASE_" + userId + entry.itemProp.dz_prop_id, "0"));
						long interval = Long.valueOf(CMainApp.mStats.getValueStr("K_INTERVAL_USER_EXCHANGE_TICK_BASE_" + userId + entry.itemProp.dz_prop_id,"3600000"));
						// Remaining wait in ms. Example: interval 3600000, last exchange 600000 ms
						// ago gives 3000000, shown as "  00:50:00"; at zero or below the row
						// offers the exchange button.
						long tick = interval - (System.currentTimeMillis() - lastExchangeTick);
						if (tick <= 0) {
							tvPrice.setText(titleCanExchange);
							btnExchange.setVisibility(View.VISIBLE);
						} else {
							SimpleDateFormat sdf = new SimpleDateFormat("  HH:mm:ss");
							// Formatting in GMT makes the millisecond count read as a duration
							// rather than a local clock time.
							sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
							String strMsg = titleTickToNextExchange + sdf.format(tick);
							tvPrice.setText(strMsg);
							btnExchange.setVisibility(View.INVISIBLE);
						}
					}
				}
				super.handleMessage(msg);
				sendEmptyMessageDelayed(0, 1000);
			}
		};
		mHandlerUpdateLeftTick.sendEmptyMessage(0);
	}
	
	/**
	 * Binds the header views and routes their clicks to onClick; the row container is filled later
	 * by initDataItemNodes.
	 */
	private void resetLayout() {
		mLayoutItemNodes = (LinearLayout) findViewById(R.id.ll_item_nodes);
		mBtnTitle = (Button) findViewById(R.id.tv_title);
		mBtnTitle.setOnClickListener(this);
		mTvMydqb = (TextView) findViewById(R.id.tv_mydqb);
		mTvNote = (TextView) findViewById(R.id.tv_note);
		mBtnCharge = (Button) findViewById(R.id.btn_charge);
		mBtnCharge.setOnClickListener(this);
		mBtnTips = (Button) findViewById(R.id.btn_tips);
		mBtnTips.setOnClickListener(this);
	}
	
	/**
	 * Redraws everything from the mData* fields and the map, and wires row buttons to their prop
	 * id. It is called both before and after server data arrives, so it must work with default
	 * values.
	 */
	private void updateLayoutItemNodes() {
		mBtnTitle.setText(mDataTitle);
		DecimalFormat dcmFmt = new DecimalFormat("0.00");
		// Example: a balance of 12.5 shows as "12.50  DQB".
		mTvMydqb.setText(dcmFmt.format(mDataMydqb) + "  DQB");
		// An empty note hides the note view entirely instead of showing a blank line.
		if (mDataNote.length() <= 0) {
			mTvNote.setVisibility(View.GONE);
		} else {
			mTvNote.setVisibility(View.VISIBLE);
			mTvNote.setText(mDataNote);
		}
		Iterator<DZItemNode> it = mDataItemNodes.values().iterator();
		String titleExchange = getContext().getResources().getString(R.string.title_exchange);
		String titleCoin = getContext().getResources().getString(R.string.title_coin);
		String titleCost = getContext().getResources().getString(R.string.title_cost);
		while(it.hasNext()) {
			DZItemNode entry = it.next();
			int exPrice = entry.itemProp.dz_prop_ex_price;  //exchange price
			if (exPrice <= 0) { // hide props without an exchange price
				entry.itemView.setVisibility(View.GONE);
				continue;
			} else {
				// Rows are re-shown here, so a prop that gains a price after a reload comes back.
				entry.itemView.setVisibility(View.VISIBLE);
			}
			
			// Copied into a final local so each row's listeners capture their own prop id.
			final String propId = entry.itemProp.dz_prop_id;
			ImageView ivIcon = (ImageView) entry.itemView.findViewById(R.id.iv_icon);
			ivIcon.setImageResource(entry.itemProp.dz_prop_icon);
			TextView tvAmount =  (TextView) entry.itemView.findViewById(R.id.tv_item1_amount);
			tvAmount.setText("X " + entry.itemProp.dz_prop_num);
			TextView tvDesc =  (TextView) entry.itemView.findViewById(R.id.tv_item1_desc);
			tvDesc.setText(entry.itemProp.dz_prop_desc);
			TextView tvPromotion =  (TextView) entry.itemView.findViewById(R.id.tv_item1_promotion);
			// Example: a price of 1000 gives the cost title, "1000 ", then the coin title.
			tvPromotion.setText(titleCost + exPrice + " " + titleCoin);
			Button btnApply = (Button) entry.itemView.findViewById(R.id.btn_item1_apply);
			
			Button btnExchange = (Button) entry.itemView.findViewById(R.id.btn_item1_buy);
			btnExchange.setText(titleExchange);
			btnApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onApplyProp(propId);
				}
			});
			btnExchange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onExchangeProp(propId);
				}
			});
			
			// A count of zero or less disables applying, while exchanging stays governed by the
			// countdown.
			if (entry.itemProp.dz_prop_num <= 0) {
				btnApply.setEnabled(false);
			} else {
				btnApply.setEnabled(true);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mBtnCharge)) {
			onCharge();
		} else if (v.equals(mBtnTitle)) {
			onShowUserInfo();
		} else if (v.equals(mBtnTips)) {
			CSocial.getInstance().showItemTips();
		}
	}

	/**
	 * Checks run in order: login, local applicability, then the horn prop's own dialog; only other
	 * props reach the useProp request. On success the reload inside onUsePropSucc refreshes the
	 * counts.
	 */
	private void onApplyProp(final String propId) {
		if (!CSocial.getInstance().isLogin()){
			tryLogin();
			return;
		}
		
		boolean canApply = checkApplicable(propId);
		if (!canApply) return;
		
		if (propId.equals("100003")) //horn
		{
			doApplyPropHorn();
			return;
		}
		
		final String userId = CSocial.getInstance().getUserId();
		final String userPass = CSocial.getInstance().getUserPass();
		final String deviceId = CMainApp.getIMEI();
		
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("b", userPass);
		// The verification value is the MD5 of device id, user id and prop id joined with "+".
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+" + propId));
		ihr.addFixedParam("propid", propId);
		ihr.addFixedParam("gameid", "105");
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "props/useProp.php";
		
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent(){
			@Override
			public void onHttpRequestSucc(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);
					
					// Only an "rtn" of "0" counts as success; any other value or unparsable JSON
					// goes to onUsePropFail.
					if (jsonObj.optString("rtn", "").equalsIgnoreCase("0")) {
						onUsePropSucc(propId);
						if (propId.equalsIgnoreCase("110112")) {
							// For this prop the response's "id" names the prop received; it is
							// looked up in the shared map to get a display name, and an unknown or
							// missing id gives the no-reward toast.
							String rid = jsonObj.optString("id");
							if (mDataItemNodes.containsKey(rid)) {
								String msg = getContext().getString(R.string.msg_get_reward);
								DZSocialCommon.showToast(String.format(msg, mDataItemNodes.get(rid).itemProp.dz_prop_name));								
							} else {
								String msg = getContext().getString(R.string.msg_get_no_reward);
								DZSocialCommon.showToast(msg);
							}
						}
					} else {
						onUsePropFail(propId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onUsePropFail(propId);
				}
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
			}
			@Override
			public void onHttpRequestFail(int errorCode) {
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
				onUsePropFail(propId);
			}
		});
		// The progress dialog is shown after the request is started; both callbacks dismiss it.
		if (mDlgProgress != null) {
			mDlgProgress.show();
		}
	}
	
	/**
	 * Returns false, after a toast, when the prop's effect is already in place locally: the flag
	 * set by doApplyProp for the first two ids, or a full offer store for the point props. A null
	 * id also returns false, without a toast.
	 */
	private boolean checkApplicable(String propId) {
		if (propId == null || propId == "") return false;
		
		String msg = getContext().getString(R.string.msg_error_already_used);
		if (propId.equalsIgnoreCase("100001") && CMainApp.mSetting.getValueBool("ksicaever", false) ) {
			DZSocialCommon.showToast(msg);
			return false;
		}
		
		if (propId.equalsIgnoreCase("100002") && CMainApp.mStats.getValueBool("ksicaever", false) ) {
			DZSocialCommon.showToast(msg);
			return false;
		}
		
		msg = getContext().getString(R.string.msg_error_package_full);
		if (propId.equalsIgnoreCase("110104") && CMainApp.mOffer.isFull() ) {
			DZSocialCommon.showToast(msg);
			return false;
		}

		if (propId.equalsIgnoreCase("110110") && CMainApp.mOffer.isFull() ) {
			DZSocialCommon.showToast(msg);
			return false;
		}
		
		if (propId.equalsIgnoreCase("110111") && CMainApp.mOffer.isFull() ) {
			DZSocialCommon.showToast(msg);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Runs the local effect, then reloads so counts and balance match the server.
	 */
	private void onUsePropSucc(String propId) {
		// the reward prop shows its own toast
		if (!propId.equalsIgnoreCase("110112")) {
			DZSocialCommon.showToast(R.string.msg_use_prop_succ);
		}
		doApplyProp(propId);
		tryLoadAllPropsInfo();
	}
	
	private void onUsePropFail(String propId) {
		DZSocialCommon.showToast(R.string.msg_use_prop_fail);
	}
	
	/**
	 * Without login it opens the login dialog, whose dismissal triggers a reload, instead of the
	 * exchange dialog.
	 */
	private void onExchangeProp(String propId) { 
		if (!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showExchangePropDlg(propId);
		}
	}

	private void onCharge() {
		if (!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showChargeDlg();
		}
	}
	
	private void onShowUserInfo() {
		if (!CSocial.getInstance().isLogin()) {
			tryLogin();
		} else {
			showModifyUserInfoDlg();
		}
	}
	
	private void showModifyUserInfoDlg() {
		final DZModifyUserInfoDlg dlg = new DZModifyUserInfoDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.show();
	}
	
	/**
	 * Only a dismissal that was not a cancel reloads the prop data.
	 */
	private void showChargeDlg() {
		final DZChargeDlg dlg = new DZChargeDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!dlg.isCancel()) {
					tryLoadAllPropsInfo();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * Silently ignores empty or unknown ids, and does nothing when DZExchangePropDlg reports it
	 * cannot create another instance.
	 */
	private void showExchangePropDlg(String propId) {
		if (propId == null || propId.length() <= 0) return;
		if (!mDataItemNodes.containsKey(propId)) return;
		if (!DZExchangePropDlg.canCreateInstance()) return;
		
		final DZExchangePropDlg dlg = new DZExchangePropDlg(getContext(), R.style.Theme_SocialDialog, propId);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!dlg.isCancel()) {
					tryLoadAllPropsInfo();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * Runs when logged in or when the login state is 1; otherwise the rows keep their local
	 * defaults. On success it updates prices and counts of props already in the map, then the
	 * balance, note and title; on any failure it shows an error note instead.
	 */
	private void tryLoadAllPropsInfo() {
		if (!CSocial.getInstance().isLogin() 
				&& CSocial.getInstance().getLoginState() != 1) {
			return;
		}
		final String userId = CSocial.getInstance().getUserId();
		final String userPass = CSocial.getInstance().getUserPass();
		final Context context = getContext();
		
		if (mDlgProgress != null) {
			mDlgProgress.show();
		}
		mDataNote = getContext().getString(R.string.msg_loading);
		
		final String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "105");
		ihr.addFixedParam("b", userPass);
		// Same verification scheme as useProp, with the fixed word "allPropsInfo" in place of a
		// prop id.
		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+" + "allPropsInfo"));
		ihr.addFixedParam("lang", getContext().getResources().getConfiguration().locale.getLanguage());
		
		String urlApi = CMainApp.getRemoteConfigUrl(CMainApp.RCU_SOCIAL);
		urlApi += "props/allExchangePropsInfo.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String response) {
				boolean bLayoutUpdated = false;
				try{
					JSONObject jsonObj = new JSONObject(response);
					String rtn = jsonObj.optString("rtn", "");
					// Both "0" and "3" are accepted as usable responses; other codes fall through
					// to the server-error note.
					if (rtn.equalsIgnoreCase("0") || rtn.equalsIgnoreCase("3")) {
						JSONArray jsonProps = jsonObj.optJSONArray("props");
						if (jsonProps != null){
							for (int i = 0; i<jsonProps.length(); i++) {
								JSONObject jsonProp = jsonProps.getJSONObject(i);
								if (jsonProp  != null) {
									String id = jsonProp.optString("id");
									// Ids not built locally are ignored, so the server cannot add
									// rows, only update existing ones.
									if (id.length() > 0 && mDataItemNodes.containsKey(id)) {
										String exPrice = jsonProp.optString("ex_price", "0");
										String num = jsonProp.optString("num", "0");
										DZItemNode node = mDataItemNodes.get(id);
										// A non-numeric price or count throws, is caught by the
										// generic handler, and shows the server-error note; props
										// handled earlier in the loop keep their new values.
										node.itemProp.dz_prop_ex_price = Integer.valueOf(exPrice);
										node.itemProp.dz_prop_num = Integer.valueOf(num);
									}
								}
							}
						}
						
						mDataMydqb = (float) jsonObj.optDouble("dqcoin", 0.0);
						// The note and nickname arrive URL-encoded in GBK; empty values fall back
						// to the default exchange message and the item-box title.
						mDataNote = URLDecoder.decode(jsonObj.optString("msg", ""), "gbk");
						if (mDataNote.length() <= 0) {
							mDataNote = context.getString(R.string.msg_exchange);
						}
						String nick = URLDecoder.decode(jsonObj.optString("nickname", ""), "gbk");
						if (nick.length() <= 0){
							mDataTitle = context.getResources().getString(R.string.title_item_box);
						}else {
							mDataTitle = nick;
						}
						
						updateLayoutItemNodes();
						bLayoutUpdated = true;
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) { 
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
				if (!bLayoutUpdated) {
					mDataNote = context.getString(R.string.msg_error_server);
					updateLayoutItemNodes();
				}
			}
			@Override
			public void onHttpRequestFail(int errorCode) {
				if (mDlgProgress != null) {
					mDlgProgress.dismiss();
				}
				mDataNote = context.getString(R.string.msg_error_network);
				updateLayoutItemNodes();
			}
		});
		// Switches the progress text to the connecting message; the immediate redraw below shows
		// the loading note and current values until a callback redraws again.
		mDlgProgress.setMessage(context.getResources().getString(R.string.msg_connecting_server));
		mDlgProgress.show();
		
		updateLayoutItemNodes();
	}
	
	/**
	 * Every dismissal reloads, whether or not the login succeeded; the reload's own login check
	 * decides whether a request is sent.
	 */
	private void tryLogin() {
		final DZLoginDlg dlg = new DZLoginDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				tryLoadAllPropsInfo();
			}
		});
		dlg.show();
	}
	
	/**
	 * Rebuilds the shared map and the row views from scratch. The first loop adds only the entry
	 * matching mFirstPropId and breaks; if none matches, nIndex ends at the table length and the
	 * second loop adds every entry. Layout order follows addView, while the map's iteration order
	 * is HashMap order.
	 */
	private synchronized void initDataItemNodes() {
		mDataTitle = getContext().getResources().getString(R.string.title_item_box);
		
		mDataItemNodes.clear();
		mLayoutItemNodes.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		String userId = CSocial.getInstance().getUserId();
		
		int nIndex = 0;
		for (; nIndex< CSocial.DZ_ITEM_NODE_IDs.length; nIndex++) {
			if (!CSocial.DZ_ITEM_NODE_IDs[nIndex][0].equals(mFirstPropId)) {
				continue;
			}
			
			DZItemNode dzItemNode = new DZItemNode();
			dzItemNode.itemView = inflater.inflate(R.layout.dz_item_node, null);
			dzItemNode.itemProp = new DZPropNode();
			// Column 1 holds a string resource id as text; the string must contain a colon.
			// Example: "a:b:c" gives name "a" and description "a: b", dropping text after the
			// second colon.
			String strPropNameDesc = getContext().getString(Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[nIndex][1]));
			String[] strPropNameDescA = strPropNameDesc.split(":");
			dzItemNode.itemProp.dz_prop_id = CSocial.DZ_ITEM_NODE_IDs[nIndex][0];
			dzItemNode.itemProp.dz_prop_desc = strPropNameDescA[0] + ": " + strPropNameDescA[1];
			dzItemNode.itemProp.dz_prop_icon = Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[nIndex][2]);
			dzItemNode.itemProp.dz_prop_name = strPropNameDescA[0];
			// Only these three ids get a local price; others keep whatever DZPropNode starts with
			// until server data arrives.
			if (dzItemNode.itemProp.dz_prop_id.equals("100001")) {
				dzItemNode.itemProp.dz_prop_ex_price = 1000;
			} else if (dzItemNode.itemProp.dz_prop_id.equals("100003")) {
				dzItemNode.itemProp.dz_prop_ex_price = 1500;
			} else if (dzItemNode.itemProp.dz_prop_id.equals("110104")) {
				dzItemNode.itemProp.dz_prop_ex_price = 10000;
			}
			// A missing or zero last-exchange time is seeded with now, so a prop's first countdown
			// starts at the full interval, e.g. 01:00:00 with the default.
			if (Long.valueOf(CMainApp.mStats.getValueStr("K_LAST_USER_EXCHANGE_TICK_BASE_" + userId + dzItemNode.itemProp.dz_prop_id, "0")) == 0){
				CMainApp.mStats.setValueStr("K_LAST_USER_EXCHANGE_TICK_BASE_" + userId + dzItemNode.itemProp.dz_prop_id, String.valueOf(System.currentTimeMillis()));
			}
			
			mDataItemNodes.put(CSocial.DZ_ITEM_NODE_IDs[nIndex][0], dzItemNode);
			mLayoutItemNodes.addView(dzItemNode.itemView);
			
			break;
		}
		//end 1st
		
		for (int i = 0; i<CSocial.DZ_ITEM_NODE_IDs.length; i++) {
			// Skips the entry already added first; when nothing matched, nIndex equals the length
			// and nothing is skipped.
			if (i == nIndex) {
				continue;
			}
			DZItemNode dzItemNode = new DZItemNode();
			dzItemNode.itemView = inflater.inflate(R.layout.dz_item_node, null);
			dzItemNode.itemProp = new DZPropNode();
			String strPropNameDesc = getContext().getString(Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[i][1]));
			String[] strPropNameDescA = strPropNameDesc.split(":");
			dzItemNode.itemProp.dz_prop_id = CSocial.DZ_ITEM_NODE_IDs[i][0];
			dzItemNode.itemProp.dz_prop_desc = strPropNameDescA[0] + ": " + strPropNameDescA[1];
			dzItemNode.itemProp.dz_prop_icon = Integer.valueOf(CSocial.DZ_ITEM_NODE_IDs[i][2]);
			dzItemNode.itemProp.dz_prop_name = strPropNameDescA[0];
			if (dzItemNode.itemProp.dz_prop_id.equals("100001")) {
				dzItemNode.itemProp.dz_prop_ex_price = 1000;
			} else if (dzItemNode.itemProp.dz_prop_id.equals("100003")) {
				dzItemNode.itemProp.dz_prop_ex_price = 1500;
			} else if (dzItemNode.itemProp.dz_prop_id.equals("110104")) {
				dzItemNode.itemProp.dz_prop_ex_price = 10000;
			}
			if (Long.valueOf(CMainApp.mStats.getValueStr("K_LAST_USER_EXCHANGE_TICK_BASE_" + userId + dzItemNode.itemProp.dz_prop_id, "0")) == 0){
				CMainApp.mStats.setValueStr("K_LAST_USER_EXCHANGE_TICK_BASE_" + userId + dzItemNode.itemProp.dz_prop_id, String.valueOf(System.currentTimeMillis()));
			}
			mDataItemNodes.put(CSocial.DZ_ITEM_NODE_IDs[i][0], dzItemNode);
			mLayoutItemNodes.addView(dzItemNode.itemView);
		}
	}
	
	/**
	 * Applies the local effect of a prop the server has just accepted. The two flag writes match
	 * the checks in checkApplicable, and ids not listed here have no local effect.
	 */
	private void doApplyProp(String propId) {
		if (propId.equalsIgnoreCase("100001")) {
			AdLayout.resetConfig(null);
			AdLayoutEx.resetConfig(null);
			CMainApp.mSetting.setValueBool("ksicaever", true); 
			GameActivity.gotoClearAdview();
		} else if (propId.equalsIgnoreCase("100002")) {
			AdLayout.resetConfig(null);
			AdLayoutEx.resetConfig(null);
			CMainApp.mStats.setValueBool("ksicaever", true);
			GameActivity.gotoClearAdview();
		} else if (propId.equalsIgnoreCase("100003")) {
			DZSocialCommon.showToast("1006 Not ready yet~~");
		} else if (propId.equalsIgnoreCase("110104")) {
			CMainApp.mOffer.updatePoints(100);
		} else if (propId.equalsIgnoreCase("110105")) {
			// Example: a stored passed level of 7 becomes 8.
			int nPassedLevel = CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0);
			nPassedLevel++;
			CMainApp.mStats.setValueInt("K_PASSED_LEVEL", nPassedLevel);
		} else if (propId.equalsIgnoreCase("110110")) {
			CMainApp.mOffer.updatePoints(20);
		} else if (propId.equalsIgnoreCase("110111")) {
			CMainApp.mOffer.updatePoints(1000);
		}
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		mShowing = false;
		mDataItemNodes.clear();
		
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
		}
		if (mHandlerUpdateLeftTick != null) {
			mHandlerUpdateLeftTick.removeMessages(0);
		}
	}
	
	/**
	 * Opens the horn dialog instead of sending a useProp request; its dismissal reloads the props
	 * either way.
	 */
	private void doApplyPropHorn() {
		final DZUseItemHornDlg dlg = new DZUseItemHornDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				tryLoadAllPropsInfo();
			}
		});
		dlg.show();
	}
	
	/*-----------------below is static members----------------------------*/
	private static boolean mShowing = false;
	/**
	 * Reflects the most recent show() or dismiss() on any instance, since the flag is static.
	 */
	public static boolean isDialogShowing(){
		return mShowing;
	}
	
	@Override
	public void show() {
		// Set before showing so callers checking isDialogShowing during display see true.
		mShowing = true;
		super.show();
	}
}
