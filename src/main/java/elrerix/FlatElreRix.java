package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Flat shading.
 * Only uses the first light's position to determine intensity, scaled by the material
 * and offset by the ambient level. Only the first texture layer is filled.
 */
public class FlatElreRix extends ElreRix {

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        worldTransform.transformInto(v, sourceVertex);
        v.w = Vec3.reciprocal(v.w);
        v.x *= v.w;
        v.y *= v.w;

            // Needs at least one light; the light term is clamped at 0 before ambient is added.
            // Example: dot 0.5, diffuse 200, ambient 30 gives 130.
            int intensity = Math.max(0, (int) (lights[0].position.dot(sourceVertex.position)
                    * (material.diffuse & 0xff)))
                    + (ambient & 0xff);
            v.shade = Math.min(255, intensity);

        v.texU[0] = sourceVertex.texU[0] * v.w;
        v.texV[0] = sourceVertex.texV[0] * v.w;

        return v;
    }
}
