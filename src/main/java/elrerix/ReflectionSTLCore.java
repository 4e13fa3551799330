package elrerix;

import unnamed.ClipVertex;
import unnamed.SkinVertex;
import unnamed.Vec3;

/**
 * Reflection mapping on top of {@link STLCore}; writes the reflection coordinates into texture layer 0.
 */
public class ReflectionSTLCore extends STLCore {

    public Vec3 envCoord = new Vec3();
    /** Direction from the camera to the vertex, reflected about the source vertex's position vector. */
    public Vec3 reflectDir = new Vec3();

    @Override
    public ClipVertex processVertex(ClipVertex v, SkinVertex sourceVertex) {
        // Only layer 0 is replaced below; whatever STLCore wrote there is lost.
        super.processVertex(v, sourceVertex);
        reflectDir.x = sourceVertex.x - cam.x;
        reflectDir.y = sourceVertex.y - cam.y;
        reflectDir.z = sourceVertex.z - cam.z;
        // Computes d - 2(d·n)n with n = sourceVertex.position. This is a mirror reflection only if
        // n has unit length. Example: d (0, 0, -1), n (0, 0, 1) gives (0, 0, 1).
        float dot = reflectDir.dot(sourceVertex.position) * 2;
        reflectDir.x -= dot * sourceVertex.position.x;
        reflectDir.y -= dot * sourceVertex.position.y;
        reflectDir.z -= dot * sourceVertex.position.z;
        envCoord.x = iWorldView.elements[0]*reflectDir.x +
                iWorldView.elements[1]*reflectDir.y +
                iWorldView.elements[2]*reflectDir.z;
        envCoord.y = iWorldView.elements[4]*reflectDir.x +
                iWorldView.elements[5]*reflectDir.y +
                iWorldView.elements[6]*reflectDir.z;
        envCoord.z = iWorldView.elements[8]*reflectDir.x +
                iWorldView.elements[9]*reflectDir.y +
                iWorldView.elements[10]*reflectDir.z;
        // After the 0.5 offset, normalizing maps x and y from [-1, 1] into [0, 1].
        float len = Vec3.invSqrt(envCoord.dot(envCoord));
        envCoord.x *= 0.5*len;
        // the V coordinate is flipped
        envCoord.y *= -0.5*len;
        envCoord.x += 0.5;
        envCoord.y += 0.5;
        v.texU[0] = envCoord.x * v.w;
        v.texV[0] = envCoord.y * v.w;

        return v;
    }
}
