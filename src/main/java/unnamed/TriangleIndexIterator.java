/*
 * Walks a short index array three entries at a time, returning each triangle as an IntTriple.
 * Indices are read as unsigned 0–65535, so a stored -1 becomes 65535. getNode returns null once
 * position reaches count, and getCount returns count / 3.
 */
package unnamed;

public class TriangleIndexIterator implements Source {
   public int position = 0;
   public short[] indices;
   public int count;

   public TriangleIndexIterator(short[] indices, int count) {
      this.indices = indices;
      this.count = count;
   }

   public final IntTriple getNode() {
      int index = this.position;
      if (index >= this.count) {
         return null;
      } else {
         short[] data = this.indices;
         IntTriple triple = new IntTriple(data[index] & '\uffff', data[index + 1] & '\uffff', data[index + 2] & '\uffff');
         this.position = this.position + 3;
         return triple;
      }
   }

   public final int getCount() {
      return this.count / 3;
   }
}
