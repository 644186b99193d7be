// Stand-in for WiEngine's ParticleSystem: keeps its particle count and life; the particles
// themselves are never drawn.
package com.wiyun.engine.particle;

import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.opengl.Texture2D;

public class ParticleSystem extends Node {
	private final int mMaxParticleCount;
	private float mLife;

	protected ParticleSystem(int maxParticleCount) {
		mMaxParticleCount = maxParticleCount;
	}

	public int getMaxParticleCount() {
		return mMaxParticleCount;
	}

	public float getLife() {
		return mLife;
	}

	/**
	 * Only life is stored and the variance is dropped, though the engine varies each particle's
	 * life by it.
	 */
	public void setLifeVariance(float life, float variance) {
		mLife = life;
	}

	/**
	 * The setters below store nothing.
	 */
	public void setDuration(float duration) {
	}

	public void setDirectionAngleVariance(float angle, float variance) {
	}

	public void setSpeedVariance(float speed, float variance) {
	}

	public void setRadialAccelerationVariance(float accel, float variance) {
	}

	public void setTangentialAccelerationVariance(float accel, float variance) {
	}

	public void setStartSizeVariance(float size, float variance) {
	}

	public void setEmissionRate(float rate) {
	}

	public void setStartColorVariance(float r, float g, float b, float a, float rv, float gv, float bv, float av) {
	}

	public void setEndColorVariance(float r, float g, float b, float a, float rv, float gv, float bv, float av) {
	}

	public void setTexture(Texture2D texture) {
	}

	public void setBlendAdditive(boolean additive) {
	}
}
