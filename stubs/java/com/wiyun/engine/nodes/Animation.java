// Stand-in for WiEngine's Animation: frames (texture rects), each shown for its duration.
package com.wiyun.engine.nodes;

import com.wiyun.engine.BaseObject;
import com.wiyun.engine.types.WYRect;

import java.util.ArrayList;

public class Animation extends BaseObject {
	private final ArrayList<WYRect> mFrames = new ArrayList<WYRect>();
	private final ArrayList<Float> mDurations = new ArrayList<Float>();

	public Animation(int id) {
	}

	/** Adds the frames in order, each lasting duration seconds. */
	public void addFrame(float duration, WYRect... frames) {
		for (WYRect r : frames) {
			mFrames.add(r);
			mDurations.add(duration);
		}
	}

	public float getDuration() {
		float d = 0;
		for (float f : mDurations)
			d += f;
		return d;
	}

	/** The frame shown time seconds after the start; the last one from its start on. */
	public WYRect frameAt(float time) {
		int i = 0;
		while (i < mFrames.size() - 1 && time >= mDurations.get(i))
			time -= mDurations.get(i++);
		return mFrames.get(i);
	}
}
