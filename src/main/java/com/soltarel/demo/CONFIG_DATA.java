/*
 * Holds shared constants: layout sizes for the game and its court, default values, and string keys
 * for stored settings. The lowercase keys such as adview_tips match the JSON field names
 * CMainActivity reads from the remote config, and three of them name the ad arrays in that JSON
 * directly. The K_FORCE_ keys carry a pending update prompt from one launch to the next.
 */
package com.soltarel.demo;

public class CONFIG_DATA {
	// Variable section
	public static final int GAME_WIDTH							= 320;
	public static final int GAME_HEIGHT							= 480;
	
	public static final int V_PAGE_LEVEL						= 100;
	public static final int V_PASSED_LEVEL_DEFAULT				= 0;
	public static final int V_CHA_PAGE_LEVEL					= 56;
	public static final int V_CUR_CHA_LEVEL_DEFAULT				= 1;
	public static final String V_CUR_CHA_HIS_NICK_DEFAULT		= "DouDou";
	public static final int V_CHA_MY_RANK_DEFAULT				= 0;
	public static final int V_CUR_CHA_HIS_TICK_DEFAULT			= 0;
	public static final int V_CUR_CHA_CHIP_NUM_DEFAULT			= 0;
	public static final boolean V_IS_CHA_DEFAULT				= false;
	public static final boolean V_IS_CHA_ENABLE_DEFAULT			= false;
	public static final int V_COUNT_CLOCK_TICK					= 6000;
	public static final int V_COINS_CHA_BONUS					= 30;
	public static final int V_COST_PER_LEVEL					= 2;
	public static final int V_COST_PER_CHA_LEVEL				= 0;
	public static final int V_ONE_STAR_COMBO					= 2;
	public static final int V_TWO_STAR_COMBO					= 4;
	public static final int V_THREE_STAR_COMBO					= 6;
	public static final int V_SOCIAL_ITEM_DOUBLE_DEFAULT		= 1;
	public static final boolean V_SOCIAL_ITEM_CLEAR_ADS_EVER_DEFAULT = false;
	
	public static final float V_BACK_KEY_X						= 50.0f;
	public static final float V_BACK_KEY_Y						= 50.0f;
	public static final float V_BACK_KEY_W						= 50.0f;
	public static final float V_BACK_KEY_H						= 50.0f;
	public static final String V_ADVIEW_TIPS_DEFAULT			= "";
	/**
	 * 300000, the product 5 × 60 × 1000; used when adview_hide_tick is missing from the remote
	 * config.
	 */
	public static final int V_ADVIEW_HIDE_TICK_DEFAULT			= 5 * 60 * 1000;
	public static final int V_ADVIEW_HIDE_INTERVAL_DEFAULT		= 5;
	/**
	 * These are the fallbacks used when the remote config omits a field. Page ad views are off,
	 * welviro ads on, jctj off and push on.
	 */
	public static final boolean V_ENABLE_GAME_PAGE_ADVIEW_DEFAULT = false;
	public static final boolean V_ENABLE_RESULT_PAGE_ADVIEW_DEFAULT = false;
	public static final boolean V_ENABLE_VPAD_DEFAULT			= false;
	public static final boolean V_ENABLE_WELVIRO_ADS_DEFAULT		= true;
	public static final boolean V_ENABLE_WELVIRO_JCTJ_DEFAULT	= false;
	public static final boolean V_ENABLE_PUSH_DEFAULT			= true;
	/**
	 * protected, so visible only within this package and to subclasses, unlike the public defaults
	 * around them.
	 */
	protected static final boolean V_SETTING_SOUND_DEFAULT		= true;
	protected static final boolean V_SETTING_MUSIC_DEFAULT		= true;
	/**
	 * A String, not an int: concatenating with an empty string turns 3600000 (60 × 60 × 1000) into
	 * text, so any reader must parse it.
	 */
	public static final String V_INTERVAL_USER_EXCHANGE_TICK_DEFAULT = (60 * 60 * 1000) + "";
	
	// Dimension section
	public static final int BLOCK_WIDTH 						= 18;
	public static final int BLOCK_HEIGHT						= 18;
	public static final int COURT_MARGIN_X						= 28;
	public static final int COURT_MARGIN_Y						= 21;
	/**
	 * The court is 10 blocks wide and 20 high: 18 × 10 = 180 and 18 × 20 = 360.
	 */
	public static final int COURT_WIDTH							= BLOCK_WIDTH * 10;
	public static final int COURT_HEIGHT						= BLOCK_HEIGHT * 20;
	/**
	 * 28 + (180 >> 1) = 28 + 90 = 118; the shift halves the width, so the value follows changes to
	 * BLOCK_WIDTH or COURT_MARGIN_X.
	 */
	public static final int COURT_CENTER_X						= (COURT_MARGIN_X + (COURT_WIDTH >> 1));
	/**
	 * A fixed value, not derived like COURT_CENTER_X, so it does not move when BLOCK_HEIGHT or
	 * COURT_MARGIN_Y change.
	 */
	public static final int COURT_CENTER_Y						= 351;
	public static final int NEXT_TILE_X							= 260;
	public static final int NEXT_TILE_Y							= 410;
	
	protected static final String K_SETTING_SOUND				= "K_SETTING_SOUND";
	protected static final String K_SETTING_MUSIC				= "K_SETTING_MUSIC";
	public static final String K_BEST_SCORE						= "K_BEST_SCORE";
	public static final String K_BEST_SINGLE_SCORE				= "K_BEST_SINGLE_SCORE";
	public static final String K_CUR_LEVEL						= "K_CUR_LEVEL";			// 普通关卡
	public static final String K_PASSED_LEVEL					= "K_PASSED_LEVEL";			// 普通关卡
	public static final String K_PASSED_LEVEL_SCORE_BASE		= "K_PASSED_LEVEL_SCORE_BASE_";			// 普通关卡分数
	public static final String K_PASSED_LEVEL_STAR_BASE			= "K_PASSED_LEVEL_STAR_BASE_";			// 普通关卡评价
	public static final String K_CUR_CHA_LEVEL					= "K_CUR_CHA_LEVEL";		// 竞速关卡
	public static final String K_IS_CHA							= "K_IS_CHA";				// 是否正在玩竞速关
	public static final String K_IS_CHA_FINISHED_BASE			= "K_IS_CHA_FINISHED_";		// 是否已经完成过某关竞速关
	public static final String K_IS_CHA_ENABLE_BASE				= "K_IS_CHA_ENABLE_BASE_";	// 是否已经可以完成某关竞速关
	public static final String K_LEVEL_MAP_BASE					= "K_LEVEL_MAP_BASE_";		// 关卡底图
	public static final String K_CHA_MY_RANK					= "K_CHA_MY_RANK"; 
	public static final String K_CUR_CHA_MY_TICK				= "K_CUR_CHA_MY_TICK";
	public static final String K_CUR_CHA_HIS_TICK				= "K_CUR_CHA_HIS_TICK";
	public static final String K_CUR_CHA_HIS_NICK				= "K_CUR_CHA_HIS_NICK";
	public static final String K_CUR_CHA_HIS_EMAIL				= "K_CUR_CHA_HIS_EMAIL";
	public static final String K_CUR_CHA_CHIP_NUM				= "K_CUR_CHA_CHIP_NUM";
	public static final String K_CUR_CHA_WIN_BONUS				= "K_CUR_CHA_WIN_BONUS";
	
	public static final String K_CUR_SCORE						= "K_CUR_SCORE";
	public static final String K_CUR_MAIN_LEVEL					= "K_CUR_MAIN_LEVEL";
	public static final String K_CUR_SUB_LEVEL					= "K_CUR_SUB_LEVEL";
	
	/**
	 * These values equal the JSON field names that processRespContentAds reads as literals;
	 * changing a value here changes only the settings key, not which JSON field is read.
	 */
	public static final String K_ADVIEW_TIPS					= "adview_tips";
	public static final String K_ADVIEW_HIDE_TICK				= "adview_hide_tick";
	public static final String K_ADVIEW_HIDE_INTERVAL			= "adview_hide_interval";
	public static final String K_ENABLE_GAME_PAGE_ADVIEW		= "enable_game_page_adview";
	public static final String K_ENABLE_RESULT_PAGE_ADVIEW		= "enable_result_page_adview";
	/**
	 * Unlike its neighbours, this key uses the K_ naming and is not set by the remote config
	 * parse.
	 */
	public static final String K_ENABLE_VPAD					= "K_ENABLE_VPAD";
	public static final String K_ENABLE_WELVIRO_ADS				= "enable_welviro_ads";
	public static final String K_ENABLE_WELVIRO_JCTJ				= "enable_welviro_jctj";
	public static final String K_ENABLE_PUSH					= "enable_push";
	public static final String K_LAST_USER_EXCHANGE_TICK_BASE	= "K_LAST_USER_EXCHANGE_TICK_BASE_";
	public static final String K_INTERVAL_USER_EXCHANGE_TICK_BASE = "K_INTERVAL_USER_EXCHANGE_TICK_BASE_";
	
	/**
	 * Used directly as JSON field names for the ad arrays, so changing one changes which field of
	 * the remote config is read.
	 */
	public static final String K_ADVIEW_NODES					= "adview_nodes";
	public static final String K_ADVIEW_EX_NODES				= "adview_ex_nodes";
	public static final String K_AD_PUSH_NODES					= "ad_push_nodes";
	
	public static final String K_ADRESULTDLG_CLICK_ID			= "K_ADRESULTDLG_CLICK_ID";
	public static final String K_ADRESULTDLG_AD_CLICKABLE		= "K_ADRESULTDLG_AD_CLICKABLE";
	public static final boolean V_ADRESULTDLG_AD_CLICKABLE_DEFAULT = false;
	
	/**
	 * Written together into mStats by applyRemoteConfig and read back in the next onCreate, where
	 * K_FORCE_UN_VERSION decides whether the update prompt shows.
	 */
	public static final String K_FORCE_UN_CODE					= "K_FORCE_UN_CODE";
	public static final String K_FORCE_UN_TIPS					= "K_FORCE_UN_TIPS";
	public static final String K_FORCE_UN_LINK					= "K_FORCE_UN_LINK";
	public static final String K_FORCE_UN_DELAYED				= "K_FORCE_UN_DELAYED";
	public static final String K_FORCE_UN_VERSION				= "K_FORCE_UN_VERSION";
	
	public static final String K_RATE_ME_VERSION				= "K_RATE_ME_VERSION";
	public static final String K_RESET_FLAG						= "K_RESET_FLAG";
	
	public static final String K_SOCIAL_ITEM_DOUBLE						= "ksidouble";
	public static final String K_SOCIAL_ITEM_CLEAR_ADS_EVER				= "ksicaever";
}
