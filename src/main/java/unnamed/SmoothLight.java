/*
 * A Light whose diffuse term falls off as 1 - distSq / maxDistSq and drops to 0 beyond maxDistSq.
 * It lights the vertex's own point and uses the vertex's position field as the surface normal.
 * With the default maxDistSq of Float.MAX_VALUE, the falloff factor stays near 1.
 */
package unnamed;

public class SmoothLight extends Light {

	public float range = (float)Math.sqrt(Float.MAX_VALUE);
	public float maxDistSq = Float.MAX_VALUE;
	public float minValue = 0;
	public float invMaxDistSq = 1 / maxDistSq;
	public float offset = 0f;
	
	public SmoothLight(){
	
	}
	
	public SmoothLight(float x, float y, float z, float m) {
		super(x, y, z, m);
	}
	
	public SmoothLight(Vec3 pos, float intensity) {
		super(pos, intensity);
	}
	
	public final float diffuse(SkinVertex src) {
		Vec3 delta = position.subtract(src);
		float distSq = delta.dot(delta);
		if (maxDistSq < distSq) return 0;
		// Multiplying by invSqrt(distSq) normalizes the unnormalized delta used in facing below.
		float attenuation = (1 - distSq * invMaxDistSq) * intensity * Vec3.invSqrt(distSq);
		float facing = delta.dot(src.position);
		return Math.max(0, attenuation * facing);
	}

	public final float diffuseSpecular(SkinVertex src, float power) {
		Vec3 delta = position.subtract(src);
		float distSq = delta.dot(delta);
		if (maxDistSq < distSq) return 0;
		delta.normalize();
		float attenuation = (1 - distSq * invMaxDistSq) * intensity;
		float facing = delta.dot(src.position);
		float power_factor = Math.max(0, attenuation * facing);
		
		// Adds a highlight from the half vector between the light direction and the direction to
		// the eye.
		Vec3 nextLight = eye.subtract(src);
		nextLight.normalize();
		Vec3 halfAngle = nextLight.add(delta);
		halfAngle.normalize();
		// The highlight is scaled by intensity but not by the distance falloff, and it is added
		// even when the diffuse part clamps to 0.
		return power_factor + (float)Math.pow(Math.max(0, src.position.dot(halfAngle)) ,power) * intensity;
	}
	
	public final Light transformed(Matrix4 m) {
		Vec3 prevPos = m.transformPoint(position);
		// The new light gets the default cutoff fields, not this light's.
		return new SmoothLight(prevPos, intensity);
	}
	
}
