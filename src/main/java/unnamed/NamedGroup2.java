/*
 * Pairs a label and numeric id with an initially empty Vector of members.
 */
package unnamed;

import java.util.Vector;

public class NamedGroup2
{
  public String label;
  public int id;
  public Vector members = new Vector();
  public NamedGroup2 (String label, int id)
  {
    this.label = label;
    this.id = id;
  }
}
