// Stand-in for WiEngine's Director: runs one scene and ticks its schedules and actions about 60
// times a second from a Handler on the main looper (its "GL thread"), with time from
// SystemClock.uptimeMillis. It hands the surface view's touches to buttons and layers and its keys
// to key-enabled nodes, front to back.
package com.wiyun.engine.nodes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.wiyun.engine.opengl.WYGLSurfaceView;
import com.wiyun.engine.transitions.TransitionScene;
import com.wiyun.engine.types.WYPoint;

import java.util.ArrayList;
import java.util.List;

public class Director {
	private static final long FRAME_MS = 16;
	private static Director sInstance;

	int mBaseWidth = 320, mBaseHeight = 480;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFrame = this::frame;
	private WYGLSurfaceView mView;
	private Scene mScene;
	private boolean mPaused, mBackTaken;
	private long mLastFrame;
	private Button mTouchButton;
	private final ArrayList<Layer> mTouchLayers = new ArrayList<Layer>();

	public static synchronized Director getInstance() {
		if (sInstance == null)
			sInstance = new Director();
		return sInstance;
	}

	/** Scaling to the screen is the view's business, and it draws nothing. */
	public static void setDefaultInDensity(float density) {
	}

	public void setDisplayFPS(boolean display) {
	}

	/** Only the base-size mode is used: the base size is stretched over the view. */
	public void setScaleMode(int mode) {
	}

	public void setBaseSize(int width, int height) {
		mBaseWidth = width;
		mBaseHeight = height;
	}

	/** Called by the view when it is made: its context and input become the engine's. */
	public void setSurfaceView(WYGLSurfaceView view) {
		mView = view;
		view.setOnTouchListener((v, e) -> onTouch(e));
		view.setOnKeyListener((v, code, e) -> onKey(code, e));
	}

	public Context getContext() {
		return mView == null ? null : mView.getContext();
	}

	public Scene getRunningScene() {
		return mScene;
	}

	/** View pixels to base-size units, y up; a view not laid out yet counts as base-sized. */
	public WYPoint convertToGL(float x, float y) {
		boolean sized = mView != null && mView.getWidth() > 0 && mView.getHeight() > 0;
		float w = sized ? mView.getWidth() : mBaseWidth, h = sized ? mView.getHeight() : mBaseHeight;
		return WYPoint.make(x * mBaseWidth / w, mBaseHeight - y * mBaseHeight / h);
	}

	/** A transition's incoming scene runs at once (the fade is not drawn); the old scene's schedules and actions stop. */
	public void replaceScene(Scene scene) {
		if (scene instanceof TransitionScene) {
			Scene in = (Scene) scene.mChildren.get(0);
			scene.removeChild(in, false);
			scene = in;
		}
		Scene old = mScene;
		mScene = scene;
		if (old != null && old != scene)
			old.cleanup();
		if (!mPaused)
			startFrames();
	}

	/** Stops the frames; touches and keys still arrive. */
	public void pause() {
		mPaused = true;
		mHandler.removeCallbacks(mFrame);
	}

	public void resume() {
		if (mPaused) {
			mPaused = false;
			if (mScene != null)
				startFrames();
		}
	}

	public void runOnGLThread(Runnable r) {
		mHandler.post(r);
	}

	public void runThread(Runnable r) {
		new Thread(r).start();
	}

	private void startFrames() {
		mHandler.removeCallbacks(mFrame);
		mLastFrame = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFrame, FRAME_MS);
	}

	private void frame() {
		long now = SystemClock.uptimeMillis();
		float dt = (now - mLastFrame) / 1000f;
		mLastFrame = now;
		mHandler.postDelayed(mFrame, FRAME_MS);
		mScene.tick(dt);
	}

	private List<Node> frontToBack() {
		ArrayList<Node> nodes = new ArrayList<Node>();
		if (mScene != null)
			mScene.collectFrontToBack(nodes);
		return nodes;
	}

	private boolean inScene(Node n) {
		while (n.mParent != null)
			n = n.mParent;
		return n == mScene;
	}

	/** A touch that starts on a shown button is that button's alone; any other goes to the touch-enabled layers. */
	private boolean onTouch(MotionEvent e) {
		WYPoint p = convertToGL(e.getX(), e.getY());
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouchButton = null;
			mTouchLayers.clear();
			for (Node n : frontToBack()) {
				if (n instanceof Button && n.isShown() && ((Button) n).contains(p)) {
					mTouchButton = (Button) n;
					mTouchButton.press();
					return true;
				}
			}
			for (Node n : frontToBack())
				if (n instanceof Layer && n.mTouchEnabled && n.isShown())
					mTouchLayers.add((Layer) n);
		}
		boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (mTouchButton != null) {
			if (end) {
				Button b = mTouchButton;
				mTouchButton = null;
				b.release(action == MotionEvent.ACTION_UP && inScene(b) && b.isShown() && b.contains(p));
			}
			return true;
		}
		for (Layer l : mTouchLayers.toArray(new Layer[0])) {
			if (!inScene(l))
				continue;
			if (action == MotionEvent.ACTION_DOWN)
				l.wyTouchesBegan(e);
			else if (action == MotionEvent.ACTION_MOVE)
				l.wyTouchesMoved(e);
			else if (end)
				l.wyTouchesEnded(e);
		}
		return true;
	}

	/**
	 * Back goes to onBackButton of the key-enabled nodes, other keys to wyKeyDown of key-enabled
	 * layers; the first that returns true ends the dispatch and the key is consumed.
	 */
	private boolean onKey(int keyCode, KeyEvent e) {
		boolean back = keyCode == KeyEvent.KEYCODE_BACK;
		if (e.getAction() != KeyEvent.ACTION_DOWN) {
			// the release of a back press the game took is the game's too
			boolean taken = back && mBackTaken;
			if (back)
				mBackTaken = false;
			return taken;
		}
		for (Node n : frontToBack()) {
			if (!n.mKeyEnabled || !inScene(n))
				continue;
			if (back ? n.onBackButton() : n instanceof Layer && ((Layer) n).wyKeyDown(e)) {
				mBackTaken = back;
				return true;
			}
		}
		return false;
	}
}
