/*
 * Builds 1.5 s scene transitions that fade through black.
 */
package com.soltarel.game;

import com.wiyun.engine.nodes.Scene;
import com.wiyun.engine.transitions.ColorFadeTransition;
import com.wiyun.engine.transitions.TransitionScene;
import com.wiyun.engine.types.WYColor3B;

public class TransColorFade {
    public static TransitionScene getTransition(Scene scene) {
        return (TransitionScene) ColorFadeTransition.make(1.5f, scene, new WYColor3B(0, 0, 0)).autoRelease();
    }
    
    /**
     * Returns the same 1.5 s black fade as getTransition.
     */
    public static TransitionScene getBackTransition(Scene scene) {
        return (TransitionScene) ColorFadeTransition.make(1.5f, scene, new WYColor3B(0, 0, 0)).autoRelease();
    }
}
