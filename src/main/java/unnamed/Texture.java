/*
 * Describes a texture by size, pixel array and a level list that starts with one Level; setWidth
 * and setHeight derive a wrap mask and base-2 logarithm from each size.
 */
package unnamed;

public class Texture
{
    public String name;
    public int width;
    public int height;
    public int widthMask;
    public int heightMask;
    public int widthLog2;
    public int heightLog2;
    public int data[];

    public Level[] levels = new Level[1];

    private int bitIndex;

    public Texture()
    {
        bitIndex = 0;

        levels[0] = new Level();
    }

    public static int[] LOG2_TABLE = 
    {
        0, 0, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 3, 3, 3, 3
    };

    // position of the highest set bit
    public static int log2 (int n)
    {
        // Narrows n by 16, 8, then 4 bits and finishes with the table: 640 shifts by 8 to 2,
        // giving 8 + 1 = 9.
        int w = 0;
        if ((n & 0xffff0000) != 0) { n >>>= 16; w += 16; } 
        if ((n & 0x0000ff00) != 0) { n >>>= 8; w += 8; } 
        if ((n & 0x000000f0) != 0) { n >>>= 4; w += 4; }
        return w + LOG2_TABLE[n&15];
    }

    public void setWidth (int w)
    {
        width = w;
        // w − 1 works as a wrap mask only when w is a power of two, as 256 gives 255.
        widthMask = w-1;
        widthLog2 = log2(w);
    }
    public void setHeight (int h)
    {
        height = h;
        heightMask = h-1;
        heightLog2 = log2(h);
    }
}
