/*
 * Searches software updates (patches) with native SQL built from a JSON filter, and returns either
 * matching ids or one page of update DTOs with a count per managed flag. getJsonNode reads the
 * filter's "$and" array. parsePredicates turns it into three predicate lists plus any extra joins,
 * finishBuildingSql assembles the WHERE clause, and getSort supplies the ordering for a "distinct
 * on" select. search then fills each page through applyAdditionalData, which runs one follow-up
 * query per group of related tables and folds the rows per update id through processUpdateData, a
 * DataProcessor and a reused DataAccumulator. Small parse helpers turn operator objects such as
 * {"$in":[...]} into SQL fragments and escaped literals.
 */
package com.branovia.patchgovernance.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.utils.MaxDbQueryHandler;
import com.branovia.utils.Pair;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Spring repository holding the custom query methods of UpdatePatchCustomRepository; the
 * EntityManager is injected into a field, the MaxDbQueryHandler through the constructor.
 */
@Repository
public class UpdatePatchRepositoryImpl implements UpdatePatchCustomRepository {

    /**
     * Matches a whole filter that is exactly {"id":{"$in":[...]}} with only digits and commas in
     * the list and no whitespace, e.g. {"id":{"$in":[4,7]}}; text with a space after a colon does
     * not match and is parsed unchanged.
     */
    private static final Pattern ID_ARR_PATTERN = Pattern.compile("\\{\"id\":\\{\"\\$in\":\\[[0-9,]+]}}");

    /**
     * An optional minus sign followed by digits only; toSqlValue uses it to decide when a value
     * may go unquoted, and parseReleaseDates uses it to reject non-numeric dates.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("-?[0-9]+");

    /**
     * Shared by readOperand, which re-parses each operator object; getJsonNode builds its own
     * mapper instead.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Receives the result page and a callback that takes a list of DTOs; search hands it
     * applyAdditionalData so the follow-up queries run through it.
     */
    private final MaxDbQueryHandler maxDbQueryHandler;

    @Override
    public List<UpdatePatch> findByMultipleInstallIds(Collection<String> installIds) {
        if (installIds == null || installIds.isEmpty())
            return Collections.emptyList();

        String installIdsStr = installIds.stream().map(c -> "('" + c.replace("'", "''") + "')").collect(Collectors.joining(","));
        Query query = entityManager.createNativeQuery("select distinct up.* from pg_update up join pg_update_install_id iid on iid.update_id=up.id " +
            "where iid.install_id in (values " + installIdsStr + ")", UpdatePatch.class);

        return query.getResultList();
    }

    @Override
    public List<UpdatePatch> getUnmanagedDisconnectedPatchesByOriginAndFK(UpdateOrigin origin, String[] fk) {
        String url = "select * from pg_update pu where pu.managed = false and pu.id " +
            "in (select puto.update_id from pg_update_to_origin puto where puto.origin_id = " + origin.getId() + ") and pu.id " +
            "not in (select " + fk[1] + " from " + fk[0] + ")";
        return this.entityManager.createNativeQuery(url, UpdatePatch.class).getResultList();
    }

    @Override
    public List<Long> searchForIds(JsonQuery query, Set<Long> endpointIds) throws BranoviaException, JsonProcessingException {
        if (endpointIds == null)
            return null;

        JsonNode node = getJsonNode(query);

        // Every left join multiplies an update's row by its OS, product, KB, origin, CVE, status
        // and plan rows, so the same update appears many times; the "distinct on" select below
        // collapses them to one row per update.
        String from = " from pg_update pu left join pg_os os on os.update_id=pu.id left join pg_product pp on pp.update_id=pu.id left join pg_kb_article kb on kb.update_id=pu.id left join pg_update_to_origin puto on puto.update_id=pu.id left join pg_update_origin puo on puo.id=puto.origin_id " +
                "left join pg_cve cve on cve.update_id=pu.id left join pg_computer_update_status pcus on pcus.update_id = pu.id left join pg_computer pc on pc.id = pcus.computer_id " +
                "left join pg_update_rp_status purs on purs.update_id=pu.id left join pg_remediation_plan prp on prp.id=purs.remediation_plan_id";

        // patchAnd predicates are joined with AND, patchOr ones form one OR group, and statusOr
        // ones form another OR group that sits next to the endpoint restriction.
        List<String> patchAndPredicates = new LinkedList<>();
        List<String> patchOrPredicates = new LinkedList<>();
        List<String> statusOrPredicates = new LinkedList<>();
        // Reassigned because parsePredicates appends the group and vulnerability-parser joins when
        // the filter uses them.
        from = parsePredicates(node, from, patchAndPredicates, patchOrPredicates, statusOrPredicates);

        StringBuilder sql = new StringBuilder(2048);
        finishBuildingSql(endpointIds, sql, patchAndPredicates, patchOrPredicates, statusOrPredicates);

        List<Pair<String, String>> sortList = getSort(query);
        // Directions carry their own leading space, so a sort by severity descending gives
        // "pu.SEVERITY  desc,pu.id asc".
        String sortStr = sortList.stream().map(p -> p.getFirst() + " " + p.getSec()).collect(Collectors.joining(","));
        int limit = query.getLimit();
        // PostgreSQL requires the "distinct on" expressions to lead the ORDER BY, so both are
        // built from the same sort list; pu.id at its end keeps one row per update. A limit of
        // zero or less adds no LIMIT clause, and the offset is always added.
        String sqlString = "select distinct on (" + sortList.stream().map(Pair::getFirst).collect(Collectors.joining(",")) + ") pu.id" +
            from + sql + " order by " + sortStr + " offset " + query.getOffset() + (limit > 0 ? " limit " + limit : "");

        List<?> resultList = entityManager.createNativeQuery(sqlString).getResultList();

        // Native queries return the bigint id column as BigInteger, which is narrowed to long
        // here.
        return resultList.stream().map(r -> ((BigInteger) r).longValue()).collect(Collectors.toList());
    }

    @Override
    @Measure
    public SearchResult<PgUpdateIntermediateDto> search(JsonQuery query, Set<Long> endpointIds) throws JsonProcessingException, BranoviaException {
        // Passed to applyAdditionalData, where a false value leaves the OS/product, CVE/KB and
        // plan queries unfiltered; the computer-status query ignores this flag and always applies
        // the filters.
        boolean applyFiltersToResult = false;
        // The column order is fixed: parsePatchOnlyResults reads these twelve columns by position
        // 0 to 11, so any column added or moved here must be matched there.
        String columns = "pu.ID as pu_id,pu.UPDATE_UID as pu_uuid,pu.TITLE as pu_title," +
            "pu.VIEW_TITLE as pu_vtitle,pu.CATEGORY as pu_cat,pu.SEVERITY as pu_sev," +
            "pu.CREATION_TIME as pu_ctime,pu.APPROVAL_STATUS as pu_ast," +
            "pu.INSTALL_SUPPORTED as pu_isup," +
            "pu.REMOVE_SUPPORTED as pu_resup," +
            "pu.MANAGED as pu_mg," +
            "pu.VISIBLE as pu_vis";

        // Same contract as searchForIds: null endpoints give a null result, while an empty set
        // means no endpoint restriction.
        if (endpointIds == null)
            return null;

        JsonNode node = getJsonNode(query);

        String from = " from pg_update pu left join pg_os os on os.update_id=pu.id left join pg_product pp on pp.update_id=pu.id left join pg_kb_article kb on kb.update_id=pu.id left join pg_update_to_origin puto on puto.update_id=pu.id left join pg_update_origin puo on puo.id=puto.origin_id " +
                "left join pg_cve cve on cve.update_id=pu.id left join pg_computer_update_status pcus on pcus.update_id = pu.id left join pg_computer pc on pc.id = pcus.computer_id " +
                "left join pg_update_rp_status purs on purs.update_id=pu.id left join pg_remediation_plan prp on prp.id=purs.remediation_plan_id ";

        List<String> patchAndPredicates = new LinkedList<>();
        List<String> patchOrPredicates = new LinkedList<>();
        List<String> statusOrPredicates = new LinkedList<>();
        from = parsePredicates(node, from, patchAndPredicates, patchOrPredicates, statusOrPredicates);

        StringBuilder sql = new StringBuilder(2048);
        finishBuildingSql(endpointIds, sql, patchAndPredicates, patchOrPredicates, statusOrPredicates);

        // The inner select groups by pu.id, so each update is counted once despite the join
        // fan-out, and the outer select counts updates per managed value. For example, 3 managed
        // and 2 unmanaged updates give rows (true,3) and (false,2). The count ignores offset and
        // limit.
        List<?> cntList = entityManager.createNativeQuery("select t.mgd,count(t.mgd) from (select pu.managed as mgd" + from + sql + " group by pu.id) t group by t.mgd").getResultList();
        long total = 0;
        FieldFacet fieldFacet = new FieldFacet();
        fieldFacet.setName("managed");
        for (Object sel : cntList) {
            Object[] arr = (Object[]) sel;
            long cnt = ((BigInteger) arr[1]).longValue();
            total += cnt;
            fieldFacet.addValue(arr[0], cnt);
        }

        // With nothing matching, the page query and all follow-up queries are skipped and the
        // facet is returned with no values.
        if (total==0) {
            return new SearchResult<>(Collections.emptyList(), 0L, Collections.singletonList(fieldFacet));
        }

        List<Pair<String, String>> sortList = getSort(query);
        String sortStr = sortList.stream().map(p -> p.getFirst() + " " + p.getSec()).collect(Collectors.joining(","));
        int limit = query.getLimit();
        // Same "distinct on" and paging shape as in searchForIds, but selecting the aliased patch
        // columns instead of the id alone.
        String sqlString = "select distinct on (" + sortList.stream().map(Pair::getFirst).collect(Collectors.joining(",")) + ")" + columns +
            from + sql + " order by " + sortStr + " offset " + query.getOffset() + (limit > 0 ? " limit " + limit : "");

        List<?> resultList = entityManager.createNativeQuery(sqlString).getResultList();
        List<PgUpdateIntermediateDto> results = parsePatchOnlyResults(resultList);

        // Fills OS, products, CVEs, KBs, plan statuses, computer statuses and origins into the
        // DTOs already in results.
        maxDbQueryHandler.doWork(results, r -> applyAdditionalData(r, patchAndPredicates, statusOrPredicates, applyFiltersToResult, endpointIds));

        // The total is the count of all matching updates, not the size of this page.
        return new SearchResult<>(results, total, Collections.singletonList(fieldFacet));
    }

    /**
     * The map's values are the same DTO objects as in results, so the setters called by each apply
     * method change the returned page directly. Each of the five queries filters on the page's ids
     * and orders by pu.ID, which processUpdateData needs so that it can group consecutive rows per
     * update.
     */
    private void applyAdditionalData(List<PgUpdateIntermediateDto> results, List<String> patchAndPredicates,
                                     List<String> statusOrPredicates, boolean applyFiltersToResult, Set<Long> endpointIds) {
        Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap = toPgUpdateIntermediateDtoMap(results);
        String patchIdsList = pgUpdateIntermediateDtoMap.keySet().stream().map(Object::toString).collect(Collectors.joining(","));

        String query = "Select pu.ID as pu_id, os.NAME as os_name, os.ARCHITECTURE as os_arc, pp.NAME as pp_name from pg_update pu " +
                "left join pg_os os on os.update_id = pu.id left join pg_product pp on pp.update_id = pu.id where pu.id in (" + patchIdsList + ") " +
                "%ADDITIONAL_WHERE_CLAUSE order by pu.ID";
        // Adds " and ..." predicates that mention os. or pp. only when applyFiltersToResult is
        // true; otherwise the placeholder is replaced with an empty string.
        query = query.replace("%ADDITIONAL_WHERE_CLAUSE", getAdditionalWhereClause(patchAndPredicates, statusOrPredicates, List.of("os.", "pp."), applyFiltersToResult));
        applyOsAndProduct(pgUpdateIntermediateDtoMap, query);

        query = "Select pu.ID as pu_id, cve.NAME as cve_name, cve.SCORE as cve_score, kb.kb_article as kb_a from pg_update pu " +
                "left join pg_cve cve on cve.update_id = pu.id left join pg_kb_article kb on kb.update_id = pu.id where pu.id in (" + patchIdsList + ") " +
                "%ADDITIONAL_WHERE_CLAUSE order by pu.ID";
        query = query.replace("%ADDITIONAL_WHERE_CLAUSE", getAdditionalWhereClause(patchAndPredicates, statusOrPredicates, List.of("cve.", "kb."), applyFiltersToResult));
        applyCveAndKb(pgUpdateIntermediateDtoMap, query);

        query = "Select pu.ID as pu_id, purs.APPROVAL_STATUS as purs_ast, purs.INSTALLED_COUNT as purs_ic, purs.NOT_INSTALLED_COUNT as purs_nic, " +
                " purs.FAILED_COUNT as purs_fc, purs.IN_PROGRESS_COUNT as purs_ipc, purs.IGNORED_NOT_INSTALLED_COUNT as purs_inic, prp.ID as prp_id, " +
                "prp.STATUS as prp_st from pg_update pu left join pg_update_rp_status purs on purs.update_id = pu.id " +
                "left join pg_remediation_plan prp on prp.id = purs.remediation_plan_id where pu.id in (" + patchIdsList + ") " +
                "%ADDITIONAL_WHERE_CLAUSE order by pu.ID";
        query = query.replace("%ADDITIONAL_WHERE_CLAUSE", getAdditionalWhereClause(patchAndPredicates, statusOrPredicates, List.of("prp.", "purs."), applyFiltersToResult));
        // Plan query columns by position: id, plan approval status, installed, not installed,
        // failed, in-progress and ignored-not-installed counts, plan id, plan status; applyRpData
        // reads them by these indexes.
        applyRpData(pgUpdateIntermediateDtoMap, query);

        query = "Select pu.ID as pu_id, pcus.STATUS as pcus_st, pcus.FAILURE_REASON as pcus_fr, " +
                "pcus.LAST_TIME_INSTALL_CHANGED as pcus_ti, pcus.LAST_TIME_FAILURE_CHANGED as pcus_tf, " +
                "pc.ID as pc_id, pc.EP_NAME as pc_name from pg_update pu left join " +
                "pg_computer_update_status pcus on pcus.update_id = pu.id left join pg_computer pc on pc.id = pcus.computer_id " +
                "%ADDITIONAL_JOIN where pu.id in (" + patchIdsList + ") " +
                "%ADDITIONAL_WHERE_CLAUSE order by pu.ID";
        // The group join is needed only when some predicate uses the ctg alias, because
        // getAdditionalWhereClause below may copy that predicate into this query.
        query = query.replace("%ADDITIONAL_JOIN", patchAndPredicates.stream().anyMatch(pred -> pred.contains("ctg."))
                ? "left join pg_computer_to_group ctg on ctg.computer_id=pc.id" : "");
        // Forced to true, so the statuses attached to an update are only those that match the
        // status, computer and group filters. For example, an installedCount filter adds
        // pcus.status = 'INSTALLED' here and only installed statuses are attached.
        String additionalWhereClause = getAdditionalWhereClause(patchAndPredicates, statusOrPredicates, List.of("pcus.", "pc.", "ctg."), true);
        // Repeats the endpoint restriction of the main search so that only computers of the
        // requested endpoint servers are listed; an empty set adds nothing.
        if (!endpointIds.isEmpty() )
            additionalWhereClause = additionalWhereClause + " and pc.endpoint_server_id in (values " + endpointIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(",")) + ")";
        query = query.replace("%ADDITIONAL_WHERE_CLAUSE", additionalWhereClause);
        applyComputerAndStatuses(pgUpdateIntermediateDtoMap, query);

        // Origins are always loaded unfiltered, so every origin linked to an update on the page is
        // attached.
        query = "Select pu.ID as pu_id, puo.NAME as puo_name, puo.TYPE as puo_t " +
                "from pg_update pu left join pg_update_to_origin puto on puto.update_id = pu.id " +
                "left join pg_update_origin puo on puo.id = puto.origin_id where pu.id in (" + patchIdsList + ") " +
                "order by pu.ID";
        applyOrigins(pgUpdateIntermediateDtoMap, query);
    }

    /**
     * Keeps only the entries that equal one of the aliases exactly, since List.contains compares
     * whole strings; getAdditionalWhereClause matches by substring instead.
     */
    private List<String> getPredicate(List<String> commonPredicate, List<String> tablesAliases){
        return commonPredicate.stream().filter(tablesAliases::contains).collect(Collectors.toList());
    }

    /**
     * Rows must arrive sorted by update id: consecutive rows with the same id are collected in one
     * reused accumulator, and when the id changes the collected data is written to the previous
     * update's DTO and the accumulator is cleared. For rows (5,a),(5,b),(9,c), update 5 gets {a,b}
     * when 9 appears, and update 9 gets {c} after the loop. An empty result leaves every DTO
     * untouched.
     */
    private void processUpdateData(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query, DataProcessor dataProcessor) {
        List<?> resultList = entityManager.createNativeQuery(query).getResultList();
        if (resultList.isEmpty())
            return;

        Long prevPatchId = null;
        DataAccumulator accumulator = new DataAccumulator();

        for (Object sel : resultList) {
            Object[] arr = (Object[]) sel;
            Long currentPatchId = ((BigInteger) arr[0]).longValue();

            if (prevPatchId != null && !prevPatchId.equals(currentPatchId)) {
                updateIntermediateDto(pgUpdateIntermediateDtoMap, prevPatchId, accumulator, dataProcessor);
                dataProcessor.clearAccumulator(accumulator);
            }

            dataProcessor.processRow(arr, accumulator);
            prevPatchId = currentPatchId;
        }

        if (prevPatchId != null) { // After the loop, we have to call it also
            updateIntermediateDto(pgUpdateIntermediateDtoMap, prevPatchId, accumulator, dataProcessor);
        }
    }

    /**
     * Rows whose id is not a key of the map are ignored rather than raising an error.
     */
    private void updateIntermediateDto(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, Long patchId, DataAccumulator accumulator, DataProcessor dataProcessor) {
        PgUpdateIntermediateDto inter = pgUpdateIntermediateDtoMap.get(patchId);
        if (inter != null) {
            dataProcessor.updateDto(inter, accumulator);
        }
    }

    /**
     * Row layout is id, CVE name, CVE score, KB article. Joining CVEs and KBs together gives their
     * cross product, e.g. 2 CVEs and 3 KBs give 6 rows, and the accumulator's sets reduce these
     * back to 2 and 3 entries.
     */
    private void applyCveAndKb(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query) {
        processUpdateData(pgUpdateIntermediateDtoMap, query, new DataProcessor() {
            @Override
            public void processRow(Object[] arr, DataAccumulator accumulator) {
                String cveName = (String) arr[1];
                if (cveName != null) {
                    accumulator.getCves().add(cveName);
                    // The cast expects the score column to arrive as a Short; only the highest
                    // score among an update's CVEs is kept, and a row without a score leaves the
                    // current maximum as it is.
                    Short score = (Short) arr[2];
                    if (score != null && (accumulator.getMaxScore() == null || score > accumulator.getMaxScore())) {
                        accumulator.setMaxScore(score);
                    }
                }
                String kb = (String) arr[3];
                if (kb != null) {
                    accumulator.getKbs().add(kb);
                }
            }

            @Override
            public void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator) {
                // New collections are created so that clearAccumulator, which empties the
                // accumulator's sets for the next update, does not also empty the lists held by
                // this DTO.
                inter.setCve(new HashSet<>(accumulator.getCves()));
                inter.setKbArticles(new ArrayList<>(accumulator.getKbs()));
                if (accumulator.getMaxScore() != null) {
                    // The stored maximum is divided by ten, so 75 becomes 7.5; when no CVE had a
                    // score, the DTO's score is left unset.
                    inter.setScore(accumulator.getMaxScore() / 10f);
                }
            }

            @Override
            public void clearAccumulator(DataAccumulator accumulator) {
                accumulator.getKbs().clear();
                accumulator.getCves().clear();
                accumulator.setMaxScore(null);
            }
        });
    }

    private void applyRpData(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query) {
        processUpdateData(pgUpdateIntermediateDtoMap, query, new DataProcessor() {
            @Override
            public void processRow(Object[] arr, DataAccumulator accumulator) {
                String rpAppStatus = (String) arr[1];
                if (rpAppStatus != null) { // there's a row with null for items with no RP and a row with not null for items with a RP
                    // Indexes follow the plan query's select list: 1 is the plan approval status,
                    // 7 the plan id, 8 the plan status and 2 to 6 the five counts in select order.
                    // ApprovalStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant.
                    accumulator.getRpStatuses().add(new PgUpdateIntermediateDto.RPStatus(ApprovalStatus.valueOf(rpAppStatus),
                            ((BigInteger) arr[7]).longValue(), (String) arr[8], (Integer) arr[2], (Integer) arr[3],
                            (Integer) arr[4], (Integer) arr[5], (Integer) arr[6]));
                }
            }

            @Override
            public void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator) {
                inter.setRemediationPlanStatuses(new ArrayList<>(accumulator.getRpStatuses()));
            }

            @Override
            public void clearAccumulator(DataAccumulator accumulator) {
                accumulator.getRpStatuses().clear();
            }
        });
    }

    private void applyComputerAndStatuses(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query) {
        processUpdateData(pgUpdateIntermediateDtoMap, query, new DataProcessor() {
            @Override
            public void processRow(Object[] arr, DataAccumulator accumulator) {
                String status = (String) arr[1];
                if (status != null) { // there's a row with null for items with no statuses (computers) and a row with not null for items that have statuses
                    // Indexes follow the status query's select list: 1 status, 2 failure reason, 3
                    // and 4 the install and failure change times, 5 computer id, 6 computer name.
                    // EndpointUpdateStatus.valueOf throws for an unknown status name.
                    accumulator.getStatuses().add(new PgUpdateIntermediateDto.CompStatus(EndpointUpdateStatus.valueOf(status),
                            (String) arr[6], ((BigInteger) arr[5]).longValue(), (String) arr[2], (Timestamp) arr[3], (Timestamp) arr[4]));
                }
            }

            @Override
            public void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator) {
                inter.setComputerStatuses(new ArrayList<>(accumulator.getStatuses()));
            }

            @Override
            public void clearAccumulator(DataAccumulator accumulator) {
                accumulator.getStatuses().clear();
            }
        });
    }

    private void applyOrigins(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query) {
        processUpdateData(pgUpdateIntermediateDtoMap, query, new DataProcessor() {
            @Override
            public void processRow(Object[] arr, DataAccumulator accumulator) {
                String originName = (String) arr[1];
                String originType = (String) arr[2];
                // An origin is added only when both name and type are present, so the null row
                // that a left join produces for an update without origins is skipped.
                if (originName != null && originType != null) {
                    accumulator.getOrigins().add(new PgUpdateIntermediateDto.Origin(originName, originType));
                }
            }

            @Override
            public void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator) {
                inter.setOrigins(new ArrayList<>(accumulator.getOrigins()));
            }

            @Override
            public void clearAccumulator(DataAccumulator accumulator) {
                accumulator.getOrigins().clear();
            }
        });
    }

    private void applyOsAndProduct(Map<Long, PgUpdateIntermediateDto> pgUpdateIntermediateDtoMap, String query) {
        processUpdateData(pgUpdateIntermediateDtoMap, query, new DataProcessor() {
            @Override
            public void processRow(Object[] arr, DataAccumulator accumulator) {
                String osName = (String) arr[1];
                if (osName != null) {
                    // The stored name is resolved through OsName.valueOf, and the value kept is
                    // that constant's getName() paired with the architecture from column 2.
                    if (OsName.valueOf(osName) != null) {
                        accumulator.getOsAndArchitectures().add(new OsAndArchitecture().setOs(OsName.valueOf(osName).getName()).setArchitecture((String) arr[2]));
                    }
                }
                String product = (String) arr[3];
                if (product != null) {
                    accumulator.getProducts().add(product);
                }
            }

            @Override
            public void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator) {
                // Only the osAndArchitectures set of the accumulator is read for the OS list.
                inter.setOs(new ArrayList<>(accumulator.getOsAndArchitectures()));
                inter.setProducts(new ArrayList<>(accumulator.getProducts()));
            }

            @Override
            public void clearAccumulator(DataAccumulator accumulator) {
                accumulator.getOsAndArchitectures().clear();
                accumulator.getProducts().clear();
            }
        });
    }

    /**
     * Scratch space for one update while processUpdateData walks its rows. The sets remove the
     * duplicates that the left-join fan-out creates, and each DataProcessor reads and clears only
     * the fields it fills.
     */
    private class DataAccumulator {
        private Set<OsAndArchitecture> os = new HashSet<>();
        private Set<String> products = new HashSet<>();
        private Set<String> kbs = new HashSet<>();
        private Set<String> cves = new HashSet<>();
        private Set<PgUpdateIntermediateDto.Origin> origins = new HashSet<>();
        private Set<PgUpdateIntermediateDto.CompStatus> statuses = new HashSet<>();
        private Set<PgUpdateIntermediateDto.RPStatus> rpStatuses = new HashSet<>();
        private Set<OsAndArchitecture> osAndArchitectures = new HashSet<>();
        /**
         * Null means that no CVE score has been seen yet for the current update.
         */
        private Short maxScore = null;

        public Set<OsAndArchitecture> getOs() {
            return os;
        }

        public Set<String> getProducts() {
            return products;
        }

        public Set<String> getKbs() {
            return kbs;
        }

        public Set<String> getCves() {
            return cves;
        }

        public Set<PgUpdateIntermediateDto.Origin> getOrigins() {
            return origins;
        }

        public Set<PgUpdateIntermediateDto.CompStatus> getStatuses() {
            return statuses;
        }

        public Set<PgUpdateIntermediateDto.RPStatus> getRpStatuses() {
            return rpStatuses;
        }

        public Set<OsAndArchitecture> getOsAndArchitectures() {
            return osAndArchitectures;
        }

        public Short getMaxScore() {
            return maxScore;
        }

        public void setOs(final Set<OsAndArchitecture> os) {
            this.os = os;
        }

        public void setProducts(final Set<String> products) {
            this.products = products;
        }

        public void setKbs(final Set<String> kbs) {
            this.kbs = kbs;
        }

        public void setCves(final Set<String> cves) {
            this.cves = cves;
        }

        public void setOrigins(final Set<PgUpdateIntermediateDto.Origin> origins) {
            this.origins = origins;
        }

        public void setStatuses(final Set<PgUpdateIntermediateDto.CompStatus> statuses) {
            this.statuses = statuses;
        }

        public void setRpStatuses(final Set<PgUpdateIntermediateDto.RPStatus> rpStatuses) {
            this.rpStatuses = rpStatuses;
        }

        public void setOsAndArchitectures(final Set<OsAndArchitecture> osAndArchitectures) {
            this.osAndArchitectures = osAndArchitectures;
        }

        public void setMaxScore(final Short maxScore) {
            this.maxScore = maxScore;
        }
    }

    /**
     * Contract used by processUpdateData: processRow runs for every row, updateDto runs once per
     * update id, and clearAccumulator runs between two ids. clearAccumulator must reset every
     * field that processRow writes, or one update's data leaks into the next.
     */
    private interface DataProcessor {
        void processRow(Object[] arr, DataAccumulator accumulator);
        void updateDto(PgUpdateIntermediateDto inter, DataAccumulator accumulator);
        void clearAccumulator(DataAccumulator accumulator);
    }

    private Map<Long, PgUpdateIntermediateDto> toPgUpdateIntermediateDtoMap(List<PgUpdateIntermediateDto> list) {
        // The LinkedHashMap keeps the page order for the id list, and a duplicate id keeps its
        // first DTO.
        return list.stream().collect(Collectors.toMap(PgUpdateIntermediateDto::getId, Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
    }

    /**
     * Appends the WHERE clause in a fixed order: the status OR group with the endpoint
     * restriction, then the AND predicates, then the patch OR group in parentheses. For statusOr
     * [A,B], endpoints {3,8}, patchAnd [C] and patchOr [D,E] this gives " where (A or B) and
     * pc.endpoint_server_id in (values (3),(8)) and C and (D or E)"; with all inputs empty nothing
     * is appended.
     */
    private void finishBuildingSql(Set<Long> endpointIds, StringBuilder sql, List<String> patchAndPredicates, List<String> patchOrPredicates, List<String> statusOrPredicates) {
        boolean whereAdded = false;
        if (!statusOrPredicates.isEmpty() || !endpointIds.isEmpty()) {
            String stPred = String.join(" or ", statusOrPredicates);
            sql.append(" where ");
            if (!stPred.isEmpty()) {
                sql.append("(").append(stPred).append(")").append(endpointIds.isEmpty() ? "" : " and ");
            }
            // The endpoint restriction is not true for rows whose joined computer is null, so an
            // update with no status row on the requested servers is not returned.
            if (!endpointIds.isEmpty()) {
                sql.append("pc.endpoint_server_id in (values ").append(endpointIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","))).append(")");
            }
            whereAdded = true;
        }
        if (!patchAndPredicates.isEmpty()) {
            sql.append(whereAdded ? " and " : " where ").append(String.join(" and ", patchAndPredicates));
            whereAdded = true;
        }
        if (!patchOrPredicates.isEmpty()) {
            sql.append(whereAdded ? " and (" : " where (").append(String.join(" or ", patchOrPredicates)).append(")");
        }
    }

    /**
     * Returns "" when filtering is off. Otherwise it keeps the predicates whose text contains any
     * given alias as a substring and returns them prefixed with " and ". For aliases [os., pp.]
     * and predicates [pp.NAME = E'x', pu.ID = 3] the result is " and pp.NAME = E'x'".
     */
    private String getAdditionalWhereClause(List<String> patchAndPredicates, List<String> statusOrPredicates, List<String> tablesAliases, boolean applyFiltersToResult) {
        if (!applyFiltersToResult)
            return "";

        StringBuilder sql = new StringBuilder();
        List<String> patchAnd = patchAndPredicates.stream().filter(predicate -> tablesAliases.stream().anyMatch(predicate::contains)).collect(Collectors.toList());
        List<String> statusOr = statusOrPredicates.stream().filter(predicate -> tablesAliases.stream().anyMatch(predicate::contains)).collect(Collectors.toList());

        if (!patchAnd.isEmpty()) {
            sql.append(" and ").append(String.join(" and ", patchAnd));
        }
        if (!statusOr.isEmpty()) {
            String stPred = String.join(" or ", statusOr);
            sql.append(" and ");
            if (!stPred.isEmpty()) {
                sql.append("(").append(stPred).append(")");
            }
        }
        return sql.toString();
    }

    /**
     * Walks each object of the $and array and each field of that object, and maps known keys to
     * SQL on the matching table alias; unknown keys are skipped. It returns the FROM text with any
     * joins it needed, and fills the three predicate lists passed in by the caller.
     */
    private String parsePredicates(JsonNode node, String from, List<String> patchAndPredicates, List<String> patchOrPredicates, List<String> statusOrPredicates) {
        boolean vpFound = false;
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            for (Iterator<Map.Entry<String, JsonNode>> innerFields = it.next().fields(); innerFields.hasNext(); ) {
                Map.Entry<String, JsonNode> next = innerFields.next();
                // The value is serialised back to compact JSON, e.g. {"$in":["A","B"]}, and the
                // helpers parse operators and operands from that text.
                String as = next.getValue().toString();
                switch (next.getKey()) {
                    case "id":
                        patchAndPredicates.add("pu.ID " + parseInOrEq(as));
                        break;
                    case "product":
                        patchAndPredicates.add("pp.NAME " + parseInOrEq(as));
                        break;
                    case "cve":
                        // A CVE filter tries $eq/$in/$nin first and then falls back to general
                        // comparisons such as $gt or $ne null; a blank result adds no predicate.
                        String predicate = parseInOrEqOrOpVal(as);
                        if (StringUtils.isNotBlank(predicate)) {
                            patchAndPredicates.add("cve.name " + predicate);
                        }
                        break;
                    case "visible":
                        // Fall through
                    case "managed":
                        // The flag comes from whether the serialised value contains the text true,
                        // so {"$eq":true} gives pu.managed = true and any other value gives =
                        // false.
                        patchAndPredicates.add("pu." + next.getKey() + " = " + as.contains("true"));
                        break;
                    case "releaseDate":
                        String[] opVal = parseReleaseDates(as);
                        String ts = opVal[1];
                        // A decimal point is put before the last three digits, which turns
                        // milliseconds into the seconds that PostgreSQL's to_timestamp expects.
                        // For example, {"$gte":86400000} gives pu.CREATION_TIME >=
                        // to_timestamp(86400.000). The value needs at least three characters, or
                        // substring throws.
                        ts = ts.substring(0, ts.length() - 3) + "." + ts.substring(ts.length() - 3);
                        patchAndPredicates.add("pu.CREATION_TIME " + opVal[0] + " to_timestamp(" + ts + ")");
                        break;
                    case "approvalStatus":
                        patchAndPredicates.add("pu.APPROVAL_STATUS " + parseInOrEq(as));
                        break;
                    case "category":
                        patchAndPredicates.add("pu.category " + parseInOrEq(as));
                        break;
                    case "severity":
                        // The whole condition is uppercased, both operator and values, so
                        // {"$eq":"low"} becomes = E'LOW'.
                        patchAndPredicates.add("pu.severity " + parseInOrEq(as).toUpperCase());
                        break;
                    case "installedCount":
                        // The count keys ignore their value and only restrict the joined status
                        // rows to the named status.
                        patchAndPredicates.add("pcus.status = '" + EndpointUpdateStatus.INSTALLED.name() + "'");
                        break;
                    case "notInstalledCount":
                        patchAndPredicates.add("pcus.status = '" + EndpointUpdateStatus.MISSING.name() + "'");
                        break;
                    case "notInstalledLimitedCount":
                        patchAndPredicates.add("pcus.status in ('" + EndpointUpdateStatus.MISSING.name() + "','" + EndpointUpdateStatus.IGNORED_MISSING.name() + "')");
                        break;
                    case "endpointFailureReason":
                        // No space is added because parseOpVal's output either starts with a space
                        // (" is null") or is a bare operator and value such as =E'x'.
                        patchAndPredicates.add("pcus.FAILURE_REASON" + parseOpVal(as));
                        break;
                    case "os":
                        patchAndPredicates.add("os.NAME " + parseInOrEq(as));
                        break;
                    case "computerId":
                        patchAndPredicates.add("pc.ID " + parseInOrEq(as));
                        break;
                    case "uidPlusTitle":
                        patchAndPredicates.add("pu.UID_PLUS_TITLE" + parseLike(as));
                        break;
                    case "groupId":
                        patchAndPredicates.add("ctg.GROUP_ID " + parseInOrEq(as));
                        // The join is added so that the ctg alias used by the predicate exists in
                        // the main query.
                        from += (" left join pg_computer_to_group ctg on ctg.computer_id=pc.id ");
                        break;
                    case "planId":
                        // dropQuotes leaves integer strings unquoted, so {"$in":["12","15"]} gives
                        // prp.ID in (12,15).
                        patchAndPredicates.add("prp.ID " + parseInOrEq(as, true));
                        break;
                    case "vulnerabilitySource":
                        // vpFound makes sure the two parser joins are appended once, even when
                        // several $and entries filter on the source.
                        if (!vpFound) {
                            vpFound = true;
                            from += " left join pg_computer_update_status_to_vuln_parser pcustvp on pcustvp.status_id=pcus.id left join pg_vulnerability_parser pvp on pvp.id=pcustvp.parser_id";
                        }
                        patchAndPredicates.add("pvp.NAME " + parseInOrEq(as));
                        break;
                    case "endpointUpdateStatus":
                        patchAndPredicates.add("pcus.status " + parseInOrEq(as));
                        break;
                    // Each object in the $or array is read key by key. Status keys go to the
                    // status OR group and patch keys to the patch OR group; other keys are
                    // skipped. finishBuildingSql ANDs the two groups, so
                    // [{installedCount:...},{approvalStatus:{"$eq":"X"}}] requires both
                    // pcus.status = 'INSTALLED' and pu.APPROVAL_STATUS = E'X'.
                    case "$or":
                        for (Iterator<JsonNode> arrIt = next.getValue().elements(); arrIt.hasNext(); ) {
                            for (Iterator<Map.Entry<String, JsonNode>> innerArrFields = arrIt.next().fields(); innerArrFields.hasNext(); ) {
                                Map.Entry<String, JsonNode> arrNext = innerArrFields.next();
                                String arrAs = arrNext.getValue().toString();
                                switch (arrNext.getKey()) {
                                    case "installedCount":
                                        statusOrPredicates.add("pcus.status = '" + EndpointUpdateStatus.INSTALLED.name() + "'");
                                        break;
                                    case "notInstalledCount":
                                        statusOrPredicates.add("pcus.status = '" + EndpointUpdateStatus.MISSING.name() + "'");
                                        break;
                                    case "notInstalledLimitedCount":
                                        statusOrPredicates.add("pcus.status in ('" + EndpointUpdateStatus.MISSING.name() + "','" + EndpointUpdateStatus.IGNORED_MISSING.name() + "')");
                                        break;
                                    case "endpointUpdateStatus":
                                        statusOrPredicates.add("pcus.status " + parseInOrEq(arrAs));
                                        break;
                                    case "approvalStatus":
                                        patchOrPredicates.add("pu.APPROVAL_STATUS " + parseInOrEq(arrAs));
                                        break;
                                    case "endpointFailureReason":
                                        statusOrPredicates.add("pcus.FAILURE_REASON" + parseOpVal(arrAs));
                                        break;
                                    case "managed":
                                        patchOrPredicates.add("pu." + arrNext.getKey() + " = " + arrAs.contains("true"));
                                        break;
                                    case "uidPlusTitle":
                                        patchOrPredicates.add("pu.UID_PLUS_TITLE" + parseLike(arrAs));
                                        break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return from;
    }

    /**
     * Requires a JSON object whose first field is "$and" holding an array, and throws
     * BranoviaException otherwise; fields after the first are not read. Malformed JSON makes
     * readTree throw JsonProcessingException.
     */
    private JsonNode getJsonNode(JsonQuery query) throws JsonProcessingException, BranoviaException {
        String queryStr = query.getFilter().getQuery();
        if (ID_ARR_PATTERN.matcher(queryStr).matches()) {
            queryStr = "{\"$and\":[" + queryStr + "]}"; // A query holding only an ID list comes without the surrounding $and
        }
        JsonNode jsonTree = new ObjectMapper().readTree(queryStr);
        if (!jsonTree.isObject())
            throw new BranoviaException("Not a JSON object");

        Iterator<Map.Entry<String, JsonNode>> fields = jsonTree.fields();
        if (!fields.hasNext())
            throw new BranoviaException("No tree fields");

        Map.Entry<String, JsonNode> field = fields.next();
        if (!"$and".equals(field.getKey()))
            throw new BranoviaException("No '$and'");

        JsonNode node = field.getValue();
        if (!node.isArray())
            throw new BranoviaException("Not an array");
        return node;
    }

    /**
     * Reads the twelve columns in the order of search's column list. Boolean.TRUE.equals turns a
     * null flag into false, while ApprovalStatus.valueOf throws on a null or unknown status.
     */
    private List<PgUpdateIntermediateDto> parsePatchOnlyResults(List<?> resultList) {
        List<PgUpdateIntermediateDto> result = new ArrayList<>();

        for (Object sel : resultList) {
            Object[] arr = (Object[]) sel;
            PgUpdateIntermediateDto inter = new PgUpdateIntermediateDto();
            inter.setId(((BigInteger) arr[0]).longValue());
            inter.setUpdateUid((String) arr[1]);
            inter.setTitle((String) arr[2]);
            inter.setViewTitle((String) arr[3]);
            inter.setCategory((String) arr[4]);
            inter.setSeverity((String) arr[5]);
            inter.setReleaseDate((Timestamp) arr[6]);
            inter.setApprovalStatus(ApprovalStatus.valueOf((String) arr[7]));
            inter.setSupportedInstallation(Boolean.TRUE.equals(arr[8]));
            inter.setSupportedRemoval(Boolean.TRUE.equals(arr[9]));
            inter.setManaged(Boolean.TRUE.equals(arr[10]));
            inter.setVisible(Boolean.TRUE.equals(arr[11]));

            result.add(inter);
        }
        return result;
    }

    /**
     * Maps the known sort field names to columns and skips the others, including the two count
     * fields. pu.id ascending is always appended last, so the list is never empty and every
     * "distinct on" ends with the id. For [severity DESC, notInstalledCount ASC] the result is
     * [(pu.SEVERITY, " desc"), (pu.id, "asc")].
     */
    private List<Pair<String, String>> getSort(JsonQuery query) {
        List<Pair<String, String>> sortList = new ArrayList<>(query.getSortFields().size() + 1);
        for (SortField sortField : query.getSortFields()) {
            String sort = null;
            switch (sortField.getFieldName()) {
                case "uidPlusTitle":
                    sort = "pu.UID_PLUS_TITLE";
                    break;
                case "category":
                    sort = "pu.CATEGORY";
                    break;
                case "severity":
                    sort = "pu.SEVERITY";
                    break;
                case "releaseDate":
                    sort = "pu.CREATION_TIME";
                    break;
                case "approvalStatus":
                    sort = "pu.APPROVAL_STATUS";
                    break;
                case "notInstalledCount":
                    break;  // Not a distinct field in DB
                case "notInstalledLimitedCount":
                    break;  // Not a distinct field in DB
            }
            if (sort == null)
                continue;

            // Any direction other than ASCENDING sorts descending.
            sortList.add(new Pair<>(sort, sortField.getDirection() == SortDirection.ASCENDING ? " asc" : " desc"));
        }
        sortList.add(new Pair<>("pu.id", "asc")); // To use for distinct on

        return sortList;
    }

    /**
     * parseInOrEq returns "" for operators other than $eq, $in and $nin, and parseOpVal then
     * handles the rest, so {"$ne":null} gives " is not null".
     */
    private String parseInOrEqOrOpVal(String as) {
        String predicate = parseInOrEq(as);
        if (StringUtils.isBlank(predicate)) {
            predicate = parseOpVal(as);
        }
        return predicate;
    }

    private String parseInOrEq(String as) {
        return parseInOrEq(as, false);
    }

    /**
     * Handles only $eq, $in and $nin and returns "" for any other operator. For example,
     * {"$nin":["a","b"]} gives not in (E'a',E'b'). A non-array operand for $in or $nin throws
     * IllegalArgumentException.
     */
    private String parseInOrEq(String as, final boolean dropQuotes) {
        String op = extractOp(as);
        String comparison = parseComparison(op);
        String condition = "";
        switch (op) {
            case "$eq":
                condition = comparison + " " + toSqlValue(readOperand(as, op), dropQuotes);
                break;
            case "$in":
            case "$nin":
                JsonNode values = readOperand(as, op);
                if (!values.isArray())
                    throw new IllegalArgumentException("Expected an array for " + op);
                List<String> sqlValues = new ArrayList<>();
                for (JsonNode value : values) {
                    sqlValues.add(toSqlValue(value, dropQuotes));
                }
                condition = comparison + " (" + String.join(",", sqlValues) + ")";
                break;
        }
        return condition;
    }

    /**
     * Re-parses the serialised condition and returns the value under op; malformed JSON or a
     * missing operand both become an IllegalArgumentException.
     */
    private JsonNode readOperand(String opCondition, String op) {
        JsonNode operand;
        try {
            operand = OBJECT_MAPPER.readTree(opCondition).get(op);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Malformed filter condition", e);
        }
        if (operand == null)
            throw new IllegalArgumentException("Missing operand for " + op);
        return operand;
    }

    /**
     * Numbers, booleans and JSON null are written as their plain text, with null as null. A string
     * that is an integer stays unquoted only when dropQuotes is set. Any other text, and arrays or
     * objects serialised to JSON, become escaped literals, e.g. O'Neil gives E'O''Neil'.
     */
    private String toSqlValue(JsonNode value, boolean dropQuotes) {
        if (value.isNumber() || value.isBoolean() || value.isNull())
            return value.asText();
        String text = value.isTextual() ? value.textValue() : value.toString();
        if (dropQuotes && INTEGER_PATTERN.matcher(text).matches())
            return text;
        return toSqlLiteral(text);
    }

    private String toSqlLiteral(String text) {
        // In a PostgreSQL E'' string a backslash starts an escape, so backslashes are doubled
        // along with single quotes; a\b'c becomes E'a\\b''c'.
        return "E'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Returns the SQL comparison for the operator and the operand's text, which must be an
     * optional minus sign and digits; anything else throws IllegalArgumentException.
     */
    private String[] parseReleaseDates(String s) {
        String op = extractOp(s);
        String val = readOperand(s, op).asText();
        if (!INTEGER_PATTERN.matcher(val).matches())
            throw new IllegalArgumentException("Invalid release date: " + val);
        return new String[]{parseComparison(op), val};
    }

    /**
     * Splitting the compact JSON on double quotes puts the first key at index 1;
     * {"$like_nocase":"kb5"} splits into {, $like_nocase, :, kb5, } and yields " ilike E'%kb5%'".
     * The operand is wrapped in % on both sides before it is escaped.
     */
    private String parseLike(String s) {
        String[] split = s.split("\"");
        String op = null;
        switch (split[1]) {
            case "$like":
                op = "like";
                break;
            case "$like_nocase":
                op = "ilike";
                break;
            case "$not_like":
                op = "not like";
                break;
            case "$not_like_nocase":
                op = "not ilike";
                break;
        }

        return " " + op + " " + toSqlLiteral("%" + readOperand(s, split[1]).asText() + "%");
    }

    /**
     * A JSON null operand supports only $eq and $ne, which become is null and is not null. Other
     * values are appended straight after the comparison: numbers that start with a digit stay raw,
     * so {"$gt":5} gives >5, while negative numbers, booleans and text become escaped literals,
     * e.g. -3 gives E'-3'.
     */
    private String parseOpVal(String s) {
        String op = extractOp(s);
        JsonNode value = readOperand(s, op);
        if (value.isNull()) {
            switch (op) {
                case "$eq":
                    return " is null";
                case "$ne":
                    return " is not null";
                default:
                    throw new IllegalArgumentException("Unsupported null comparison: " + op);
            }
        }
        String res = parseComparison(op);
        String val = value.toString();
        if (!value.isNumber() || !Character.isDigit(val.charAt(0))) {
            val = toSqlLiteral(value.isTextual() ? value.textValue() : val);
        }
        return res + val;
    }

    /**
     * Returns the text from the first $ up to the next double quote, so {"$gte":10} gives $gte;
     * the condition must contain a $ for the indexes to be valid.
     */
    private String extractOp(String opCondition) {
        int fromIndex = opCondition.indexOf("$");
        return opCondition.substring(fromIndex, opCondition.indexOf("\"", fromIndex));
    }

    /**
     * Maps a Mongo-style operator to its SQL comparison; an unknown operator maps to "".
     */
    private String parseComparison(String op) {
        String res = "";
        switch (op) {
            case "$lt":
                res = "<";
                break;
            case "$lte":
                res = "<=";
                break;
            case "$gt":
                res = ">";
                break;
            case "$gte":
                res = ">=";
                break;
            case "$eq":
                res = "=";
                break;
            case "$ne":
                res = "!=";
                break;
            case "$in":
                res = "in";
                break;
            case "$nin":
                res = "not in";
                break;
        }
        return res;
    }

    public UpdatePatchRepositoryImpl(final MaxDbQueryHandler maxDbQueryHandler) {
        this.maxDbQueryHandler = maxDbQueryHandler;
    }
}
