/*
 * Plain holder pairing a name and a Matrix4 with untyped children and parts lists.
 */
package unnamed;

import java.util.Vector;

public class NamedGroup {
	public String name;
	public Matrix4 transform;   
	public Vector children = new Vector();
	public Vector parts = new Vector();
}
