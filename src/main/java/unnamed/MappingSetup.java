/*
 * Holds two int counts and seven int buffers, three of 256 entries and four of 16; release sets
 * all seven references to null, after which reading any buffer throws NullPointerException.
 */
package unnamed;

public class MappingSetup
{
    public int size;
    public int[] buffer0 = new int[0x100];
    public int[] buffer1 = new int[0x10];
    public int[] buffer2 = new int[0x10];
    public int[] buffer3 = new int[0x10];
    public int[] buffer4 = new int[0x10];
    public int count;
    public int[] buffer5 = new int[0x100];
    public int[] buffer6 = new int[0x100];

    public void release ()
    {
        buffer0 = null;
        buffer1 = null;
        buffer2 = null;
        buffer3 = null;
        buffer4 = null;
        buffer5 = null;
        buffer6 = null;
    }
}
