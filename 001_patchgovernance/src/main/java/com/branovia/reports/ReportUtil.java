/*
 * Builds each report as an in-memory table of string arrays, with the header as the first entry.
 * It then writes that table to a CSV file in its own temporary folder. Values pass through text
 * and percent, so nulls become empty cells, dates share one format and collections are joined with
 * commas. Generic bean reports take their columns from a class's fields by reflection; the fixed
 * reports list their columns by hand and, where columns depend on the data, collect the keys from
 * every row first so all lines have one width. sendReportZip zips such a file into an HTTP
 * response, then deletes it and its folder.
 */
package com.branovia.reports;

import com.branovia.reports.dto.ComputerComplianceReportByOsDto;
import com.branovia.reports.dto.ComputerComplianceReportDto;
import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;
import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;
import com.branovia.reports.dto.PatchesCatalogReportDto;
import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;
import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;
import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;
import com.branovia.reports.dto.RPActionMatrixReportDto;
import com.branovia.reports.dto.RemediationPlanReportDto;
import com.opencsv.CSVWriter;
import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvIgnore;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

/**
 * Writes the CSV reports (one file per report, in a temporary folder, named after the report and
 * the time it was made) and sends a report zipped in an HTTP response.
 */
@Component
public class ReportUtil {

    /**
     * FastDateFormat is thread-safe, so one shared instance formats every date cell of every
     * report, in the JVM's default time zone, as year-month-day and 24-hour time to the second.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Separates the items of a collection cell and the scan entries of the patches catalog report.
     */
    private static final String LIST_SEPARATOR = ", ";

    // ---- generic bean reports

    public <T> File createCSV(List<T> rows, String reportName, Class<T> type) throws IOException, CsvException {
        // Keeps every column, even those empty in all rows.
        return createCSV(rows, reportName, type, false);
    }

    /**
     * One column per field of {@code type} (declaration order, superclass fields first; headed by the
     * opencsv column name when bound, else by the field name in words; @CsvIgnore fields left out),
     * one row per bean. With {@code skipEmptyColumns}, columns empty in every row are left out.
     */
    public <T> File createCSV(List<T> rows, String reportName, Class<T> type, boolean skipEmptyColumns)
            throws IOException, CsvException {
        // Header and values both come from this one list, so index i always names the same field
        // in every line.
        List<Field> fields = csvFields(type);
        List<String[]> lines = new ArrayList<>();
        lines.add(fields.stream().map(ReportUtil::header).toArray(String[]::new));
        for (T row : nonNull(rows)) {
            String[] line = new String[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                // Each value goes through text, so a null field leaves an empty cell and a List
                // field is joined into one cell.
                line[i] = text(read(fields.get(i), row));
            }
            lines.add(line);
        }
        // The guard needs at least one data row: with only the header, no column would have a
        // value and every column, header included, would be dropped.
        if (skipEmptyColumns && lines.size() > 1) {
            lines = dropEmptyColumns(lines);
        }
        return write(reportName, lines);
    }

    /**
     * Walks from type up to, but not including, Object, inserting each class at the front so the
     * list runs superclass first; for B extends A, A's fields precede B's, and within a class the
     * order is that of getDeclaredFields.
     */
    private static List<Field> csvFields(Class<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                // Static and synthetic fields hold no per-row data, and @CsvIgnore is honoured so
                // the same opencsv annotation also hides a field from this writer.
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.isAnnotationPresent(CsvIgnore.class)) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** "managedBy" gives "Managed By". */
    private static String header(Field field) {
        // An explicit non-empty column name from @CsvBindByName wins; an annotation without a
        // column falls through to the field name.
        CsvBindByName bound = field.getAnnotation(CsvBindByName.class);
        if (bound != null && !bound.column().isEmpty()) {
            return bound.column();
        }
        // Inserts a space where a lowercase letter or digit meets a capital, then raises the first
        // letter: "lastRebootTime" gives "Last Reboot Time", while a run of capitals splits only
        // before its first one, so "epURL" gives "Ep URL".
        String words = field.getName().replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static Object read(Field field, Object bean) throws CsvException {
        try {
            // setAccessible lets the private fields of the DTOs be read directly, without calling
            // their getters.
            field.setAccessible(true);
            return field.get(bean);
        } catch (IllegalAccessException | RuntimeException e) {
            // Access failures and runtime failures from setAccessible or get are both rethrown as
            // CsvException naming the field and the bean's class.
            throw new CsvException("Cannot read " + field.getName() + " of " + bean.getClass().getSimpleName() + ": " + e);
        }
    }

    /**
     * Keeps a column when at least one data row has a non-null, non-empty cell there (the header
     * at index 0 is skipped), then filters the header with the same indexes: with columns A, B, C
     * and B blank in every row, every line becomes A, C.
     */
    private static List<String[]> dropEmptyColumns(List<String[]> lines) {
        int width = lines.get(0).length;
        List<Integer> kept = new ArrayList<>();
        for (int col = 0; col < width; col++) {
            final int c = col;
            // The length check lets rows shorter than the header count as empty in their missing
            // columns.
            if (lines.stream().skip(1).anyMatch(l -> c < l.length && l[c] != null && !l[c].isEmpty())) {
                kept.add(col);
            }
        }
        return lines.stream()
                .map(l -> kept.stream().map(c -> c < l.length ? l[c] : "").toArray(String[]::new))
                .collect(Collectors.toList());
    }

    // ---- endpoint compliance reports

    public File createComputerComplianceReport(List<ComputerComplianceReportDto> dtos) throws IOException {
        // A null list gives a report with only the header line.
        List<ComputerComplianceReportDto> rows = nonNull(dtos);
        // Scan names from all rows, deduplicated and sorted alphabetically in a TreeSet, so every
        // line gets the same scan columns in the same order; null names are dropped.
        TreeSet<String> scans = rows.stream()
                .filter(r -> r.getVulnerabilityScans() != null)
                .flatMap(r -> r.getVulnerabilityScans().keySet().stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(TreeSet::new));
        List<String> header = new ArrayList<>(List.of("Name", "IP", "Hostname", "Full Domain Name", "OS",
                "Remediation Plan", "Groups", "Installed", "Missing", "Failed", "Compliance", "Last Reboot Time",
                "Nexpose Critical", "Nexpose Severe", "Nexpose Exploits", "Nexpose Malware Kits", "Nexpose Total",
                "Nexpose Risk Score"));
        // Each scan adds a Total and a Needed column: scans "A" and "B" give "A Total", "A
        // Needed", "B Total", "B Needed" between the fixed columns and the task columns.
        for (String scan : scans) {
            header.add(scan + " Total");
            header.add(scan + " Needed");
        }
        header.addAll(List.of("Pending Tasks", "Running Tasks", "Completed Tasks", "Exemptions"));
        List<String[]> lines = new ArrayList<>();
        lines.add(header.toArray(new String[0]));
        for (ComputerComplianceReportDto r : rows) {
            // Values follow the header order exactly; lastRebootTime is epoch milliseconds, so it
            // is wrapped in a Date to get the shared date format, and epCompliance prints as a
            // percentage.
            List<String> line = new ArrayList<>(List.of(text(r.getName()), text(r.getIp()), text(r.getHostname()),
                    text(r.getFullDomainName()), text(r.getComputerOs()), text(r.getRemediationPlan()), text(r.getGroup()),
                    text(r.getPatchingStatusInstalled()), text(r.getPatchingStatusMissing()),
                    text(r.getPatchingStatusFailed()), percent(r.getEpCompliance()), text(r.getLastRebootTime() == null ? null : new Date(r.getLastRebootTime())),
                    text(r.getNexposeCritical()), text(r.getNexposeSevere()), text(r.getNexposeExploits()),
                    text(r.getNexposeMalwareKits()), text(r.getNexposeTotal()), text(r.getNexposeRiskScore())));
            // A row that lacks a scan, or has no scan map at all, gets two empty cells so its
            // later cells stay under the right headers.
            for (String scan : scans) {
                ComputerComplianceReportDto.VulnerabilityScanReportDto s =
                        r.getVulnerabilityScans() == null ? null : r.getVulnerabilityScans().get(scan);
                line.add(s == null ? "" : text(s.getTotal()));
                line.add(s == null ? "" : text(s.getNeeded()));
            }
            line.addAll(List.of(text(r.getNumPendingTasks()), text(r.getNumRunningTasks()),
                    text(r.getNumCompletedTasks()), text(r.getExemptions())));
            lines.add(line.toArray(new String[0]));
        }
        return write("Endpoints_Compliance_Report", lines);
    }

    /** A row without an OS is written empty, as a separator. A negative compliance means none applies. */
    public File createComputerComplianceReportByOs(List<ComputerComplianceReportByOsDto> dtos) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"OS", "Compliance"});
        for (ComputerComplianceReportByOsDto r : nonNull(dtos)) {
            Float c = r.getCompliance();
            // A null compliance gives an empty cell through percent, any negative value gives N/A,
            // and 0.5 gives 50.00%.
            lines.add(new String[] {text(r.getOs()), c != null && c < 0 ? "N/A" : percent(c)});
        }
        return write("Endpoints_Compliance_By_OS_Report", lines);
    }

    public File createRPActionMatrixReport(List<RPActionMatrixReportDto> dtos, Long remediationPlanId) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Remediation Plan", "Endpoint", "Windows", "Patch UID", "Patch Title", "Action", "Status",
                "Install Date", "Failure Date"});
        for (RPActionMatrixReportDto r : nonNull(dtos)) {
            // The plan id is repeated in every row, and windows is three-valued: null gives an
            // empty cell rather than No.
            lines.add(new String[] {text(remediationPlanId), text(r.getEpName()),
                    r.getWindows() == null ? "" : (r.getWindows() ? "Yes" : "No"), text(r.getUid()), text(r.getPatchTitle()),
                    text(r.getPatchAction()), text(r.getStatus()), text(r.getInstallDate()), text(r.getFailureDate())});
        }
        // The plan id is part of the file name, so reports for different plans get different
        // names.
        return write("Remediation_Plan_" + remediationPlanId + "_Actions_Report", lines);
    }

    /** One row per endpoint and missing update. */
    public File createComputerMissingUpdatesReport(List<ComputerMissingUpdatesReportDto> dtos, boolean security)
            throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Endpoint", "IP", "Full Domain Name", "Groups", "Update UID", "Title", "Category",
                "Severity", "OS", "Creation Time"});
        for (ComputerMissingUpdatesReportDto r : nonNull(dtos)) {
            // Endpoint fields are repeated on each of its update rows, and an endpoint whose
            // updates list is null or empty adds no row at all.
            for (ComputerMissingUpdatesReportDto.MissingUpdateReportDto u : nonNull(r.getUpdates())) {
                lines.add(new String[] {text(r.getEpName()), text(r.getIps()), text(r.getFullDomainName()),
                        text(r.getGroupName()), text(u.getUpdateUid()), text(u.getTitle()), text(u.getCategory()),
                        text(u.getSeverity()), text(u.getOs()), text(u.getCreationTime())});
            }
        }
        // The flag changes only the file name; the rows are built the same way.
        return write(security ? "Missing_Security_Updates_Report" : "Missing_Updates_Report", lines);
    }

    // ---- patches reports

    public File createPatchesCatalogReport(List<PatchesCatalogReportDto> dtos) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Name", "Advisory", "OS", "Product", "Category", "Severity", "CVE", "Release Date",
                "Remediation Plans", "Managed", "Vulnerability Scans", "Approval Status", "Missing On Endpoints"});
        for (PatchesCatalogReportDto r : nonNull(dtos)) {
            // The scan map is copied into a TreeMap so scans are listed by name; each becomes
            // "name (date)", or just the name when its date is null, all in one cell.
            String scans = r.getVulnerabilityScans() == null ? "" : new TreeMap<>(r.getVulnerabilityScans()).entrySet().stream()
                    .map(e -> e.getValue() == null ? e.getKey() : e.getKey() + " (" + text(e.getValue()) + ")")
                    .collect(Collectors.joining(LIST_SEPARATOR));
            // managed is primitive, so its cell is always Yes or No; eps, the endpoints missing
            // the patch, is joined into one cell.
            lines.add(new String[] {text(r.getName()), text(r.getAdvisory()), text(r.getOs()), text(r.getProduct()),
                    text(r.getCategory()), text(r.getSeverity()), text(r.getCve()), text(r.getReleaseDate()),
                    text(r.getRemediationPlans()), r.isManaged() ? "Yes" : "No", scans, text(r.getApprovalStatus()),
                    text(r.getEps())});
        }
        return write("Patches_Catalog_Report", lines);
    }

    public File createPatchesCatalogComplianceReport(List<PatchesCatalogComplianceReportDto> dtos) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Name", "Advisory", "OS", "Product", "Category", "Severity", "CVE", "Release Date",
                "Remediation Plans", "Endpoint", "Patch Status", "Failure", "Install Date", "Failure Date"});
        for (PatchesCatalogComplianceReportDto r : nonNull(dtos)) {
            // One row per patch and endpoint pair, so the patch columns repeat for each endpoint;
            // list fields are joined and dates formatted by text.
            lines.add(new String[] {text(r.getName()), text(r.getAdvisory()), text(r.getOs()), text(r.getProduct()),
                    text(r.getCategory()), text(r.getSeverity()), text(r.getCve()), text(r.getReleaseDate()),
                    text(r.getRemediationPlans()), text(r.getEpName()), text(r.getPatchStatus()), text(r.getFailure()),
                    text(r.getInstallDate()), text(r.getFailureDate())});
        }
        return write("Patches_Compliance_Report", lines);
    }

    // ---- predictive patching reports

    public File createPredictivePatchingGeneralReport(List<PredictivePatchingGeneralReportDto> dtos) throws IOException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Success Rate", "Applicable Endpoints", "Applicable Patches",
                "Endpoints Requiring Attention", "OS", "Groups"});
        for (PredictivePatchingGeneralReportDto r : nonNull(dtos)) {
            // successRate is a fraction shown as a percentage; the os and groups lists are each
            // joined into a single cell.
            lines.add(new String[] {percent(r.getSuccessRate()), text(r.getApplicableEps()), text(r.getApplicablePatches()),
                    text(r.getRequreAttentionEps()), text(r.getOs()), text(r.getGroups())});
        }
        return write("Predictive_Patching_Report", lines);
    }

    public File createPredictivePatchingByGroupReport(List<PredictivePatchingAggregatedReportDto> dtos, String sort)
            throws IOException {
        // Shares one builder with the OS variant; only the first header and the file name differ.
        return createPredictivePatchingAggregatedReport(dtos, sort, "Group", "Predictive_Patching_By_Group_Report");
    }

    public File createPredictivePatchingByOSReport(List<PredictivePatchingAggregatedReportDto> dtos, String sort)
            throws IOException {
        return createPredictivePatchingAggregatedReport(dtos, sort, "OS", "Predictive_Patching_By_OS_Report");
    }

    private File createPredictivePatchingAggregatedReport(List<PredictivePatchingAggregatedReportDto> dtos, String sort,
                                                          String nameHeader, String reportName) throws IOException {
        // Only these four sort names are recognised and any other leaves the input order;
        // "successRate:desc" puts the highest rate first, with null rates last.
        List<PredictivePatchingAggregatedReportDto> rows = sorted(dtos, sort, Map.of(
                "name", PredictivePatchingAggregatedReportDto::getName,
                "successRate", PredictivePatchingAggregatedReportDto::getSuccessRate,
                "applicableEps", PredictivePatchingAggregatedReportDto::getApplicableEps,
                "requireAttentionEps", PredictivePatchingAggregatedReportDto::getRequireAttentionEps));
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {nameHeader, "Success Rate", "Applicable Endpoints", "Endpoints Requiring Attention"});
        for (PredictivePatchingAggregatedReportDto r : rows) {
            lines.add(new String[] {text(r.getName()), percent(r.getSuccessRate()), text(r.getApplicableEps()),
                    text(r.getRequireAttentionEps())});
        }
        return write(reportName, lines);
    }

    public File createPredictivePatchingExemptionsReport(List<PredictivePatchingExemptionsReportDto> dtos, String sort)
            throws IOException {
        // "name" and "epName" are both accepted and both sort by endpoint name.
        List<PredictivePatchingExemptionsReportDto> rows = sorted(dtos, sort, Map.of(
                "name", PredictivePatchingExemptionsReportDto::getEpName,
                "epName", PredictivePatchingExemptionsReportDto::getEpName,
                "os", PredictivePatchingExemptionsReportDto::getOs));
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[] {"Endpoint", "OS", "Groups", "Exemptions"});
        for (PredictivePatchingExemptionsReportDto r : rows) {
            lines.add(new String[] {text(r.getEpName()), text(r.getOs()), text(r.getGroups()), text(r.getExemptions())});
        }
        return write("Predictive_Patching_Exemptions_Report", lines);
    }

    // ---- remediation plans report

    /** The require-attention columns are those present in any row, in their category order. */
    public File createRemediationPlansReport(List<RemediationPlanReportDto> dtos) throws IOException {
        List<RemediationPlanReportDto> rows = nonNull(dtos);
        // Maps category index to column title; the TreeMap keeps the columns in ascending index
        // order, whatever order the rows list them in.
        TreeMap<Integer, String> exemptionColumns = new TreeMap<>();
        rows.stream().filter(r -> r.getExemptions() != null)
                .flatMap(r -> r.getExemptions().entrySet().stream())
                .filter(e -> e.getKey() != null && e.getValue() != null)
                .forEach(e -> exemptionColumns.putIfAbsent(e.getKey(), e.getValue().getName()));
        List<String> header = new ArrayList<>(List.of("ID", "Name", "Description", "Status", "Column", "Archived",
                "Auto Generated", "Rule", "Critical", "Emergency", "Emergency Maintenance Windows", "Created By",
                "Creation Time", "Activation Time", "SLA Start Date", "SLA End Date", "In Sequence", "Sequence",
                "Sequence Order", "Actions Succeeded", "Actions Needed", "Actions Failed", "Plan Installed",
                "Compliant Endpoints", "Non Compliant Endpoints", "In Progress Endpoints"));
        // The exemption columns follow the fixed ones, in index order.
        header.addAll(exemptionColumns.values());
        List<String[]> lines = new ArrayList<>();
        lines.add(header.toArray(new String[0]));
        for (RemediationPlanReportDto r : rows) {
            // Boolean flags print as Yes or No, and planInstalled is a fraction shown as a
            // percentage.
            List<String> line = new ArrayList<>(List.of(text(r.getId()), text(r.getName()), text(r.getDescription()),
                    text(r.getStatus()), text(r.getColumn()), yesNo(r.isArchived()), yesNo(r.isAutoGenerated()),
                    text(r.getAutoRPRuleName()), yesNo(r.isCritical()), yesNo(r.isEmergency()), text(r.getEmergencyMW()),
                    text(r.getCreatedBy()), text(r.getCreationTime()), text(r.getActivationTime()),
                    text(r.getSlaStartDate()), text(r.getSlaEndDate()), yesNo(r.isInSequence()), text(r.getSequenceName()),
                    text(r.getSequenceOrder()), text(r.getActionsSucceeded()), text(r.getActionsNeeded()),
                    text(r.getActionsFailed()), percent(r.getPlanInstalled()), text(r.getCompliantEPs()),
                    text(r.getNonCompliantEPs()), text(r.getInProgressEPs())));
            // Iterates the same key set as the header, so each count lands under its column; a row
            // without that index gets an empty cell, not zero.
            for (Integer index : exemptionColumns.keySet()) {
                RemediationPlanReportDto.RequireAttentionRPReportDto e =
                        r.getExemptions() == null ? null : r.getExemptions().get(index);
                line.add(e == null ? "" : String.valueOf(e.getCount()));
            }
            lines.add(line.toArray(new String[0]));
        }
        return write("Remediation_Plans_Report", lines);
    }

    // ---- sending

    /** Sends the file zipped as an attachment, then deletes it. */
    public void sendReportZip(File report, HttpServletResponse resp) throws IOException {
        // Strips only a trailing .csv, so a file X.csv is sent as X.zip while the entry inside
        // keeps the name X.csv.
        String baseName = report.getName().replaceFirst("\\.csv$", "");
        // Headers are set before the output stream is opened, since they must go out ahead of the
        // body.
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachment; filename=" + baseName + ".zip");
        // Resources close in reverse order: the file input first, then the ZipOutputStream, whose
        // close writes the zip's central directory and closes the response stream.
        try (ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
             InputStream in = Files.newInputStream(report.toPath())) {
            zip.putNextEntry(new ZipEntry(report.getName()));
            in.transferTo(zip);
            zip.closeEntry();
        } finally {
            // Runs in finally, so the temporary file is removed even when sending fails.
            Files.deleteIfExists(report.toPath());
            File dir = report.getParentFile();
            // The parent is removed only when its name starts with report, the prefix write gives
            // its temporary folders.
            if (dir != null && dir.getName().startsWith("report")) {
                Files.deleteIfExists(dir.toPath());
            }
        }
    }

    // ---- helpers

    private File write(String reportName, List<String[]> lines) throws IOException {
        // SimpleDateFormat is not thread-safe, so a new one is made per call; the stamp is to the
        // minute, and each call gets its own temporary folder, so two same-named reports in one
        // minute do not collide.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
        Path dir = Files.createTempDirectory("report");
        File file = dir.resolve(reportName + "_" + stamp + ".csv").toFile();
        // Written as UTF-8; the try closes the CSVWriter and the writer, flushing all lines,
        // before the file is returned.
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
             CSVWriter csv = new CSVWriter(out)) {
            csv.writeAll(lines);
        }
        return file;
    }

    /** Sorts by "field" or "field:asc|desc" (nulls last); an unknown field keeps the input order. */
    private static <T> List<T> sorted(List<T> rows, String sort, Map<String, Function<T, ? extends Comparable<?>>> keys) {
        // Works on a copy so the caller's list is never reordered; a null list becomes empty.
        List<T> result = new ArrayList<>(nonNull(rows));
        if (sort == null || sort.isBlank()) {
            return result;
        }
        // Only the first two colon-separated parts count: the field name and the direction.
        String[] parts = sort.split(":");
        Function<T, ? extends Comparable<?>> key = keys.get(parts[0].trim());
        if (key == null) {
            return result;
        }
        // Any direction other than desc, ignoring case, sorts ascending.
        @SuppressWarnings({"unchecked", "rawtypes"})
        Comparator<Comparable> order = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim())
                ? Comparator.reverseOrder() : Comparator.naturalOrder();
        // nullsLast wraps the chosen order, so null keys stay at the end in both directions;
        // List.sort is stable, so rows with equal keys keep their input order.
        result.sort(Comparator.comparing(t -> (Comparable) key.apply(t), Comparator.nullsLast(order)));
        return result;
    }

    /**
     * Lets every loop treat a null list as empty instead of checking for null.
     */
    private static <T> List<T> nonNull(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /** A fraction as a percentage with two decimals. */
    private static String percent(Float fraction) {
        // Multiplies by 100 and keeps two decimals with Locale.ROOT, so the separator is always a
        // dot: 0.8567 gives 85.67%, and null gives an empty cell.
        return fraction == null ? "" : String.format(Locale.ROOT, "%.2f%%", fraction * 100f);
    }

    /**
     * The one value-to-cell conversion: null gives "", a Date the shared format, and a collection
     * its items converted the same way and joined, so List.of("a", "b") gives "a, b"; anything
     * else uses toString.
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DATE_FORMAT.format((Date) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ReportUtil::text).collect(Collectors.joining(LIST_SEPARATOR));
        }
        return value.toString();
    }
}
