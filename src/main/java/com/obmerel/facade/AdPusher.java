/*
 * Keeps push-ad configuration as static state. resetConfig stores "kuguo" nodes in a weighted list
 * and hands nodes of three other types to preloadPushMessage with ad_param1 and ad_param2.
 * requestFreshPush passes every stored node to receivePushMessage. resetConfig must run first;
 * until then requestFreshPush returns at once.
 */
package com.obmerel.facade;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

/**
 * 广告推送器
 *
 */
public class AdPusher {
	private static ArrayList<AD_NODE_EX> mAdNodes = new ArrayList<AD_NODE_EX>();
	private static int REQUEST_INDEX = 0;
	private static int MAX_REQUEST_INDEX = 0;
	
	/**
	 * 装入广告配置数据
	 * @param adNodes
	 */
	public static void resetConfig(final ArrayList<AD_NODE_EX> adNodes) {
		// A null list only zeroes MAX_REQUEST_INDEX; the stored nodes remain, but requestFreshPush
		// then returns early.
		if (null == adNodes) {
			MAX_REQUEST_INDEX = 0;
			return;
		}
		
		if (null != mAdNodes) {
			mAdNodes.clear();
		} else {
			mAdNodes = new ArrayList<AD_NODE_EX>();
		}
		
		for (int i = 0; i < adNodes.size(); ++i) {
			final String type = adNodes.get(i).ad_type;
			if (type.equalsIgnoreCase("kuguo")) {
				mAdNodes.add(adNodes.get(i));
			} else if (type.equalsIgnoreCase("doumob") || type.equalsIgnoreCase("dooziiad") || type.equalsIgnoreCase("youmi")) {
				preloadPushMessage(type, adNodes.get(i).ad_param1, adNodes.get(i).ad_param2);
			}
		}
		
		int maxWeight = 0;
		for (int i = 0; i < mAdNodes.size(); ++i) {
			if (mAdNodes.get(i).ad_weight > maxWeight) {
				maxWeight = mAdNodes.get(i).ad_weight;
			}
		}
		// Two nodes with weights 3 and 1 give 2 * 3 = 6, so the start position is random in [0,
		// 6).
		MAX_REQUEST_INDEX = mAdNodes.size() * maxWeight;
		if (MAX_REQUEST_INDEX > 0) {
			final Random r = new Random();
			REQUEST_INDEX = r.nextInt(MAX_REQUEST_INDEX);
		}
	}
	
	private static void preloadPushMessage(final String type, final String id, final String sec) {
		if (type.equalsIgnoreCase("doumob")) {
			
		} else if (type.equalsIgnoreCase("dooziiad")) {
			
		} else if (type.equalsIgnoreCase("youmi")) {
			
		}
	}
	
	/**
	 * 请求广告推送
	 * @param context
	 */
	public static void requestFreshPush(final Context context) {
		if (null == mAdNodes || mAdNodes.isEmpty() || MAX_REQUEST_INDEX <= 0) {
			return;
		}
		
		// Every node is passed on in list order; weights and REQUEST_INDEX play no part here.
		for (int i = 0; i < mAdNodes.size(); ++i) {
			receivePushMessage(context, mAdNodes.get(i));
		}
	}
	
	private static 	void receivePushMessage(final Context context, final AD_NODE_EX adNode) {
		// Skips null nodes and nodes with an empty ad_param1 before branching on ad_type.
		if (null == adNode || adNode.ad_param1.length() <= 0) {
			return;
		}
		
		final String curType = adNode.ad_type;
		if (curType.equalsIgnoreCase("dooziiad")) {
			
		} else if (curType.equalsIgnoreCase("kuguo")) {
			
		} else if (curType.equalsIgnoreCase("doumob")) {
			
		}
	}
	
	/**
	 * Same weighted rotation as AdLayout's: node REQUEST_INDEX % n is taken only while its
	 * ad_weight exceeds REQUEST_INDEX / n, and the counter wraps to 0 once it passes
	 * MAX_REQUEST_INDEX.
	 */
	private static AD_NODE_EX requestPreparedAdNode() {
		if (null == mAdNodes || mAdNodes.isEmpty() || MAX_REQUEST_INDEX <= 0) {
			return null;
		}
		
		int index = REQUEST_INDEX % mAdNodes.size();
		int times = REQUEST_INDEX / mAdNodes.size();
		while (mAdNodes.get(index).ad_weight <= times) {
			if (REQUEST_INDEX > MAX_REQUEST_INDEX) {
				REQUEST_INDEX = 0;
				index = 0;
				times = 0;
			} else {
				++REQUEST_INDEX;
				index = REQUEST_INDEX % mAdNodes.size();
				times = REQUEST_INDEX / mAdNodes.size();
			}
		}
		final AD_NODE_EX adNode = mAdNodes.get(index);
		++REQUEST_INDEX;
		return adNode;
	}
	
}
