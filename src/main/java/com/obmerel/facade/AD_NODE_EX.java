package com.obmerel.facade;

/** One interstitial or push ad network entry of the ads config. */
public class AD_NODE_EX {
	public String ad_type = "";
	public String ad_param1 = "";
	public String ad_param2 = "";
	public String ad_param3 = "";
	public int ad_weight = 0;
}
