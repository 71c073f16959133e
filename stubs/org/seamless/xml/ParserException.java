// Stand-in for seamless' org.seamless.xml.ParserException: an XML document that could not be parsed.
package org.seamless.xml;

public class ParserException extends Exception {

    public ParserException(Throwable cause) {
        super(cause);
    }
}
