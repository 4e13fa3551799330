/*
 * A bone in a tree of bones: each holds constraint meshes and child bones as linked lists, and
 * reset, update, getLength and findBone recurse down through the children.
 */
package unnamed;

public class Bone extends NamedGroup {

    /**
     * Float.MAX_VALUE marks the length as not yet computed; getLength fills it once and nothing in
     * this class clears it.
     */
    public float cachedLength = Float.MAX_VALUE;
    public ListNode constraints;
    public ListNode children2;
    public float weight = 1.0F;

    /**
     * Builds the vector from the transform elements at Matrix4.index(3, 0), (3, 1) and (3, 2), or
     * returns a new Vec3() when there is no transform.
     */
    public Vec3 getPosition() {
		if(transform != null) {
			return new Vec3(transform.elements[Matrix4.index(3, 0)],
				transform.elements[Matrix4.index(3, 1)],
				transform.elements[Matrix4.index(3, 2)]);
		} else {
			return new Vec3();
		}
    }

    public void reset() {
		for(ListNode node = constraints; node != null; node = node.next) {
			Mesh constraint = (Mesh)node.value;
			constraint.compactVertices();
		}
		for(ListNode node = children2; node != null; node = node.next) {
			Bone child = (Bone)node.value;
			child.reset();
		}
    }

    public void update() {
		for(ListNode node = constraints; node != null; node = node.next) {
			Mesh constraint = (Mesh)node.value;
			constraint.buildFaces();
		}
		for(ListNode node = children2; node != null; node = node.next) {
			Bone child = (Bone)node.value;
			child.update();
		}
    }

    /**
     * The length is the largest of every constraint radius and, for each child, the child's own
     * length plus the length of the child position mapped through this bone's transform. Example:
     * radii 2 and 3 and one child of length 4 at distance 5 give 9.
     */
    public float getLength() {
		if(cachedLength < Float.MAX_VALUE) {
			return cachedLength;
		}
		float result = 0F;
		for(ListNode node = constraints; node != null; node = node.next) {
			Mesh constraint = (Mesh)node.value;
			float radius = constraint.getRadius();
			if(radius > result) {
			   result = radius;
			}
		}
		for(ListNode node = children2; node != null; node = node.next) {
			Bone child = (Bone)node.value;
			float length = child.getLength();
			Vec3 v;
			if(transform != null) {
			   v = transform.transformPoint(child.getPosition());
			} else {
				v = child.getPosition();
			}
			length += v.length();
			if(length >= result) {
			   result = length;
			}
		}
		cachedLength = result;
		return result;
    }

    /**
     * Depth-first search starting with this bone; the first match in child order wins, and a null
     * name throws NullPointerException.
     */
    public Bone findBone(String name) {
		if(name.equals(this.name)) {
			return this;
		}
		for(ListNode node = children2; node != null; node = node.next) {
			Bone child = (Bone)node.value;
			Bone result = child.findBone(name);
			if(result != null) {
				return result;
			}
		}
		return null;
    }

}
