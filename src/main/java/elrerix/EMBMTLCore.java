package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Environment mapping combined with bump mapping.
 * Texture layer 0 receives the environment map coordinates derived from the view-transformed
 * vertex position. Layers 1 and 2 both receive the source vertex's first layer coordinates.
 */
public class EMBMTLCore extends ElreRix {

    /**
     * Scratch vector rewritten on every call, so one instance must not process vertices from two
     * threads at once.
     */
    public Vec3 envCoord = new Vec3();

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        worldTransform.transformInto(v, sourceVertex);
        // From here on v.w holds the reciprocal; x, y and all texture coordinates below are
        // multiplied by it.
        v.w = Vec3.reciprocal(v.w);
        v.x *= v.w;
        v.y *= v.w;
        float intensity = 0f;
        for (int i = 0; i < lights.length; i++) {
            intensity += lights[i].diffuse(sourceVertex);
        }
        // The cast truncates the light sum toward zero; the result is capped only at
        // maxIntensity.
        v.shade = Math.min(maxIntensity, (int) (intensity * material.intensity) + ambient + sourceVertex.bakedLight);
        // Reads elements 0–2, 4–6 and 8–10, so the fourth column of iWorldView never contributes.
        envCoord.x = iWorldView.elements[0]*sourceVertex.position.x +
                iWorldView.elements[1]*sourceVertex.position.y +
                iWorldView.elements[2]*sourceVertex.position.z;
        envCoord.y = iWorldView.elements[4]*sourceVertex.position.x +
                iWorldView.elements[5]*sourceVertex.position.y +
                iWorldView.elements[6]*sourceVertex.position.z;
        envCoord.z = iWorldView.elements[8]*sourceVertex.position.x +
                iWorldView.elements[9]*sourceVertex.position.y +
                iWorldView.elements[10]*sourceVertex.position.z;
        // len is 1/|envCoord|; z only affects this length. Example: (3, 0, 4) gives len 0.2, u
        // 0.8, v 0.5.
        float len = Vec3.invSqrt(envCoord.dot(envCoord));
        envCoord.x *= 0.5*len;
        envCoord.y *= 0.5*len;
        envCoord.x += 0.5;
        envCoord.y += 0.5;
        v.texU[0] = envCoord.x * v.w;
        v.texV[0] = envCoord.y * v.w;
        v.texU[1] = sourceVertex.texU[0] * v.w;
        v.texV[1] = sourceVertex.texV[0] * v.w;
        v.texU[2] = sourceVertex.texU[0] * v.w;
        v.texV[2] = sourceVertex.texV[0] * v.w;

        return v;
    }
}
