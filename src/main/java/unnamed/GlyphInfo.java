package unnamed;

/**
 * Plain field holder; fields stay null or zero until callers set them.
 */
public class GlyphInfo {
   public int x;
   public int index;
   public int width;
   public int advance;
   public String name;
   public int y;
   public int height;

   public GlyphInfo() {
   }
}
