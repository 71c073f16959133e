// Stand-in for Cling's org.fourthline.cling.binding.xml.UDA10ServiceDescriptorBinderSAXImpl: reads a UDA 1.0 service description.
package org.fourthline.cling.binding.xml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.fourthline.cling.binding.staging.MutableService;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Service;
import org.seamless.xml.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract here, with describe left to a subclass, whereas Cling's class is concrete and its
 * describe parses the XML itself.
 */
public abstract class UDA10ServiceDescriptorBinderSAXImpl {

    /** The described service: the given one with the actions of the descriptor XML. */
    public abstract <S extends Service> S describe(S undescribedService, String descriptorXml)
            throws DescriptorBindingException, ValidationException;

    protected void hydrateBasic(MutableService descriptor, Service undescribedService) {
        descriptor.serviceType = undescribedService.getServiceType();
        descriptor.serviceId = undescribedService.getServiceId();
        descriptor.descriptorURL = undescribedService.getDescriptorURL();
        descriptor.controlURL = undescribedService.getControlURL();
    }

    /** Reads an &lt;scpd&gt; document's actions into the descriptor; attaches itself to the parser. */
    protected static class RootHandler extends DefaultHandler {

        private final MutableService descriptor;
        private final Deque<String> path = new ArrayDeque<>();
        private final StringBuilder text = new StringBuilder();
        private String actionName, argumentName, direction;
        private List<String[]> arguments;

        public RootHandler(MutableService descriptor, SAXParser parser) {
            this.descriptor = descriptor;
            parser.setContentHandler(this);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String name = localName.isEmpty() ? qName : localName;
            if (path.isEmpty() && !name.equals("scpd")) {
                throw new SAXException("Not a service description: <" + name + ">");
            }
            // Only action names and each argument's name and direction are read;
            // relatedStateVariable, retval and the serviceStateTable are skipped, unlike Cling's
            // handler, which reads them too.
            if (name.equals("action")) {
                actionName = null;
                arguments = new ArrayList<>();
            } else if (name.equals("argument")) {
                argumentName = null;
                direction = null;
            }
            path.push(name);
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = path.pop();
            String parent = path.peek();
            String value = text.toString().trim();
            text.setLength(0);
            if (name.equals("name") && "action".equals(parent)) {
                actionName = value;
            } else if (name.equals("name") && "argument".equals(parent)) {
                argumentName = value;
            } else if (name.equals("direction") && "argument".equals(parent)) {
                direction = value;
            } else if (name.equals("argument") && arguments != null) {
                arguments.add(new String[]{argumentName, direction});
            } else if (name.equals("action")) {
                descriptor.actions.put(actionName, arguments);
                arguments = null;
            }
        }
    }
}
