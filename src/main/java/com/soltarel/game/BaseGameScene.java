/*
 * An abstract engine scene that keeps two flags, clickable and pausing, behind final setters and
 * protected getters, and offers empty resume, pause and click hooks for subclasses to override.
 */
package com.soltarel.game;

import com.wiyun.engine.nodes.Scene;

public abstract class BaseGameScene extends Scene {
    /**
     * Starts true, so a new scene accepts clicks until setClickable(false) is called.
     */
    private boolean mClickable=true;
    private boolean mPausing=false;

    public BaseGameScene() {
        super();
    }

    // ======================= common interface ==========================

    public void onResume() {
    }

    public void onPause() {
    }

    public final void setClickable(boolean click) {
        mClickable = click;
    }

    protected final boolean isClickable() {
        return mClickable;
    }

    public final void setPauseFlag(boolean flg) {
        mPausing = flg;
    }

    protected final boolean isPausing() {
        return mPausing;
    }

    public void onClickCancel() {
    }

    protected void onClickReset() {
    }

    protected void onClickRetry() {
    }

    protected void onClickContinue() {
    }

}
