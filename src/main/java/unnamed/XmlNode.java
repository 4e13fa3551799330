/*
 * Represents an element by tag, attribute list and child list, printing itself as markup with
 * space-separated attributes, each child's toString on its own line, and the closing tag; an empty
 * node a prints "<a>", a newline, then "</a>".
 */
package unnamed;

import java.util.Vector;

public class XmlNode
{
    public String tagName;
    public Vector attributes = new Vector();
    public Vector children = new Vector();
    public String toString()
    {
        String s = "<" + tagName;
        for (int i = 0; i< attributes.size(); i++)
        {
            Object o = attributes.elementAt(i);
            s += " " + o;
        }
        s += ">";
        for (int i = 0; i< children.size(); i++)
        {
            Object o = children.elementAt(i);
            s += "\n" + o;
        }
        s += "\n</" + tagName + ">";
        return s;
    }
}
