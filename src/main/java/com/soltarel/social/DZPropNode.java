package com.soltarel.social;

class DZPropNode{
	public String dz_prop_id;	//道具ID
	public String dz_prop_name;	//道具名称
	public String dz_prop_desc;	//道具描述
	public int 	dz_prop_icon;	//道具图标
	
	public int	dz_prop_num = 0; //道具数量
	public float dz_prop_price = 0.0f; //道具价格
	
	public float dz_prop_discount = 1.0f; //道具折扣
	public float dz_prop_price2 = 0.0f; //道具折扣后价格
	
	public int	dz_prop_ex_price = 0;
}
