/*
 * Groups twenty-one float arrays of five entries each, all allocated and zero-filled when the
 * object is created.
 */
package unnamed;

public class SplineCoefficients
{
    public void reset()
    {
    }
    /**
     * The arrays are public and not final, so callers read, fill or replace each one directly.
     */
    public float[] coeffP = new float[5];
    public float[] coeffM = new float[5];
    public float[] coeffB = new float[5];
    public float[] coeffF = new float[5];
    public float[] coeffK = new float[5];
    public float[] coeffU = new float[5];
    public float[] coeffH = new float[5];
    public float[] coeffQ = new float[5];
    public float[] coeffI = new float[5];
    public float[] coeffR = new float[5];
    public float[] coeffC = new float[5];
    public float[] coeffE = new float[5];
    public float[] coeffG = new float[5];
    public float[] coeffD = new float[5];
    public float[] coeffL = new float[5];
    public float[] coeffS = new float[5];
    public float[] coeffN = new float[5];
    public float[] coeffJ = new float[5];
    public float[] coeffO = new float[5];
    public float[] coeffT = new float[5];
    public float[] coeffA = new float[5];    
}
