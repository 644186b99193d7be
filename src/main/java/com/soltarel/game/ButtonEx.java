/*
 * Builds engine buttons whose click callbacks carry a numeric id. Each make call takes the next
 * value of a class-wide counter and binds it as the argument of one TargetSelector (onClick) or of
 * two (onClickDown and onClickUp) aimed at the listener. It also records the id on the button, so
 * one listener can serve many buttons and tell them apart by comparing the id it receives with
 * getClickId().
 */
package com.soltarel.game;

import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.utils.TargetSelector;

public class ButtonEx extends Button {
    /**
     * Shared by every ButtonEx: the first button made gets 1000, and each make call
     * post-increments it.
     */
    private static long S_CLICK_ID = 1000;
    private long mClickId = 0;

    protected ButtonEx(Node normalSprite, Node selectedSprite,
            Node disabledSprite, Node focusedSprite, TargetSelector downSelector, TargetSelector upSelector) {
        super(normalSprite, selectedSprite, disabledSprite, focusedSprite, downSelector, upSelector);
    }
    
    protected ButtonEx(Node normalSprite, Node selectedSprite,
            Node disabledSprite, Node focusedSprite, TargetSelector handler) {
        super(normalSprite, selectedSprite, disabledSprite, focusedSprite, handler);
    }

    protected ButtonEx(int pointer) {
        super(pointer);
    }
    
    public static ButtonEx make(Node normalSprite, Node selectedSprite,
            Node disabledSprite, Node focusedSprite, IOnClickListener handler) {
        long clickId = S_CLICK_ID++; 
        // The id is boxed into the selector's argument array, so the listener's onClick receives
        // this exact value on every click.
        ButtonEx be = new ButtonEx(normalSprite, selectedSprite, disabledSprite, focusedSprite, new TargetSelector(handler, "onClick(long)", new Object[] { Long.valueOf(clickId) }));
        be.mClickId = clickId;
        return be;
    }
    
    public static ButtonEx make(Node normalSprite, Node selectedSprite,
            Node disabledSprite, Node focusedSprite, IOnClickTouchListener handler) {
        long clickId = S_CLICK_ID++;
        // Two selectors, one for press and one for release, each carrying the same id.
        ButtonEx be = new ButtonEx(normalSprite, selectedSprite, disabledSprite, focusedSprite, new TargetSelector(handler, "onClickDown(long)", new Object[] { Long.valueOf(clickId) }), new TargetSelector(handler, "onClickUp(long)", new Object[] { Long.valueOf(clickId) }));
        be.mClickId = clickId;
        return be;
    }
    
    public long getClickId() {
        return mClickId;
    }
    
    public interface IOnClickListener {
        public void onClick(long clickId);
    }
    
    public interface IOnClickTouchListener {
        public void onClickDown(long clickId);
        public void onClickUp(long clickId);
    }
}
