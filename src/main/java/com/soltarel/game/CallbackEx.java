/*
 * Adapts the engine action callback so that subclasses implement only onFinish, which onStop calls
 * with the action id.
 */
package com.soltarel.game;

import com.wiyun.engine.actions.Action;

public abstract class CallbackEx implements Action.Callback {

    @Override
    public void onStart(int actionId) {

    }

    @Override
    public void onStop(int actionId) {
        onFinish(actionId);
    }

    @Override
    public void onUpdate(int actionId, float t) {
    }
    
    protected abstract void onFinish(int actionId);

}
