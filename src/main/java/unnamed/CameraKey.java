/*
 * Named camera key: position, look-at point and up vector at a time.
 */
package unnamed;

public class CameraKey {
   public Vec3 position;
   public Vec3 lookAt;
   public Vec3 up;
   public int time;
   public String name;

   public CameraKey() {
   }
}
