/*
 * Represents a 4×4 float transform kept in one 16-entry array, with builders for
 * scale-rotate-translate, camera, perspective and screen-mapping matrices, plus product, inverse
 * and point transforms. Points act as row vectors multiplied on the left, so the index(3, j)
 * entries hold the translation and a.multiply(b) applies a first, then b. Each new matrix starts
 * as the identity, and invert, multiply and the static builders return a fresh Matrix4 without
 * changing their inputs.
 */
package unnamed;

public class Matrix4
{
    /**
     * Entry (i, j) lives at elements[i*4 + j]; in point transforms i picks the input component (x,
     * y, z, then a constant 1) and j the output component.
     */
    public float[] elements = new float[16];

    /**
     * Packs the pair into a flat offset by multiplying the first by four: index(2, 1) is 2*4 + 1 =
     * 9.
     */
    public static final int index (int column, int row)
    {
        return (column << 2) + row;
    }

    /**
     * Starting from the identity means a new matrix leaves points unchanged until its entries are
     * set.
     */
    public Matrix4 ()
    {
        setIdentity();
    }


    /**
     * Inverts by cofactor expansion: pairs caches the 2×2 determinants that several 3×3 minors
     * share, eight minors give the determinant, and each result entry is a signed minor divided by
     * it. Returns null only when the determinant is exactly zero; a nearly singular matrix still
     * divides. Example: a uniform scale of 2 with w 1 has determinant 8, and its top-left minor 4
     * becomes 4/8 = 0.5.
     */
    public Matrix4 invert ()
    {
        float[][] pairs = new float[9][2];
        float[] minors = new float[16];
        float det;
        Matrix4 result = new Matrix4();
    
        float m0 = elements[index (0, 0)]; float m4 = elements[index (0, 1)];
        float m1 = elements[index (1, 0)]; float m5 = elements[index (1, 1)];
        float m2 = elements[index (2, 0)]; float m6 = elements[index (2, 1)];
        float m3 = elements[index (3, 0)]; float m7 = elements[index (3, 1)];
    
        float m8  = elements[index (0, 2)]; float m12 = elements[index (0, 3)];
        float m9  = elements[index (1, 2)]; float m13 = elements[index (1, 3)];
        float m10 = elements[index (2, 2)]; float m14 = elements[index (2, 3)];
        float m11 = elements[index (3, 2)]; float m15 = elements[index (3, 3)];
    
        pairs[0][0] = m10 * m15 - m11 * m14;    pairs[0][1] = m6 * m15 - m14 * m7;
        pairs[1][0] = m6  * m11 - m10 * m7;     pairs[1][1] = m2 * m15 - m14 * m3;
        pairs[2][0] = m2  * m11 - m10 * m3;     pairs[2][1] = m2 * m7  - m6  * m3;
        pairs[3][0] = m9  * m15 - m11 * m13;    pairs[3][1] = m9 * m14 - m10 * m13;
        pairs[4][0] = m5  * m15 - m13 * m7;     pairs[4][1] = m5 * m14 - m13 * m6;
        pairs[5][0] = m5  * m11 - m9  * m7;     pairs[5][1] = m5 * m10 - m6  * m9;
        pairs[6][0] = m1  * m15 - m13 * m3;     pairs[6][1] = m1 * m14 - m13 * m2;
        pairs[7][0] = m1  * m11 - m9  * m3;     pairs[7][1] = m1 * m10 - m2  * m9;
        pairs[8][0] = m1  * m7  - m3  * m5;     pairs[8][1] = m1 * m6  - m2  * m5;
    
        minors[index (0, 0)] = m5 * pairs[0][0] - m9 * pairs[0][1] + m13 * pairs[1][0];
        minors[index (0, 1)] = m4 * pairs[0][0] - m8 * pairs[0][1] + m12 * pairs[1][0];
        minors[index (1, 0)] = m1 * pairs[0][0] - m9 * pairs[1][1] + m13 * pairs[2][0];
        minors[index (1, 1)] = m0 * pairs[0][0] - m8 * pairs[1][1] + m12 * pairs[2][0];
        minors[index (2, 0)] = m1 * pairs[0][1] - m5 * pairs[1][1] + m13 * pairs[2][1];
        minors[index (2, 1)] = m0 * pairs[0][1] - m4 * pairs[1][1] + m12 * pairs[2][1];
        minors[index (3, 0)] = m1 * pairs[1][0] - m5 * pairs[2][0] + m9  * pairs[2][1];
        minors[index (3, 1)] = m0 * pairs[1][0] - m4 * pairs[2][0] + m8  * pairs[2][1];
    
        // The determinant is found and checked before the other eight minors are computed, so a
        // singular matrix returns without that work.
        det = m0 * minors[index (0, 0)] - m4 * minors[index (1, 0)] + m8 * minors[index (2, 0)] - m12 * minors[index (3, 0)];
        if (det == 0)
          return null;
    
        minors[index (0, 2)] = m4 * pairs[3][0] - m8 * pairs[4][0] + m12 * pairs[5][0];
        minors[index (0, 3)] = m4 * pairs[3][1] - m8 * pairs[4][1] + m12 * pairs[5][1];
        minors[index (1, 2)] = m0 * pairs[3][0] - m8 * pairs[6][0] + m12 * pairs[7][0];
        minors[index (1, 3)] = m0 * pairs[3][1] - m8 * pairs[6][1] + m12 * pairs[7][1];
        minors[index (2, 2)] = m0 * pairs[4][0] - m4 * pairs[6][0] + m12 * pairs[8][0];
        minors[index (2, 3)] = m0 * pairs[4][1] - m4 * pairs[6][1] + m12 * pairs[8][1];
        minors[index (3, 2)] = m0 * pairs[5][0] - m4 * pairs[7][0] + m8  * pairs[8][0];
        minors[index (3, 3)] = m0 * pairs[5][1] - m4 * pairs[7][1] + m8  * pairs[8][1];
    
        // Taking the reciprocal once lets all sixteen entries be scaled by multiplication.
        det = 1 / det;
    
        // Signs alternate in a checkerboard on i + j, which turns each minor into its cofactor.
        result.elements[index (0, 0)] =  minors[index (0, 0)] * det;
        result.elements[index (0, 1)] = -minors[index (0, 1)] * det;
        result.elements[index (0, 2)] =  minors[index (0, 2)] * det;
        result.elements[index (0, 3)] = -minors[index (0, 3)] * det;
        result.elements[index (2, 0)] =  minors[index (2, 0)] * det;
        result.elements[index (2, 1)] = -minors[index (2, 1)] * det;
        result.elements[index (2, 2)] =  minors[index (2, 2)] * det;
        result.elements[index (2, 3)] = -minors[index (2, 3)] * det;
        result.elements[index (1, 0)] = -minors[index (1, 0)] * det;
        result.elements[index (1, 1)] =  minors[index (1, 1)] * det;
        result.elements[index (1, 2)] = -minors[index (1, 2)] * det;
        result.elements[index (1, 3)] =  minors[index (1, 3)] * det;
        result.elements[index (3, 0)] = -minors[index (3, 0)] * det;
        result.elements[index (3, 1)] =  minors[index (3, 1)] * det;
        result.elements[index (3, 2)] = -minors[index (3, 2)] * det;
        result.elements[index (3, 3)] =  minors[index (3, 3)] * det;
    
        return result;
    }


    /**
     * Writes all sixteen entries, so it also resets a matrix that held other values.
     */
    public void setIdentity ()
    {
        elements[index (0, 0)] = 1.0f;
        elements[index (1, 0)] = 0.0f;
        elements[index (2, 0)] = 0.0f;
        elements[index (3, 0)] = 0.0f;
        elements[index (0, 1)] = 0.0f;
        elements[index (1, 1)] = 1.0f;
        elements[index (2, 1)] = 0.0f;
        elements[index (3, 1)] = 0.0f;
        elements[index (0, 2)] = 0.0f;
        elements[index (1, 2)] = 0.0f;
        elements[index (2, 2)] = 1.0f;
        elements[index (3, 2)] = 0.0f;
        elements[index (0, 3)] = 0.0f;
        elements[index (1, 3)] = 0.0f;
        elements[index (2, 3)] = 0.0f;
        elements[index (3, 3)] = 1.0f;
    }


    /**
     * Entry (i, j) is the sum over k of this(i, k) times right(k, j); with row-vector points,
     * transforming by a.multiply(b) equals transforming by a and then by b.
     */
    public Matrix4 multiply (Matrix4 right)
    {
        Matrix4 result = new Matrix4();
    
        for (int i=0; i<4; ++i)
            for (int j=0; j<4; ++j)
                result.elements[index (i, j)] = elements[index (i, 0)]*right.elements[index (0, j)] +
                                        elements[index (i, 1)]*right.elements[index (1, j)] +
                                        elements[index (i, 2)]*right.elements[index (2, j)] +
                                        elements[index (i, 3)]*right.elements[index (3, j)];
    
        return result;
    }


    /**
     * Treats p as (x, y, z, 1) and returns only the first three outputs; the w output is never
     * computed, so no perspective division happens here.
     */
    public Vec3 transformPoint (Vec3 p)
    {
        return new Vec3 (p.x*elements[index (0, 0)] + p.y*elements[index (1, 0)] + p.z*elements[index (2, 0)] + elements[index (3, 0)],
                         p.x*elements[index (0, 1)] + p.y*elements[index (1, 1)] + p.z*elements[index (2, 1)] + elements[index (3, 1)],
                         p.x*elements[index (0, 2)] + p.y*elements[index (1, 2)] + p.z*elements[index (2, 2)] + elements[index (3, 2)]);
    }


    /**
     * Allocates a new ClipVertex on every call; transformInto avoids that when a target can be
     * reused.
     */
    public ClipVertex transform (SkinVertex p)
    {
        return transformInto (new ClipVertex(), p);
    }


    /**
     * Computes all four outputs of (x, y, z, 1) times the matrix, including w, which the
     * perspective matrix sets to the input z; r is overwritten and returned itself.
     */
    public ClipVertex transformInto (ClipVertex r, SkinVertex p)
    {
        r.x = p.x*elements[index (0, 0)] + p.y*elements[index (1, 0)] + p.z*elements[index (2, 0)] + elements[index (3, 0)];
        r.y = p.x*elements[index (0, 1)] + p.y*elements[index (1, 1)] + p.z*elements[index (2, 1)] + elements[index (3, 1)];
        r.z = p.x*elements[index (0, 2)] + p.y*elements[index (1, 2)] + p.z*elements[index (2, 2)] + elements[index (3, 2)];
        r.w = p.x*elements[index (0, 3)] + p.y*elements[index (1, 3)] + p.z*elements[index (2, 3)] + elements[index (3, 3)];
    
        return r;
    }


    /**
     * Composes scale, then rotation, then translation: each of the first three rows is a rotation
     * row times that axis's scale, and the last row holds the offsets. Angles are radians, as
     * Math.sin and Math.cos expect. Example: all angles zero, scales 2 and offset (1, 0, 0) map
     * the point (1, 1, 1) to (3, 2, 2).
     */
    public static Matrix4 fromTransformParams (TransformParams t)
    {
        Matrix4 result = new Matrix4();
    
        float cx = (float)Math.cos (t.rotX);
        float sx = (float)Math.sin (t.rotX);
    
        float cy = (float)Math.cos (t.rotY);
        float sy = (float)Math.sin (t.rotY);
    
        float cz = (float)Math.cos (t.rotZ);
        float sz = (float)Math.sin (t.rotZ);
    
        // Products shared by several of the entries below.
        float cx_cz = cx * cz;
        float cy_cz = cy * cz;
        float sx_cz = sx * cz;
        float sx_sz = sx * sz;
    
        result.elements[index (0, 0)] = cy_cz*t.scaleX;
        result.elements[index (0, 1)] = sz*cy*t.scaleX;
        result.elements[index (0, 2)] = -sy*t.scaleX;
        result.elements[index (0, 3)] = 0;
    
        result.elements[index (1, 0)] = (sx_cz*sy - cx*sz)*t.scaleY;
        result.elements[index (1, 1)] = (sx_sz*sy + cx_cz)*t.scaleY;
        result.elements[index (1, 2)] = cy*sx*t.scaleY;
        result.elements[index (1, 3)] = 0;
    
        result.elements[index (2, 0)] = (cx_cz*sy + sx_sz)*t.scaleZ;
        result.elements[index (2, 1)] = (cx*sz*sy - sx_cz)*t.scaleZ;
        result.elements[index (2, 2)] = cy*cx*t.scaleZ;
        result.elements[index (2, 3)] = 0;
    
        result.elements[index (3, 0)] = t.offsetX;
        result.elements[index (3, 1)] = t.offsetY;
        result.elements[index (3, 2)] = t.offsetZ;
        result.elements[index (3, 3)] = 1;
    
        return result;
    }


    /**
     * Puts side, u and forward in the three output slots, so each output component is the point's
     * projection on one axis, offset by the eye; u is not normalized again, so it is unit length
     * only when side and forward are perpendicular unit vectors.
     */
    public static Matrix4 lookAt (Vec3 eye, Vec3 center, Vec3 up)
    {
        Matrix4 result = new Matrix4();

        Vec3 side, u, forward;

        forward = center.subtract (eye);
        forward.normalize();

        side = up.cross(forward);
        side.normalize();

        u = forward.cross(side);

        result.elements[index (0, 0)] = side.x;
        result.elements[index (0, 1)] = u.x;
        result.elements[index (0, 2)] = forward.x;
        result.elements[index (0, 3)] = 0.0f;

        result.elements[index (1, 0)] = side.y;
        result.elements[index (1, 1)] = u.y;
        result.elements[index (1, 2)] = forward.y;
        result.elements[index (1, 3)] = 0.0f;

        result.elements[index (2, 0)] = side.z;
        result.elements[index (2, 1)] = u.z;
        result.elements[index (2, 2)] = forward.z;
        result.elements[index (2, 3)] = 0.0f;

        // Subtracting the eye's projection on each axis makes the eye itself map to (0, 0, 0).
        result.elements[index (3, 0)] = -eye.dot(side);
        result.elements[index (3, 1)] = -eye.dot(u);
        result.elements[index (3, 2)] = -eye.dot(forward);
        result.elements[index (3, 3)] = 1.0f;

        return result;
    }


    /**
     * fov is the full vertical angle in radians, halved before Math.tan, and aspect divides only
     * the x scale. Output w is the input z, so after division by w depth zNear gives 0 and zFar
     * gives 1: with zNear 1, zFar 11 and z 11, output z is 12.1 − 1.1 = 11, and 11/11 = 1. zNear
     * and zFar must differ, or both depth terms divide by zero.
     */
    public static Matrix4 perspective (float fov, float aspect, float zNear, float zFar)
    {
        Matrix4 result = new Matrix4();
    
        float f = 1 / (float)Math.tan (0.5 * fov);
    
        result.elements[index (0, 0)] = f / aspect;
        result.elements[index (0, 1)] = 0.0f;
        result.elements[index (0, 2)] = 0.0f;
        result.elements[index (0, 3)] = 0.0f;

        result.elements[index (1, 0)] = 0.0f;
        result.elements[index (1, 1)] = f;
        result.elements[index (1, 2)] = 0.0f;
        result.elements[index (1, 3)] = 0.0f;

        result.elements[index (2, 0)] = 0.0f;
        result.elements[index (2, 1)] = 0.0f;
        result.elements[index (2, 2)] = zFar / (zFar - zNear);
        result.elements[index (2, 3)] = 1.0f;

        result.elements[index (3, 0)] = 0.0f;
        result.elements[index (3, 1)] = 0.0f;
        result.elements[index (3, 2)] = -zNear * zFar / (zFar - zNear);
        result.elements[index (3, 3)] = 0.0f;
    
        return result;
    }


    /**
     * Maps normalized coordinates in [−1, 1] onto the rectangle at (x, y): output x is X*width/2 +
     * x + width/2, and y is flipped so Y = 1 lands on y and Y = −1 on y + height; z and w pass
     * through. Example: x 0 and width 640 send X = 0 to 320.
     */
    public static Matrix4 orthographic (float x, float y, float width, float height)
    {
        Matrix4 result = new Matrix4();
    
        float width_2 = width * 0.5f;
        float height_2 = height * -0.5f;
    
        result.elements[index (0, 0)] = width_2;
        result.elements[index (1, 0)] = 0;
        result.elements[index (2, 0)] = 0;
        result.elements[index (3, 0)] = x + width_2;

        result.elements[index (0, 1)] = 0;
        result.elements[index (1, 1)] = height_2;
        result.elements[index (2, 1)] = 0;
        result.elements[index (3, 1)] = y - height_2;

        result.elements[index (0, 2)] = 0;
        result.elements[index (1, 2)] = 0;
        result.elements[index (2, 2)] = 1;
        result.elements[index (3, 2)] = 0;

        result.elements[index (0, 3)] = 0;
        result.elements[index (1, 3)] = 0;
        result.elements[index (2, 3)] = 0;
        result.elements[index (3, 3)] = 1;
    
        return result;
    }


    /**
     * Prints one line per first index, so each line lists the four entries that one input
     * component feeds into the outputs.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append ("|\t" + elements[index (0, 0)] + "\t" + elements[index (0, 1)] + "\t" + elements[index (0, 2)] + "\t" + elements[index (0, 3)] + "\t|" + "\n");
        sb.append ("|\t" + elements[index (1, 0)] + "\t" + elements[index (1, 1)] + "\t" + elements[index (1, 2)] + "\t" + elements[index (1, 3)] + "\t|" + "\n");
        sb.append ("|\t" + elements[index (2, 0)] + "\t" + elements[index (2, 1)] + "\t" + elements[index (2, 2)] + "\t" + elements[index (2, 3)] + "\t|" + "\n");
        sb.append ("|\t" + elements[index (3, 0)] + "\t" + elements[index (3, 1)] + "\t" + elements[index (3, 2)] + "\t" + elements[index (3, 3)] + "\t|");
        return sb.toString();
    }
}
