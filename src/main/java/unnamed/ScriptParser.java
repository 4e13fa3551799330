/*
 * Builds a tree of XmlNode objects from an XML stream by acting as its own SAX handler, and the
 * parse runs entirely inside the constructor. startElement and endElement keep a stack of open
 * elements, so each new node is attached to the element on top of it. Character data collects in a
 * buffer and is flushed, trimmed, into the open element at every tag boundary. Parser and
 * configuration errors reach the caller as IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a whole XML script into XmlNode trees. nodes holds the top-level element; attributes are
 * NameValuePairs in document order, and children hold child XmlNodes and, as Strings, the
 * element's non-blank text.
 */
public class ScriptParser extends DefaultHandler
{
    public Vector nodes = new Vector();
    /**
     * Open elements, innermost last; an empty stack means the next element is a root.
     */
    private Vector stack = new Vector();
    /**
     * SAX may split one run of text over several characters calls, so the pieces are joined here
     * until the next tag.
     */
    private StringBuffer text = new StringBuffer();

    public ScriptParser(DataInputStream input)
        throws IOException
    {
        try
        {
            SAXParserFactory.newInstance().newSAXParser().parse(input, this);
        }
        catch (SAXException e)
        {
            // Only the exception's toString text is kept in the IOException.
            throw new IOException(e.toString());
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e.toString());
        }
    }

    // text between tags becomes one child of the open element
    private void flushText()
    {
        String s = text.toString().trim();
        text.setLength(0);
        // Whitespace-only runs are dropped, as is text outside every element.
        if (s.length() > 0 && stack.size() > 0)
        {
            ((XmlNode) stack.lastElement()).children.addElement(s);
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Flushing before the push sends preceding text to the parent, so "<a>x<b/>y</a>" gives a
        // the children "x", b, "y".
        flushText();
        XmlNode node = new XmlNode();
        node.tagName = qName;
        for (int i = 0; i < attributes.getLength(); i++)
        {
            node.attributes.addElement(new NameValuePair(attributes.getQName(i), attributes.getValue(i)));
        }
        if (stack.size() > 0)
        {
            ((XmlNode) stack.lastElement()).children.addElement(node);
        }
        else
        {
            nodes.addElement(node);
        }
        stack.addElement(node);
    }

    public void endElement(String uri, String localName, String qName)
    {
        flushText();
        // Pops the closing element after its trailing text has been flushed into it.
        stack.removeElementAt(stack.size() - 1);
    }

    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }
}
