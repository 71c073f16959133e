/*
 * Parses a UPnP service description XML string into a built Service attached to the device of the
 * given undescribed service. The basic fields are copied from that service into a MutableService,
 * a root SAX handler on a DescriptorSaxParser fills the rest during parsing, and build produces
 * the result. Validation errors pass through unchanged, and any other failure is wrapped in a
 * DescriptorBindingException carrying the cause's text.
 */
package com.bratetia.cilixingqiu.dlna.xml;

import java.io.StringReader;

import org.fourthline.cling.binding.staging.MutableService;
import org.fourthline.cling.binding.xml.DescriptorBindingException;
import org.fourthline.cling.binding.xml.UDA10ServiceDescriptorBinderSAXImpl;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Service;
import org.seamless.xml.SAXParser;
import org.xml.sax.InputSource;

public class ServiceDescriptorBinder extends UDA10ServiceDescriptorBinderSAXImpl {

    @Override
    public <S extends Service> S describe(S undescribedService, String descriptorXml)
            throws DescriptorBindingException, ValidationException {

        // Only null and zero-length strings are caught here; a string of only whitespace passes
        // and reaches the parser as empty input after trimming.
        if ((descriptorXml == null) || (descriptorXml.length() == 0)) {
            throw new DescriptorBindingException("Null or empty descriptor");
        }

        try {
            SAXParser parser = new DescriptorSaxParser();

            MutableService descriptor = new MutableService();
            hydrateBasic(descriptor, undescribedService);

            // Constructing the handler attaches it to the parser, so it has to exist before parse
            // runs.
            new RootHandler(descriptor, parser);
            // Trimming removes leading whitespace, which an XML parser does not accept before the
            // XML declaration.
            parser.parse(new InputSource(new StringReader(descriptorXml.trim())));

            // Unchecked cast returning the built service as the caller's type S.
            return (S)descriptor.build(undescribedService.getDevice());

        } catch (ValidationException e) {
            throw e;
        } catch (Exception ex) {
            throw new DescriptorBindingException("Could not parse service descriptor: " + ex.toString(), ex);
        }
    }

}
