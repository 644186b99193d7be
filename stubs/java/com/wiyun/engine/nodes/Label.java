// Stand-in for WiEngine's Label: text whose size is measured with its font (a font file from the
// assets, or the default one) and wrapped at the line width.
package com.wiyun.engine.nodes;

import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.wiyun.engine.opengl.Texture2D;

public class Label extends Node {
	private static final float DEFAULT_FONT_SIZE = 12;
	private static final int NO_WRAP = 100000;

	private String mText;
	private float mFontSize;
	private Typeface mTypeface;
	private int mLineWidth;

	public static Label make(String text) {
		return make(text, DEFAULT_FONT_SIZE);
	}

	public static Label make(String text, float fontSize) {
		return new Label(text, fontSize, Typeface.DEFAULT, NO_WRAP);
	}

	public static Label make(String text, float fontSize, int style) {
		Label l = make(text, fontSize);
		l.setFontStyle(style);
		return l;
	}

	public static Label make(String text, float fontSize, String fontPath, boolean smooth, float lineWidth) {
		Typeface tf = Typeface.createFromAsset(Director.getInstance().getContext().getAssets(), fontPath);
		return new Label(text, fontSize, tf, (int) lineWidth);
	}

	private Label(String text, float fontSize, Typeface typeface, int lineWidth) {
		mText = text;
		mFontSize = fontSize;
		mTypeface = typeface;
		mLineWidth = lineWidth;
		measure();
	}

	public void setText(String text) {
		mText = text;
		measure();
	}

	public String getText() {
		return mText;
	}

	public void setFontSize(float size) {
		mFontSize = size;
		measure();
	}

	/** A Typeface style: 1 bold, 2 italic. */
	public void setFontStyle(int style) {
		mTypeface = Typeface.create(mTypeface, style & Typeface.BOLD_ITALIC);
		measure();
	}

	/** Alignment only moves lines within the label; its size stays. */
	public void setAlignment(int alignment) {
	}

	/** A texture of the label's size, showing its text. */
	public Texture2D getTexture() {
		return Texture2D.makeLabel(this);
	}

	private void measure() {
		TextPaint paint = new TextPaint();
		paint.setTypeface(mTypeface);
		paint.setTextSize(mFontSize);
		StaticLayout layout = StaticLayout.Builder.obtain(mText, 0, mText.length(), paint, mLineWidth)
				.setIncludePad(false).build();
		float w = 0;
		for (int i = 0; i < layout.getLineCount(); i++)
			w = Math.max(w, layout.getLineWidth(i));
		setContentSize(w, layout.getHeight());
	}
}
