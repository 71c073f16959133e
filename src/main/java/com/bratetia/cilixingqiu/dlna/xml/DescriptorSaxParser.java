/*
 * Supplies the XMLReader that the seamless SAXParser base class parses with, built from the
 * platform's default factory.
 */
package com.bratetia.cilixingqiu.dlna.xml;

import javax.xml.parsers.SAXParserFactory;

import org.seamless.xml.SAXParser;
import org.xml.sax.XMLReader;

/**
 * 描述文件解析器：命名空间感知的 SAXParserFactory 读取器，不设置平台解析器不支持的特性
 */
public class DescriptorSaxParser extends SAXParser {

    @Override
    protected XMLReader create() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newSAXParser().getXMLReader();
        } catch (Exception e) {
            // Configuration and parser errors come out as an unchecked IllegalStateException, with
            // the cause kept.
            throw new IllegalStateException(e);
        }
    }
}
