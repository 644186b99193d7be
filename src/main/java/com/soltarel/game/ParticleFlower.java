/*
 * Sets up a 250-particle quad emitter that uses the stars drawable, additive blending and a
 * caller-given duration; make is the entry point, and the constructors only set emitter
 * parameters.
 */
package com.soltarel.game;

import com.welviro.coolblock1.R;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.particle.ParticleSystem;
import com.wiyun.engine.particle.QuadParticleSystem;

public class ParticleFlower extends QuadParticleSystem {
	
	public static ParticleSystem make(float duration) {
		return new ParticleFlower(duration);
	}
	
	protected ParticleFlower(float duration) {
		this(250, duration);
	}
	
	protected ParticleFlower(int particleCount, float duration) {
		super(particleCount);
		
		// duration
		setDuration(duration);
		
		setDirectionAngleVariance(90.0f, 360);
		setSpeedVariance(20.0f, 5.0f);
		
		setRadialAccelerationVariance(-6.0f, 0.0f);
		setTangentialAccelerationVariance(15.0f, 0.0f);
		setLifeVariance(4.0f, 1.0f);
		
		setStartSizeVariance(3.0f, 1.0f);
		
		// Rate is pool size over mean life, so 250 / 4 = 62.5 particles per second, which roughly
		// keeps the pool full.
		setEmissionRate(getMaxParticleCount() / getLife());		
		setStartColorVariance(0.5f, 0.5f, 0.5f, 1.0f, 0.5f, 0.5f, 0.5f, 0.5f);
		
		setEndColorVariance(0.0f, 0, 0, 1, 0, 0, 0, 0);
		
		setTexture(Texture2D.makePNG(R.drawable.stars));
		
		setBlendAdditive(true);
	}
}
