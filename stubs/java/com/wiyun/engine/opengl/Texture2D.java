// Stand-in for WiEngine's Texture2D: only the image's size, read from the asset or drawable without
// decoding it.
package com.wiyun.engine.opengl;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.wiyun.engine.BaseObject;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;

import java.io.IOException;
import java.io.InputStream;

public class Texture2D extends BaseObject {
	private final float mWidth, mHeight;

	private Texture2D(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	public static Texture2D makePNG(String assetPath) {
		return fromAsset(assetPath);
	}

	public static Texture2D makeJPG(String assetPath) {
		return fromAsset(assetPath);
	}

	public static Texture2D makePNG(int resId) {
		BitmapFactory.Options o = bounds();
		o.inScaled = false;
		BitmapFactory.decodeResource(context().getResources(), resId, o);
		return new Texture2D(o.outWidth, o.outHeight);
	}

	/** The texture a label's text is drawn into. */
	public static Texture2D makeLabel(Label label) {
		// No text is rendered here; the texture only takes the label's current size, whereas the
		// engine draws the label's text into it.
		return new Texture2D(label.getWidth(), label.getHeight());
	}

	private static Texture2D fromAsset(String path) {
		BitmapFactory.Options o = bounds();
		try (InputStream in = context().getAssets().open(path)) {
			BitmapFactory.decodeStream(in, null, o);
		} catch (IOException e) {
			throw new IllegalStateException("no texture " + path, e);
		}
		return new Texture2D(o.outWidth, o.outHeight);
	}

	private static BitmapFactory.Options bounds() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		return o;
	}

	private static Context context() {
		return Director.getInstance().getContext();
	}

	/**
	 * Ignored here; the engine switches the texture's filtering.
	 */
	public void setAntiAlias(boolean antiAlias) {
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}
}
