package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Transform without lighting: the intensity is the ambient level plus the vertex's own value.
 * Texture coordinates are copied for every material layer.
 */
public class TCore extends ElreRix {
    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        worldTransform.transformInto(v, sourceVertex);
        v.w = Vec3.reciprocal(v.w);
        v.x *= v.w;
        v.y *= v.w;
        // lights and material.intensity are never read here; the only bound is the cap at
        // maxIntensity.
        v.shade = Math.min(maxIntensity, ambient + sourceVertex.bakedLight);
        // Needs texture coordinate arrays at least material.textures.length long.
        for (int i = 0; i < material.textures.length; i++) {
            v.texU[i] = sourceVertex.texU[i] * v.w;
            v.texV[i] = sourceVertex.texV[i] * v.w;
        }

        return v;
    }
}
