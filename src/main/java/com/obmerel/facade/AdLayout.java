/*
 * Shows one banner ad at a time inside a LinearLayout, choosing it by weighted rotation from a
 * static list of ad nodes that resetConfig fills. Each constructor schedules InitRunnable, which
 * posts importAdView to the UI thread of the activity stored under "K_CUR_ACTIVITY". importAdView
 * builds a view for the node's ad_type, adds it, and calls tryRequestFreshAd, whose Handler later
 * calls requestFreshAd to swap in the next ad. The node list and rotation counter are static, so
 * every AdLayout shares one rotation, and resetConfig must run before any layout can show an ad.
 */
package com.obmerel.facade;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.aduu.android.AdManager;
import cn.aduu.android.AdViewSize;
import cn.guomob.android.GuomobAdView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.newqm.sdkoffer.QuMiConnect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 广告布局
 *
 */
public class AdLayout extends LinearLayout {
	private static final long MIN_REQUEST_INTERVAL = 30000L;		/* 可接受的刷新最小时间间隔 30s */
	private boolean mVirtualClickable = false;
	private String mCurType = "";
	private View mAdView = null;
	
	/**
	 * Shared by all instances; resetConfig replaces its contents in place, keeping only nodes
	 * whose type importAdView can build.
	 */
	private static ArrayList<AD_NODE> mAdNodes = new ArrayList<AD_NODE>();
	/**
	 * Rotation position shared by all instances; position p selects node p % size on pass p /
	 * size.
	 */
	private static int mRequestIndex = 0;
	/**
	 * Set by resetConfig to node count times the largest weight; 0 or less disables selection.
	 */
	public static int MAX_REQUEST_INDEX = 0;
	private long mLastRequestTick = 0L;
	
	/**
	 * Retry delay in ms after a failed load; it doubles after each use, giving 10 s, 20 s, 40 s
	 * for successive failures.
	 */
	private int mDelayTime = 10000;
	
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	/**
	 * Holds the layout weakly so a pending init does not keep a discarded layout alive; if no
	 * current activity is stored, nothing is imported.
	 */
	static class InitRunnable implements Runnable {
		WeakReference<AdLayout> initRef;
		
		public InitRunnable(AdLayout ref) {
			this.initRef = new WeakReference<AdLayout>(ref);
		}
		
		@Override
		public void run() {
			Activity act = (Activity)CMainApp.mSetting.getObject("K_CUR_ACTIVITY", null);
			if (null != act) {
				act.runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						/* 添加广告View */
						AdLayout layout = initRef.get();
						if (null != layout) {
							layout.importAdView();
						}
					}
					
				});
			}
		}
		
	}
	
	public AdLayout(Context context) {
		super(context);
		
		// The zero-delay task still runs after shutdown(), because a ScheduledThreadPoolExecutor
		// runs already-scheduled tasks after shutdown by default; the single thread then ends.
		scheduler.schedule(new InitRunnable(this), 0L, TimeUnit.SECONDS);
		scheduler.shutdown();
	}
	
	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scheduler.schedule(new InitRunnable(this), 0L, TimeUnit.SECONDS);
		scheduler.shutdown();
	}
	
	public final boolean isVirtualClickable() {
		return mVirtualClickable;
	}
	
	public void requestFreshAd() {
		final long tick = System.currentTimeMillis();
		// The comparison is inclusive: a last accepted refresh at 100000 ms and now 130000 ms
		// gives 30000 <= 30000, so the call returns. The initial tick of 0 lets the first call
		// through.
		if (tick - this.mLastRequestTick <= AdLayout.MIN_REQUEST_INTERVAL) {
			return;
		}
		
		this.mLastRequestTick = tick;
		this.removeAllViews();
		this.mCurType = "";
		// importAdView only adds mAdView when it is non-null, so clearing it keeps the old view
		// from being re-added if the next type fails to build.
		this.mAdView = null;
		this.importAdView();
	}
	
	/**
	 * Runs on the UI thread. It returns early, adding no view and scheduling no refresh, when no
	 * node is available, the node's ad_id is empty, or no current activity is stored.
	 */
	final void importAdView() {
		final AD_NODE adNode = requestPreparedAdNode();
		if (null == adNode || adNode.ad_id.length() <= 0) {
			return;
		}
		
		final Activity act = (Activity)CMainApp.mSetting.getObject("K_CUR_ACTIVITY", null);
		if (null == act) {
			return;
		}
		
		this.mCurType = adNode.ad_type;
		this.mVirtualClickable = adNode.ad_virtual_clickable;
		if (this.mCurType.equalsIgnoreCase("dooziiad")) {
			final LinearLayout ll = new LinearLayout(act);
			final AdWebView v = new AdWebView(act);
	    	// Converts 48 dp to pixels for the banner height: at density 2.0 this gives 96.0,
	    	// rounded to 96 px. The 5 px margins are raw pixels.
	    	final float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, act.getResources().getDisplayMetrics());
	    	final LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Math.round(fPx));
	    	vlp.setMargins(5, 5, 5, 5);
			ll.addView(v, vlp);
			v.setScrollbarFadingEnabled(true);
			v.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			v.getSettings().setJavaScriptEnabled(true);
			v.loadUrl(adNode.ad_id);
			this.mAdView = ll;
		} else if (this.mCurType.equalsIgnoreCase("admob")) {
			// Catching NoClassDefFoundError means a missing SDK class at runtime leaves mAdView
			// unchanged instead of crashing; the refresh below is still scheduled.
			try {
				AdView v = new AdView(act, AdSize.BANNER, adNode.ad_id);
				AdRequest adRequest = new AdRequest();
				v.loadAd(adRequest);
				if (null != v) {
					v.setAdListener(new AdListener(){

						@Override
						public void onReceiveAd(Ad arg0) {}

						@Override
						public void onPresentScreen(Ad arg0) {}

						@Override
						public void onLeaveApplication(Ad arg0) {}

						@Override
						public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
							tryRequestFreshAd(true);
						}

						@Override
						public void onDismissScreen(Ad arg0) {}
						
					});
				}
                
				final LinearLayout ll = new LinearLayout(act);
				if (null != v) {
					ll.addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
				this.mAdView = ll;
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
        } else if (this.mCurType.equalsIgnoreCase("inmobi")) {
        	try {
        		final IMAdView v = new IMAdView(act, 15, adNode.ad_id);
        		final IMAdRequest adRequest = new IMAdRequest();
        		v.loadNewAd(adRequest);
        		if (null != v) {
        			v.setIMAdListener(new IMAdListener(){
						public void onAdRequestCompleted(IMAdView arg0) {}
						public void onDismissAdScreen(IMAdView arg0) {}
						public void onLeaveApplication(IMAdView arg0) {}
						public void onShowAdScreen(IMAdView arg0) {}
						
						public void onAdRequestFailed(IMAdView arg0, IMAdRequest.ErrorCode arg1) {
							tryRequestFreshAd(true);
						}
        			});
        		}
        		
        		final LinearLayout ll = new LinearLayout(act);
        		ll.setGravity(Gravity.CENTER_HORIZONTAL);
        		if (null != v) {
        			ll.addView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        		}
        		this.mAdView = ll;
        	} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			} catch (InflateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
        } else if (this.mCurType.equalsIgnoreCase("qumi")) {
        	try {
        		QuMiConnect.ConnectQuMi(act, adNode.ad_id, adNode.ad_sec);
        		
        		final com.newqm.sdkoffer.AdView v = new com.newqm.sdkoffer.AdView(act);
        		final RelativeLayout rl = new RelativeLayout(act);
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                		RelativeLayout.LayoutParams.WRAP_CONTENT,
                		RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                v.setLayoutParams(lp);
                rl.addView(v);
        		this.mAdView = rl;
        	} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
        } else if (this.mCurType.equalsIgnoreCase("aduu")) {
        	try {
				AdManager.init(act, adNode.ad_id, adNode.ad_sec, 30, 0, 0, 0);
				final cn.aduu.android.AdView v = new cn.aduu.android.AdView(act);
				v.setBannerSize(AdViewSize.SIZE_320X50);
				v.setCloseable(false);
				this.mAdView = v;
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		} else if (this.mCurType.equalsIgnoreCase("guomob")) {
        	try {
        		final GuomobAdView v = new GuomobAdView(act, adNode.ad_id);
				final RelativeLayout rl = new RelativeLayout(act);
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                		RelativeLayout.LayoutParams.WRAP_CONTENT,
                		RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                v.setLayoutParams(lp);
                rl.addView(v);
				this.mAdView = rl;
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}
		
		// Every built view gets full width and wrap-content height here, replacing the params set
		// on its wrapper.
		if (null != this.mAdView) {
    		/* 添加 view */
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    		this.mAdView.setLayoutParams(lp);
	    	this.addView(this.mAdView);
		}
		
		// Schedules the routine refresh even when no view was built. A failure listener may also
		// schedule a retry; requestFreshAd drops any that fires within 30 s of the last accepted
		// refresh.
		tryRequestFreshAd(false);
	}

	/**
	 * Posts to the UI thread so the new Handler binds to the main looper. With isFailed the delay
	 * is mDelayTime, which then doubles; otherwise it is a fixed 300000 ms, or 5 minutes. Does
	 * nothing if no current activity is stored.
	 */
	private void tryRequestFreshAd(final boolean isFailed) {
		final Activity act = (Activity)CMainApp.mSetting.getObject("K_CUR_ACTIVITY", null);
		if (null == act) {
			return;
		}
		
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final Handler h = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							requestFreshAd();
							this.removeMessages(0);
						}
					};
					if (isFailed) {
						h.sendEmptyMessageDelayed(0, mDelayTime);
						mDelayTime *= 2;
					} else {
						h.sendEmptyMessageDelayed(0, 5 * 60 * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Weighted round-robin: a node is taken on pass p / n only while its ad_weight exceeds that
	 * pass, so weight w yields w picks per cycle. With weights A=2, B=1 and a maximum of 4,
	 * positions 0, 1 and 2 give A, B, A. Positions 3, 4 and 5 are skipped, 5 exceeds 4 and wraps
	 * to 0, and A is returned. The early null return for an empty list or MAX_REQUEST_INDEX <= 0
	 * also covers all-zero weights.
	 */
	private AD_NODE requestPreparedAdNode() {
		if (null == mAdNodes || mAdNodes.isEmpty() || AdLayout.MAX_REQUEST_INDEX <= 0) {
			return null;
		}
		
		int index = mRequestIndex % mAdNodes.size();
		int times = mRequestIndex / mAdNodes.size();
		while (mAdNodes.get(index).ad_weight <= times) {
			if (mRequestIndex > AdLayout.MAX_REQUEST_INDEX) {
				mRequestIndex = 0;
				index = 0;
				times = 0;
			} else {
				++mRequestIndex;
				index = mRequestIndex % mAdNodes.size();
				times = mRequestIndex / mAdNodes.size();
			}
		}
		final AD_NODE adNode = mAdNodes.get(index);
		++mRequestIndex;
		return adNode;
	}
	
	public static void uninit() {
		if (null != mAdNodes && mAdNodes.size() <= 0) {
			
		}
	}
	
	/**
	 * 装入广告配置数据
	 * @param adNodes
	 */
	public static void resetConfig(final ArrayList<AD_NODE> adNodes) {
		if (null == adNodes) {
			MAX_REQUEST_INDEX = 0;
			return;
		}
		
		if (null != mAdNodes) {
			mAdNodes.clear();
		} else {
			mAdNodes = new ArrayList<AD_NODE>();
		}
		
		// copy node
		for (int i = 0; i < adNodes.size(); ++i) {
			final String type = adNodes.get(i).ad_type;
			if (type.equalsIgnoreCase("dooziiad") || type.equalsIgnoreCase("admob") || type.equalsIgnoreCase("inmobi") ||
						type.equalsIgnoreCase("qumi") || type.equalsIgnoreCase("aduu") || type.equalsIgnoreCase("guomob")) {
				mAdNodes.add(adNodes.get(i));
			}
		}
		
		int maxWeight = 0;
		for (int i = 0; i < mAdNodes.size(); ++i) {
			if (mAdNodes.get(i).ad_weight > maxWeight) {
				maxWeight = mAdNodes.get(i).ad_weight;
			}
		}
		// Cycle length: three nodes with weights 1, 3 and 2 give 3 * 3 = 9; if every weight is 0
		// the result is 0 and selection is disabled.
		AdLayout.MAX_REQUEST_INDEX = mAdNodes.size() * maxWeight;
		if (AdLayout.MAX_REQUEST_INDEX > 0) {
			final Random r = new Random();
			// The random start in [0, MAX_REQUEST_INDEX) makes rotation begin at a different point
			// each time.
			mRequestIndex = r.nextInt(AdLayout.MAX_REQUEST_INDEX);
		}
	}
	
}
