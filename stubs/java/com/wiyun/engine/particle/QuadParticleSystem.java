// Stand-in for WiEngine's QuadParticleSystem.
package com.wiyun.engine.particle;

public class QuadParticleSystem extends ParticleSystem {
	protected QuadParticleSystem(int maxParticleCount) {
		super(maxParticleCount);
	}
}
