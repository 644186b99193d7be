package com.obmerel.facade;

/** One banner ad network entry of the ads config. */
public class AD_NODE {
	public String ad_type = "";
	public String ad_id = "";
	public String ad_sec = "";
	public int ad_weight = 0;
	public boolean ad_virtual_clickable = false;
}
