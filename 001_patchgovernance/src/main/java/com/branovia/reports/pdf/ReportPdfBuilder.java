/*
 * Compiles a JasperReports layout from a stream on each call, then fills it from a collection of
 * beans with the given parameters. The filled report is written as PDF to the caller's stream.
 */
package com.branovia.reports.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.stereotype.Component;

/** Fills a JasperReports layout (.jrxml) with beans and parameters and exports it as PDF. */
@Component
public class ReportPdfBuilder {

    public void buildToOutputStream(Collection<?> beans, Map<String, Object> parameters, InputStream layout, OutputStream out)
            throws JRException, IOException {
        // A null layout, such as a resource lookup that found nothing, is reported as IOException
        // before any Jasper work starts.
        if (layout == null) {
            throw new IOException("Report layout not found");
        }
        JasperPrint print;
        // The layout stream is closed after compiling and filling, even on failure; the output
        // stream is not closed here.
        try (InputStream in = layout) {
            JasperReport report = JasperCompileManager.compileReport(in);
            // The parameters are copied into a new HashMap, so the fill never receives the
            // caller's own map.
            print = JasperFillManager.fillReport(report, new HashMap<>(parameters), new JRBeanCollectionDataSource(beans));
        }
        JasperExportManager.exportReportToPdfStream(print, out);
    }
}
