/*
 * Holds fixed-size int tables; the constructor gives tree 16 rows of 8 ints, and release drops
 * every array, so later access to them throws NullPointerException.
 */
package unnamed;

public class Floor1Setup {
    public int count;
    public int[] lengths = new int[31];
    public int[] codes = new int[16];
    public int[] values = new int[16];
    public int[] offsets = new int[16];
    public int[][] tree = new int[16][];
    public int size;
    public int[] table = new int[65];
    
    public Floor1Setup(){
    	for(int i=0; i<tree.length; i++){
			tree[i] = new int[8];
		}
    }

    public void release() {
		lengths = null;
		codes = null;
		values = null;
		offsets = null;
		tree = null;
		table = null;
    }
}
