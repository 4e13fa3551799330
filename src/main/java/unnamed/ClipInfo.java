package unnamed;

/**
 * Plain field holder; fields stay null or zero until callers set them.
 */
public class ClipInfo {
   public int[] values;
   public int flags;
   public int count;
   public String name;

   public ClipInfo() {
   }
}
