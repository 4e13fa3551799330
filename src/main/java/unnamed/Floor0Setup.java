/*
 * Plain holder for a size and an origin on three axes, plus sixteen int slots.
 */
package unnamed;

public class Floor0Setup {   
		public int sizeX,sizeY,sizeZ;    
		public int originX,originY, originZ;
    public int [] slots =new int [16];
}
