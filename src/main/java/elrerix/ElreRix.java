package elrerix;

import unnamed.Light;
import unnamed.ClipVertex;
import unnamed.Matrix4;
import unnamed.Material;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Transform and lighting.
 * Converts source vertices into clip vertices, sums the intensities of all lights and copies
 * the texture coordinates for every material layer. Subclasses vary the lighting and the
 * texture coordinate generation.
 */
public class ElreRix {

    public Matrix4 worldTransform;
    /**
     * Subclasses read only elements 0–2, 4–6 and 8–10 of this matrix.
     */
    public Matrix4 iWorldView;
    public Material material;
    public Vec3 cam;
    public Light[] lights;
    /**
     * Added unmasked here, while the Flat cores use only its low 8 bits.
     */
    public int ambient;
    public int maxIntensity;

    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        worldTransform.transformInto(v, sourceVertex);
        // From here on v.w holds the reciprocal, and the texture coordinates below are
        // multiplied by it.
        v.w = Vec3.reciprocal(v.w);
        v.x *= v.w;
        v.y *= v.w;
        float intensity = 0f;
        // With no lights the sum stays 0 and the intensity is ambient plus bakedLight, capped at
        // maxIntensity.
        for (int i = 0; i < lights.length; i++) {
            intensity += lights[i].diffuse(sourceVertex);
        }
        v.shade = Math.min(maxIntensity, (int) (intensity * material.intensity) + ambient + sourceVertex.bakedLight);
        for (int i = 0; i < material.textures.length; i++) {
            v.texU[i] = sourceVertex.texU[i]  * v.w;
            v.texV[i] = sourceVertex.texV[i] * v.w;
        }

        return v;
    }
}
