package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Transform and lighting where each light is sampled together with the material's power.
 * Texture coordinates are copied for every material layer.
 */
public class STLCore extends ElreRix {

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        worldTransform.transformInto(v, sourceVertex);
        // The reciprocal replaces v.w; x, y and every texture coordinate are multiplied by
        // that same value.
        v.w = Vec3.reciprocal(v.w);
        v.x *= v.w;
        v.y *= v.w;
        float intensity = 0f;
        for (int i = 0; i < lights.length; i++) {
            intensity += lights[i].diffuseSpecular(sourceVertex, this.material.power);
        }
        v.shade = Math.min(maxIntensity, (int) (intensity * material.intensity) + ambient + sourceVertex.bakedLight);
        // v.texU, v.texV and the source texU and texV need at least material.textures.length elements.
        for (int i = 0; i < material.textures.length; i++) {
            v.texU[i] = sourceVertex.texU[i]  * v.w;
            v.texV[i] = sourceVertex.texV[i] * v.w;
        }

        return v;
    }
}
