/*
 * Serves remediation plan execution contexts from their repository. It offers paged and counted
 * reads filtered by a non-null task type and an agent task item end date after a cutoff, a search
 * through the query engine scoped by server, single reads and saves, a bulk task type switch for
 * processed items, and cleanup on plan deletion. The paged list and the count convert the cutoff
 * the same way, so a caller can pair them for paging.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.model.AgentTaskItem;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.patchgovernance.repositories.RemediationPlanExecutionContextRepository;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class RemediationPlanExecutionContextServiceImpl implements RemediationPlanExecutionContextService {

  @Autowired
  private QueryEngineService queryEngine;

  @Autowired
  private RemediationPlanExecutionContextRepository repository;

  @Autowired
  private ScopeByServersUtil scopeByServersUtil;

  @Transactional(readOnly = true)
  @PermitAll
  public List<RemediationPlanExecutionContext> readAll() {
    return repository.findAll();
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public List<RemediationPlanExecutionContext> findByTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime endDateTime, int pageNumber, int recordCount) {
    // Interprets the LocalDateTime in the JVM's default zone; the count method converts the same
    // way, so both queries use the same instant for the same input.
    Date endDate = Date.from(endDateTime.atZone(ZoneId.systemDefault()).toInstant());
    // Results come newest end date first, with ties broken by VM name and then start date, both
    // descending. PageRequest.of takes a zero-based page number and throws
    // IllegalArgumentException for a negative page or a size below one.
    Page<RemediationPlanExecutionContext> page = repository
            .findAllByTaskTypeNotNullAndAgentTaskItem_EndDateAfterOrderByAgentTaskItem_EndDateDescAgentTaskItem_Vm_NameDescAgentTaskItem_StartDateDesc(
                    endDate, PageRequest.of(pageNumber, recordCount));
    return page.toList();
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public int countTaskTypeNotNullAndEndDateGreaterThan(LocalDateTime endDateTime) {
    Date endDate = Date.from(endDateTime.atZone(ZoneId.systemDefault()).toInstant());
    return repository.countByTaskTypeNotNullAndAgentTaskItem_EndDateAfter(endDate);
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public SearchResult<RemediationPlanExecutionContext> search(JsonQuery query) {
    SearchResult<RemediationPlanExecutionContext> result = SearchResult.empty();
    // This is a reference check, so only the exact instance returned by JsonQuery.none() skips the
    // engine and yields the empty result.
    if (query != JsonQuery.none()) {
      // The query first passes through scopeByServers with the field name serverId, so the search
      // is restricted by server on that field.
      result = queryEngine.executeQuery(RemediationPlanExecutionContext.class, scopeByServersUtil.scopeByServers(query, "{}", "serverId"));
    }
    return result;
  }

  public RemediationPlanExecutionContext read(Long id) {
    return repository.getById(id);
  }

  @PermitAll
  @Transactional
  public RemediationPlanExecutionContext save(RemediationPlanExecutionContext dto) {
    return repository.save(dto);
  }

  @PermitAll
  @Transactional
  public void changeTypeForProcessedTaskItems(List<AgentTaskItem> itemsToProcess) {
    // Null or empty input returns before any repository query runs.
    if (itemsToProcess == null || itemsToProcess.isEmpty()) return;

    // Only contexts still marked USER_SCHEDULED whose task item is in the list change to USER. The
    // changes are saved together inside this transaction.
    List<RemediationPlanExecutionContext> list = repository.findAllByAgentTaskItemInAndTaskType(itemsToProcess, PgTaskType.USER_SCHEDULED);
    if (!list.isEmpty()) {
      for (RemediationPlanExecutionContext dto : list) {
          dto.setTaskType(PgTaskType.USER);
      }
      repository.saveAll(list);
    }
  }

  @PermitAll
  @Transactional
  public void onRemediationPlanDeletion(RemediationPlan remediationPlan, RemediationPlanSnapshot remediationPlanSnapshot) {
    repository.onRemediationPlanDeletion(remediationPlan, remediationPlanSnapshot);
  }
}
