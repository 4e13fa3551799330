/*
 * A holder for an int array of values, with width, height and name.
 */
package unnamed;

public class RleImage {
   public int[] values;
   public int height;
   public int width;
   public String name;

   public RleImage() {
   }
}
