/*
 * Holds three ints in a three-element array, in constructor argument order.
 */
package unnamed;

public class IntTriple {
   public int[] components;

   public IntTriple(int first, int second, int third) {
      this.components = new int[3];
      this.components[0] = first;
      this.components[1] = second;
      this.components[2] = third;
   }
}
