// Stand-in for seamless' org.seamless.xml.SAXParser: runs a SAX content handler over a document.
package org.seamless.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAXParser {

    private ContentHandler contentHandler;

    public void setContentHandler(ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    /** The platform's default reader; subclasses hand out another. */
    protected XMLReader create() {
        try {
            return XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    public void parse(InputSource source) throws ParserException {
        try {
            XMLReader reader = create();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }
}
