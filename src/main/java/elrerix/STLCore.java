package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Transform and lighting where each light is sampled together with the material's volume.
 * Texture coordinates are copied for every material layer.
 */
public class STLCore extends ElreRix {

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        setup.transformInto(v, sourceVertex);
        // The reciprocal replaces v.scale; x, y and every texture coordinate are multiplied by
        // that same value.
        v.scale = Vec3.reciprocal(v.scale);
        v.x *= v.scale;
        v.y *= v.scale;
        float intensity = 0f;
        for (int i = 0; i < lights.length; i++) {
            intensity += lights[i].sampleAt(sourceVertex, this.material.volume);
        }
        int intI = (int) (intensity * material.width);
        v.intensity = Math.min(maxIntensity, intI + ambient + sourceVertex.boneIndex);
        // texU, texV, weights and weightOffsets need at least material.entries.length elements.
        for (int i = 0; i < material.entries.length; i++) {
            v.texU[i] = sourceVertex.weights[i]  * v.scale;
            v.texV[i] = sourceVertex.weightOffsets[i] * v.scale;
        }

        return v;
    }
}
