/*
 * Sets up a 250-particle additive quad emitter textured with textures/particle_over.png, faster
 * and larger than the flower effect, for a caller-given duration.
 */
package com.soltarel.game;

import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.particle.ParticleSystem;
import com.wiyun.engine.particle.QuadParticleSystem;

public class ParticleOver extends QuadParticleSystem {
	
	public static ParticleSystem make(float duration) {
		return new ParticleOver(duration);
	}
	
	protected ParticleOver(float duration) {
		this(250, duration);
	}
	
	protected ParticleOver(int particleCount, float duration) {
		super(particleCount);
		
		setDuration(duration);
		
		setDirectionAngleVariance(90.0f, 360);
		setSpeedVariance(80.0f, 10.0f);
		
		setRadialAccelerationVariance(150.0f, 0);
		setTangentialAccelerationVariance(15.0f, 0);
		setLifeVariance(1.0f, 8.0f);
		
		setStartSizeVariance(18.0f, 18.0f);
		
		// With a mean life of 1, 250 / 1 gives 250 particles per second; under additive blending
		// the opaque black end color adds nothing, so particles fade out.
		setEmissionRate(getMaxParticleCount() / getLife());		
		setStartColorVariance(0.5f, 0.5f, 0.5f, 1.0f, 0.5f, 0.5f, 0.5f, 0.5f);
		
		setEndColorVariance(0.0f, 0, 0, 1, 0, 0, 0, 0);
		
		Texture2D t2d = Texture2D.makePNG("textures/particle_over.png");
		setTexture(t2d);
		
		setBlendAdditive(true);
	}
}
