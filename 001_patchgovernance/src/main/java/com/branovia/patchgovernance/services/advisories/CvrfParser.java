/*
 * Pulls a CVRF XML stream through a StAX loop into a Cvrfdoc. Two locals mark the open
 * Vulnerability and Remediation. Each is created on its start tag, filled from the CVE or
 * Description text met inside it, and attached to its parent on its end tag. Every other event is
 * skipped.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.services.advisories.dtos.cvrf.Cvrfdoc;
import com.branovia.patchgovernance.services.advisories.dtos.cvrf.vulnerability.Remediation;
import com.branovia.patchgovernance.services.advisories.dtos.cvrf.vulnerability.Vulnerability;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.stereotype.Component;

/**
 * Streams a CVRF XML document (as the MSRC CVRF API serves it) into a Cvrfdoc, keeping of each
 * vuln:Vulnerability its vuln:CVE and the vuln:Description of each vuln:Remediation. Elements are
 * matched by local name, so any namespace prefix works.
 */
@Component
public class CvrfParser {

    /**
     * Built once and shared by every parse call; each call creates its own reader from it.
     */
    private final XMLInputFactory factory = createFactory();

    private static XMLInputFactory createFactory() {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // With DTDs and external entities off, the reader does not resolve declarations or outside
        // files named in the input.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return f;
    }

    public Cvrfdoc parseCvrfFile(InputStream in) throws XMLStreamException {
        Cvrfdoc doc = new Cvrfdoc();
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        try {
            Vulnerability vulnerability = null;
            Remediation remediation = null;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if ("Vulnerability".equals(name)) {
                        vulnerability = new Vulnerability();
                    } else if (vulnerability != null && remediation == null && "CVE".equals(name)) {
                        vulnerability.setCVE(reader.getElementText().trim());
                    } else if (vulnerability != null && "Remediation".equals(name)) {
                        remediation = new Remediation();
                    } else if (remediation != null && "Description".equals(name)) {
                        remediation.setDescription(reader.getElementText().trim());
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String name = reader.getLocalName();
                    if ("Remediation".equals(name) && remediation != null) {
                        // The vulnerability is set here, since a remediation is only opened while
                        // one is.
                        vulnerability.getRemediations().getRemediations().add(remediation);
                        remediation = null;
                    } else if ("Vulnerability".equals(name) && vulnerability != null) {
                        doc.getVulnerabilities().add(vulnerability);
                        vulnerability = null;
                    }
                }
            }
        } finally {
            // Closing the reader leaves the InputStream open; the caller still owns it.
            reader.close();
        }
        return doc;
    }
}
