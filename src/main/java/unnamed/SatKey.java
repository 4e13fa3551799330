/*
 * Named key with start and end x, y and times, ints zero until set.
 */
package unnamed;

public class SatKey {
   public int startX;
   public int endY;
   public int startY;
   public int endX;
   public String name;
   public int startTime;
   public int endTime;

   public SatKey() {
   }
}
