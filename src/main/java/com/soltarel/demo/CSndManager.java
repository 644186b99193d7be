/*
 * Keeps one lazily created instance that caches SoundFile objects by asset path and plays them
 * through RokonAudio, while static flags for music, sound effects and a virtual pad gate playback
 * and are saved through CMainApp.mStats. The constructor first preloads the listed effects, then
 * replaces the flags with the saved values, so the first make() call needs mStats to be ready.
 * Setters store a flag and save it at once, and the play methods check the flag on every call. Any
 * other path is created on its first play and then kept in the cache.
 */
package com.soltarel.demo;

import com.obmerel.core.common.RokonAudio;
import com.obmerel.core.common.RokonMusic;
import com.obmerel.core.common.SoundFile;
import com.obmerel.facade.CMainApp;

import java.util.HashMap;

public class CSndManager {

	public static final String TAG = "CSndManager";
	
	private static CSndManager mInstance = null;
	
	private RokonAudio mAudio = null;
	private HashMap<String, SoundFile> mSounds = null;
	
	/**
	 * These flags are static, so the getters and setters work before any instance exists. The
	 * field defaults differ from the constructor's: getVpadFlag() returns true before the first
	 * make() but false after it unless a saved value exists.
	 */
	private static boolean mMusicOn = true;
	private static boolean mSoundOn = true;
	private static boolean mVpadOn = true;
	
	private static final String V_SND_DIR = "sounds/";
	public static final String V_SND_CLICKED = V_SND_DIR + "snd_clicked.ogg"; 
	public static final String V_SND_HORN = V_SND_DIR + "snd_horn.ogg"; 
	public static final String V_SND_MOVE_BRICKS = V_SND_DIR + "snd_move_bricks.ogg"; 
	public static final String V_SND_BLOCK = V_SND_DIR + "snd_block.ogg"; 
	public static final String V_SND_FAILED = V_SND_DIR + "snd_failed.ogg"; 
	private static final String V_MUSIC_BG = V_SND_DIR + "music_bg.mp3"; 
	public static final String V_SND_PASSED_STAR_3 = V_SND_DIR + "snd_passed_star_3.ogg";
	public static final String V_SND_PASSED_STAR_0 = V_SND_DIR + "snd_passed_star_1.ogg";
	public static final String V_CHOOSE_MAIN_LEVEL = V_SND_DIR + "snd_choose_main_level.ogg";
	public static final String V_SND_READY = V_SND_DIR + "snd_ready.ogg";
	
	public static final String V_SND_RUSSIA_MOVE = V_SND_DIR + "snd_move.ogg";
	/**
	 * There are four line-deletion clips at indices 0 to 3, and all of them are preloaded. An
	 * index outside that range throws ArrayIndexOutOfBoundsException at the caller.
	 */
	public static final String[] V_SND_RUSSIA_DEL = new String[]{V_SND_DIR + "snd_del1.ogg", 
																 V_SND_DIR + "snd_del2.ogg", 
																 V_SND_DIR + "snd_del3.ogg",
																 V_SND_DIR + "snd_del4.ogg"};
	public static final String V_SND_RUSSIA_ROTATE = V_SND_DIR + "snd_rotate.ogg";
	public static final String V_SND_RUSSIA_DOWN = V_SND_DIR + "snd_down.ogg";
	public static final String V_SND_RUSSIA_FAST_DOWN = V_SND_DIR + "snd_fast_down.ogg";
	public static final String V_SND_RUSSIA_GAME_OVER = V_SND_DIR + "snd_game_over.ogg";
	public static final String V_SND_RUSSIA_NUM_CHANGE = V_SND_DIR + "snd_numchange.ogg";
	public static final String V_SND_RUSSIA_LEVEL_CHANGE = V_SND_DIR + "snd_levelchange.ogg";
	public static final String V_SND_RUSSIA_LOAD_BTNS = V_SND_DIR + "snd_load_btns.ogg";
	public static final String V_SND_RUSSIA_ADD_COINS = V_SND_DIR + "snd_add_coins.ogg";
	
	/**
	 * The instance is built only on the first call, and that call also loads sounds and reads the
	 * saved settings; later calls return the same object.
	 */
	public static CSndManager make() {
		if(null == mInstance) { mInstance = new CSndManager(); }
		return mInstance;
	}
	
	/**
	 * This only stores and saves the flag and does not start or stop the current track, so callers
	 * must call gotoPlayMusic or gotoStopMusic themselves.
	 */
	public static void setMusicFlag(boolean bFlag) {
		mMusicOn = bFlag;
		//Save 
		CMainApp.mStats.setValueBool("K_SETTING_MUSIC", bFlag);
	}
	
	public static boolean getMusicFlag() {
		return mMusicOn;
	}
	
	public static void setSoundFlag(boolean bFlag) {
		mSoundOn = bFlag;
		//Save 
		CMainApp.mStats.setValueBool("K_SETTING_SOUND", bFlag);
	}
	
	public static boolean getSoundFlag() {
		return mSoundOn;
	}
	
	public static boolean getVpadFlag() {
		return mVpadOn;
	}
	
	public static void setVpadFlag(boolean bFlag) {
		mVpadOn = bFlag;
		CMainApp.mStats.setValueBool("K_ENABLE_VPAD", bFlag);
	}
	
	private CSndManager() {
		this.mAudio = new RokonAudio();
		this.mSounds = new HashMap<String, SoundFile>();
    	// The map was created empty on the line above, so this check passes and the full preload
    	// runs on every construction.
    	if(mSounds == null || mSounds.isEmpty()) {
    		loadSoundFile();
    	}
    	
    	// The saved values override the static defaults. Music and sound fall back to true when
    	// nothing is saved, and the vpad falls back to false.
    	mMusicOn = CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true);
    	mSoundOn = CMainApp.mStats.getValueBool("K_SETTING_SOUND", true);
    	mVpadOn = CMainApp.mStats.getValueBool("K_ENABLE_VPAD", false);
	}
	
	public void gotoPlayMusic() {
		if(mMusicOn) {
			RokonMusic.play(V_MUSIC_BG, true);
		}
	}
	
	public void gotoStopMusic() {
		// Stopping ignores mMusicOn, so music can be stopped even after the flag was turned off.
		RokonMusic.stop();
	}
	
	public void gotoPlaySound(String sndFile) {
		if(mSoundOn) {
			//try to create sound
	    	if(mSounds != null && mSounds.containsKey(sndFile) == false) {
	    		SoundFile sf = mAudio.createSoundFile(sndFile);
	    		mSounds.put(sndFile, sf);
	    	}
	    	//play it
	    	if(mSounds != null && mSounds.get(sndFile) != null 
	    			) {
	    		mSounds.get(sndFile).play();
	    	}
		}
	}
	
	public void gotoStopSound(String sndFile) {
        // A stop only acts on a cached SoundFile that has an audio stream; it passes that stream's
        // id to the shared sound pool. Any other path is ignored without error.
        if(mSounds != null && mSounds.containsKey(sndFile)) {
            SoundFile sf = mSounds.get(sndFile);
            if(sf != null && sf.getAudioStream() != null) {
                mAudio.getSoundPool().stop(sf.getAudioStream().getId());
            }
        }
    }
	
	private void loadSoundFile() {
    	if( mSounds == null) {
    		mSounds = new HashMap<String, SoundFile>();
    	}
    	// The map is cleared so that a repeated load replaces the entries instead of mixing old
    	// ones with new.
    	mSounds.clear();
    	// Each effect constant is loaded here except V_SND_PASSED_STAR_0, which is created lazily
    	// on its first play. The background music is handled by RokonMusic and is not cached.
    	SoundFile sf = mAudio.createSoundFile(V_SND_CLICKED);
    	mSounds.put(V_SND_CLICKED, sf);
    	
    	//choose-main-level
    	sf = mAudio.createSoundFile(V_CHOOSE_MAIN_LEVEL);
    	mSounds.put(V_CHOOSE_MAIN_LEVEL, sf);

        //block
        sf = mAudio.createSoundFile(V_SND_BLOCK);
        mSounds.put(V_SND_BLOCK, sf);
        
        //failed
        sf = mAudio.createSoundFile(V_SND_FAILED);
        mSounds.put(V_SND_FAILED, sf);
        
        //passed
        sf = mAudio.createSoundFile(V_SND_PASSED_STAR_3);
        mSounds.put(V_SND_PASSED_STAR_3, sf);

        //horn
        sf = mAudio.createSoundFile(V_SND_HORN);
        mSounds.put(V_SND_HORN, sf);
        
        //move bricks
        sf = mAudio.createSoundFile(V_SND_MOVE_BRICKS);
        mSounds.put(V_SND_MOVE_BRICKS, sf);
        
        //russia game
        sf = mAudio.createSoundFile(V_SND_RUSSIA_MOVE);
        mSounds.put(V_SND_RUSSIA_MOVE, sf);
        
        // The four deletion clips are loaded by explicit index, so growing the array also needs
        // lines added here for them to be preloaded.
        sf = mAudio.createSoundFile(V_SND_RUSSIA_DEL[0]);
        mSounds.put(V_SND_RUSSIA_DEL[0], sf);
        sf = mAudio.createSoundFile(V_SND_RUSSIA_DEL[1]);
        mSounds.put(V_SND_RUSSIA_DEL[1], sf);
        sf = mAudio.createSoundFile(V_SND_RUSSIA_DEL[2]);
        mSounds.put(V_SND_RUSSIA_DEL[2], sf);
        sf = mAudio.createSoundFile(V_SND_RUSSIA_DEL[3]);
        mSounds.put(V_SND_RUSSIA_DEL[3], sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_ROTATE);
        mSounds.put(V_SND_RUSSIA_ROTATE, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_DOWN);
        mSounds.put(V_SND_RUSSIA_DOWN, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_FAST_DOWN);
        mSounds.put(V_SND_RUSSIA_FAST_DOWN, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_GAME_OVER);
        mSounds.put(V_SND_RUSSIA_GAME_OVER, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_NUM_CHANGE);
        mSounds.put(V_SND_RUSSIA_NUM_CHANGE, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_LEVEL_CHANGE);
        mSounds.put(V_SND_RUSSIA_LEVEL_CHANGE, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_LOAD_BTNS);
        mSounds.put(V_SND_RUSSIA_LOAD_BTNS, sf);
        
        sf = mAudio.createSoundFile(V_SND_RUSSIA_ADD_COINS);
        mSounds.put(V_SND_RUSSIA_ADD_COINS, sf);
        
        //level ready
        sf = mAudio.createSoundFile(V_SND_READY);
        mSounds.put(V_SND_READY, sf);
    }
}
