// Stand-in for WiEngine's Node: a tree node whose geometry and looks are plain fields, with its
// schedules and actions, which the Director ticks while the node is in the running scene. It draws
// nothing. The position is the anchor's place in the parent's frame (origin at the parent's
// bottom-left, y up); without a relative anchor point it is the node's bottom-left.
package com.wiyun.engine.nodes;

import com.wiyun.engine.BaseObject;
import com.wiyun.engine.actions.Action;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYPoint;
import com.wiyun.engine.utils.TargetSelector;

import java.util.ArrayList;
import java.util.List;

public class Node extends BaseObject {
	Node mParent;
	final ArrayList<Node> mChildren = new ArrayList<Node>();
	int mZ;
	float mX, mY, mWidth, mHeight, mScale = 1, mRotation;
	float mAnchorX = 0.5f, mAnchorY = 0.5f;
	boolean mRelativeAnchor = true, mVisible = true, mTouchEnabled = true, mKeyEnabled;
	int mAlpha = 255;
	WYColor3B mColor = WYColor3B.make(255, 255, 255);
	private boolean mActionsPaused;
	private final ArrayList<Action> mActions = new ArrayList<Action>();
	private final ArrayList<Timer> mTimers = new ArrayList<Timer>();

	private static class Timer {
		final TargetSelector selector;
		final float interval;
		final boolean once;
		float elapsed;

		Timer(TargetSelector selector, float interval, boolean once) {
			this.selector = selector;
			this.interval = interval;
			this.once = once;
		}
	}

	public void autoRelease(boolean release) {
	}

	// ---- tree; children are kept in z order, equal z in the order added

	public void addChild(Node child) {
		addChild(child, 0);
	}

	public void addChild(Node child, int z) {
		if (child.mParent != null)
			child.mParent.mChildren.remove(child);
		child.mParent = this;
		child.mZ = z;
		int i = mChildren.size();
		while (i > 0 && mChildren.get(i - 1).mZ > z)
			i--;
		mChildren.add(i, child);
	}

	/** With cleanup the node's actions and schedules, and its children's, are dropped. */
	public void removeChild(Node child, boolean cleanup) {
		if (mChildren.remove(child)) {
			child.mParent = null;
			if (cleanup)
				child.cleanup();
		}
	}

	public void removeAllChildren(boolean cleanup) {
		for (Node child : getChildren())
			removeChild(child, cleanup);
	}

	/** A copy of the children, back to front. */
	public List<Node> getChildren() {
		return new ArrayList<Node>(mChildren);
	}

	void cleanup() {
		mActions.clear();
		mTimers.clear();
		for (Node child : mChildren)
			child.cleanup();
	}

	// ---- geometry and looks

	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	public void setPosition(WYPoint p) {
		setPosition(p.x, p.y);
	}

	public float getPositionX() {
		return mX;
	}

	public float getPositionY() {
		return mY;
	}

	public void setContentSize(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	/** The content width, unscaled. */
	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public void setRotation(float degrees) {
		mRotation = degrees;
	}

	public float getRotation() {
		return mRotation;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setRelativeAnchorPoint(boolean relative) {
		mRelativeAnchor = relative;
	}

	public void setColor(WYColor3B color) {
		mColor = color;
	}

	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	/** Maps a point of this node's frame into the scene's frame; rotation is left out. */
	float[] toScene(float x, float y) {
		for (Node n = this; n != null; n = n.mParent) {
			float ax = n.mAnchorX * n.mWidth, ay = n.mAnchorY * n.mHeight;
			float ox = n.mRelativeAnchor ? 0 : ax, oy = n.mRelativeAnchor ? 0 : ay;
			x = n.mX + ox + (x - ax) * n.mScale;
			y = n.mY + oy + (y - ay) * n.mScale;
		}
		return new float[] { x, y };
	}

	/** Visible together with all its ancestors. */
	boolean isShown() {
		for (Node n = this; n != null; n = n.mParent)
			if (!n.mVisible)
				return false;
		return true;
	}

	/** This subtree front to back: later and higher children before earlier ones, children before their parent. */
	void collectFrontToBack(List<Node> out) {
		for (int i = mChildren.size() - 1; i >= 0; i--)
			mChildren.get(i).collectFrontToBack(out);
		out.add(this);
	}

	// ---- input

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	public void setKeyEnabled(boolean enabled) {
		mKeyEnabled = enabled;
	}

	/** The hooks only draw or release, and this stand-in neither draws nor frees. */
	public void setJavaVirtualMethods(INodeVirtualMethods methods) {
	}

	/** Back key; true ends the dispatch and consumes the key. */
	protected boolean onBackButton() {
		return false;
	}

	// ---- actions and schedules

	public void runAction(Action action) {
		mActions.add(action);
		action.start(this);
	}

	public void stopAllActions() {
		mActions.clear();
	}

	public void pauseAllActions() {
		mActionsPaused = true;
	}

	public void resumeAllActions() {
		mActionsPaused = false;
	}

	public void resumeAllActions(boolean recursive) {
		resumeAllActions();
		if (recursive)
			for (Node child : mChildren)
				child.resumeAllActions(true);
	}

	/** Every frame. */
	public void schedule(TargetSelector selector) {
		schedule(selector, 0);
	}

	public void schedule(TargetSelector selector, float interval) {
		mTimers.add(new Timer(selector, interval, false));
	}

	/** Once, on a following frame. */
	public void scheduleOnce(TargetSelector selector) {
		scheduleOnce(selector, 0);
	}

	public void scheduleOnce(TargetSelector selector, float delay) {
		mTimers.add(new Timer(selector, delay, true));
	}

	/** One frame of dt seconds for this subtree. What a handler adds or removes takes effect from the next frame. */
	void tick(float dt) {
		for (Timer t : mTimers.toArray(new Timer[0])) {
			if (!mTimers.contains(t) || (t.elapsed += dt) < t.interval)
				continue;
			if (t.once)
				mTimers.remove(t);
			else
				t.elapsed = 0;
			t.selector.invoke();
		}
		for (Action a : mActions.toArray(new Action[0])) {
			if (mActionsPaused || !mActions.contains(a))
				continue;
			a.step(dt);
			if (a.isDone())
				mActions.remove(a);
		}
		for (Node child : mChildren.toArray(new Node[0]))
			if (child.mParent == this)
				child.tick(dt);
	}
}
