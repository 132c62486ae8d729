// Stand-in for the host platform's XmlUtility.
package bof.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtility
{
    public static Document newDocument()
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document parse(String xml)
    {
        return parse(new InputSource(new StringReader(xml)));
    }

    public static Document parse(InputStream is)
    {
        return parse(new InputSource(is));
    }

    private static Document parse(InputSource source)
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid XML: " + e.getMessage(), e);
        }
    }

    /**
     * The document as text, without the XML declaration.
     */
    public static String save(Document doc)
    {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first child element with the tag name, or null.
     */
    public static Element getChildElementByTagName(Element parent, String tagName)
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName))
                return (Element) node;
        }
        return null;
    }

    /**
     * Sets each String property of the object from the child element of the same name (its text).
     */
    public static void loadObject(Element element, Object object)
    {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = node.getNodeName();
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                Method method = object.getClass().getMethod(setter, String.class);
                method.invoke(object, node.getTextContent().trim());
            } catch (NoSuchMethodException e) {
                // a setting this object does not have
            } catch (Exception e) {
                throw new IllegalStateException("cannot set " + name, e);
            }
        }
    }

    /**
     * A SAX handler writing indented UTF-8 XML to the stream.
     */
    public static TransformerHandler newTransformerHandler(OutputStream os)
    {
        try {
            TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance())
                .newTransformerHandler();
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
            handler.setResult(new StreamResult(os));
            return handler;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
