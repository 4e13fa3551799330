package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Environment mapping on top of {@link STLCore}.
 * Texture layer 0 receives the environment map coordinates derived from the view-transformed
 * vertex position; the previous layer 0 coordinates are moved to layer 1.
 */
public class EMSTLCore extends STLCore {

    public Vec3 envCoord = new Vec3();

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        // Runs the full STLCore pass first, so v.w is already the reciprocal when layer 0 is
        // rebuilt below.
        super.processVertex(v, sourceVertex);
        envCoord.x = iWorldView.elements[0]*sourceVertex.position.x +
                     iWorldView.elements[1]*sourceVertex.position.y +
                     iWorldView.elements[2]*sourceVertex.position.z;
        envCoord.y = iWorldView.elements[4]*sourceVertex.position.x +
                     iWorldView.elements[5]*sourceVertex.position.y +
                     iWorldView.elements[6]*sourceVertex.position.z;
        envCoord.z = iWorldView.elements[8]*sourceVertex.position.x +
                     iWorldView.elements[9]*sourceVertex.position.y +
                     iWorldView.elements[10]*sourceVertex.position.z;
        // Scaling by 0.5/|envCoord| and adding 0.5 maps each axis from [-1, 1] into [0, 1].
        float len = Vec3.invSqrt(envCoord.dot(envCoord));
        envCoord.x *= 0.5*len;
        envCoord.y *= 0.5*len;
        envCoord.x += 0.5;
        envCoord.y += 0.5;
        // Must run before layer 0 is overwritten; layer 1 receives the already scaled coordinates.
        v.texU[1] = v.texU[0];
        v.texV[1] = v.texV[0];
        v.texU[0] = envCoord.x * v.w;
        v.texV[0] = envCoord.y * v.w;

        return v;
    }
}
