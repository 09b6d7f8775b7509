/*
 * Reads a form definition's XML as a SAX content handler driven by the XmlPull SAX2 driver, and
 * collects its header fields and image resources into a FormAttributes object. startElement clears
 * the text buffer and pushes the tag, while endElement reads the buffered text before popping, so
 * each leaf element's text is available when it closes. Both element hooks find the parent tag by
 * briefly popping the current one off tagStack. getForm runs the parse on the constructor's
 * reader, closes it and returns the filled object. Errors inside element handling are logged with
 * the tag path, and parsing goes on.
 */
package com.neusoft.form.manage.struts;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

public class FormModelParser extends DefaultHandler{
    
    /**
     * Plain holder for the parsed result. Text fields default to empty strings, except id,
     * creationTime and modifyTime, which stay null when their elements are absent; pictures gets
     * one Properties per image resource.
     */
    static public class FormAttributes {
        public String id;

        public String name = "";

        public String description = "";

        public String author = "";

        public String category = ""; // type of form

        public String creationTime;

        public String modifyTime;

        public String version = "";

        public List pictures = new ArrayList(); // attribute list of pictures
    }

    private FormAttributes form = new FormAttributes(); // form object.

    protected ArrayList figures = new ArrayList();

    protected Stack figureStack = new Stack();

    /**
     * Names of the open elements, root first; it drives both the parent lookup and getTagPath.
     */
    protected Stack tagStack = new Stack();// tag stack for parsing xml

    /**
     * Cleared at each start tag, so after a leaf element closes it holds only that element's text.
     */
    protected CharArrayWriter contents = new CharArrayWriter(); // tag content
    // buffer for storing
    // string

    private Reader reader; // input str reader

    private static Logger logger = Logger
            .getLogger("UniEAP_Form");
    
    /**
     * 
     * @param in
     *          input str reader
     */
    public FormModelParser(Reader in) {
        super();
        reader = in;
    }

    /**
     * deal with begin tag while parsing.
     * 
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param attr
     * @throws SAXException
     */
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attr) throws SAXException {
        contents.reset();// clean conents buffer
        tagStack.push(localName);// push tag
        parseStartElement(namespaceURI, localName, qName, attr);
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        parseEndElement(namespaceURI, localName, qName);
        tagStack.pop(); // pop tag while finished parsing
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so each chunk is appended rather than
        // replacing the buffer.
        contents.write(ch, start, length); // save tag content into buffer
    }

    /**
     * get full path of tag name
     * 
     * @return
     */
    protected String getTagPath() {
        // Joins the open tags root first: a stack of form, resources, resource gives
        // "/form/resources/resource". The result is used only in error logging.
        String buffer = "";
        Enumeration tags = tagStack.elements();
        while (tags.hasMoreElements()) {
            buffer += "/" + tags.nextElement();
        }
        return buffer;
    }

    /**
     * parse begin tag -- 1st layer tag
     * 
     * @param namespaceURI
     * @param localName
     * @param qName
     * @param attr
     */
    protected void parseStartElement(String namespaceURI, String localName,
            String qName, Attributes attr) {
        try {
            //get parent tag of localname
        	Object top = tagStack.pop();
            String parent = "";
            if (!tagStack.isEmpty()) {
                parent = (String) tagStack.peek();
            }
            parent = parent.toLowerCase();
            tagStack.push(top);

            if (parent.equalsIgnoreCase("resources")
                    && (localName.equalsIgnoreCase("resource"))) {
                String type = attr.getValue("type");
                // Only resources of type "img" are kept. A missing type attribute throws here, and
                // a missing id, name or category throws in setProperty because Properties rejects
                // null values; the catch below then skips that resource and logs the tag path.
                if (type.equals("img")) {
                    String id = attr.getValue("id");
                    String name = attr.getValue("name");
                    String category = attr.getValue("category");

                    Properties pic = new Properties();
                    pic.setProperty("id", id);
                    pic.setProperty("name", name);
                    pic.setProperty("category", category);

                    form.pictures.add(pic);
                }
            }
        } catch (Exception e) {
            logger.error(getTagPath());
            e.printStackTrace();
        }
    }

    /**
     * end parse
     * 
     * @param namespaceURI
     * @param localName
     * @param qName
     */
    protected void parseEndElement(String namespaceURI, String localName,
            String qName) {
        try {
            //get parent tag of localname
        	Object top = tagStack.pop();
            String parent = "";
            if (!tagStack.isEmpty()) {
                parent = (String) tagStack.peek();
            }
            parent = parent.toLowerCase();
            tagStack.push(top);

            /** ****************root child******************* */
            if (parent.equalsIgnoreCase("form")) {
                if (localName.equalsIgnoreCase("id"))
                    form.id = contents.toString().trim();
                else if (localName.equalsIgnoreCase("name"))
                    form.name = contents.toString().trim();
                else if (localName.equalsIgnoreCase("description"))
                    form.description = contents.toString().trim();
                else if (localName.equalsIgnoreCase("author"))
                    form.author = contents.toString().trim();
                else if (localName.equalsIgnoreCase("category"))
                    form.category = contents.toString().trim();
                else if (localName.equalsIgnoreCase("creationTime"))
                    form.creationTime = contents.toString().trim();
                else if (localName.equalsIgnoreCase("modifyTime"))
                    form.modifyTime = contents.toString().trim(); 
                else if (localName.equalsIgnoreCase("version"))
                    form.version = contents.toString().trim();
            }
        } catch (Exception e) {
            logger.error(getTagPath());
            e.printStackTrace();
        }
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    /**
     * 
     * @return
     * @throws Exception
     */
    public FormAttributes getForm() throws Exception {
        try {
            // The driver sends its events back to this handler, which fills form as parsing
            // proceeds.
            InputSource is = new InputSource(this.reader);
            Driver saxDriver = new Driver();
            saxDriver.setContentHandler(this);
            saxDriver.parse(is);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The reader is closed and cleared whether or not parsing failed, so each parser
            // instance parses one input. A parse error is printed and rethrown to the caller.
            this.reader.close();
            reader = null;
        }
        return form;
    }
}
