/*
 * Reads and deletes per-computer update status rows, each linking a computer to an update patch
 * with a status, source, failure reason and install id. Spring Data builds most of the queries
 * from method names, and some are written in JPQL or native SQL against pg_computer_update_status.
 * The counting queries that need SQL assembled at run time come from the custom interface this one
 * extends. Lookups work through entity references (computer, update, source, parser) or through
 * raw ids, so callers can use whichever they already hold.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data merges in the custom-interface methods, and ComputerUpdateStatusRepositoryImpl
 * serves them.
 */
public interface ComputerUpdateStatusRepository extends JpaRepository<ComputerUpdateStatus, Long>, ComputerUpdateStatusCustomRepository {

	List<ComputerUpdateStatus> findByComputer(PgComputer computer);


	/**
	 * Counts status rows with status ?4 for updates listed under the plan, but only if the plan
	 * has a compliance row with cvss from ?2 to ?3 inclusive.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(id) FROM pg_computer_update_status AS us JOIN (SELECT update_id FROM pg_update_rp_status AS rs JOIN (SELECT DISTINCT remediation_plan_id FROM pg_computer_compliance WHERE remediation_plan_id = ?1 AND cvss BETWEEN ?2 AND ?3) AS gc ON rs.remediation_plan_id=gc.remediation_plan_id) AS rsgc ON rsgc.update_id=us.update_id WHERE us.status=?4")
	int findByCvssAndStatus(Long remediationPlanId, float minCvss, float maxCvss, String status);

	/**
	 * Counts the missing updates of the given computer that have a failure reason.
	 */
	@Query("select count(cus.computer) from ComputerUpdateStatus cus where cus.computer = ?1 and cus.status=com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING and cus.failureReason is not null ")
	int countMissingByComputerAndFailureReasonNotNull(PgComputer computer);

	/**
	 * The result is a single entity, so this expects at most one row per computer and update.
	 * Spring Data returns null when nothing matches and throws when more than one row does.
	 */
	ComputerUpdateStatus findByComputerAndUpdate(PgComputer computer, UpdatePatch update);

	List<ComputerUpdateStatus> findByUpdate(UpdatePatch update);

	/**
	 * Returns every row of the computer except those whose ids are listed.
	 */
	@Query("SELECT cus FROM ComputerUpdateStatus cus WHERE cus.computer = ?1 AND cus.id NOT IN ?2")
	List<ComputerUpdateStatus> findByComputerAndIdNotIn(PgComputer computer, List<Long> ids);

	/**
	 * The third parameter is a source value despite its name. The query returns the computer's
	 * rows from that source whose update is not in the given list.
	 */
	@Query("SELECT cus FROM ComputerUpdateStatus cus WHERE cus.computer = ?1 AND cus.update NOT IN ?2 and cus.source = ?3")
	List<ComputerUpdateStatus> findByComputerAndUpdateNotInAndSource(PgComputer computer, List<UpdatePatch> existingStatuses, ComputerUpdateStatusSource parsers);

	/**
	 * Narrows the previous query to rows whose parsers collection contains the given parser,
	 * tested with MEMBER OF.
	 */
	@Query("SELECT cus FROM ComputerUpdateStatus cus WHERE cus.computer = ?1 AND cus.update NOT IN ?2 and cus.source = ?3 and ?4 member of cus.parsers")
	List<ComputerUpdateStatus> findByComputerAndUpdateNotInAndSourceAndParsersContains(PgComputer computer, List<UpdatePatch> existingStatuses, ComputerUpdateStatusSource parsers, PgVulnerabilityParser pgVulnerabilityParser);

	/**
	 * A derived delete: Spring Data loads the matching entities and removes them one by one, so it
	 * needs an active transaction.
	 */
	void deleteAllBySourceEquals(ComputerUpdateStatusSource parsers);

	List<ComputerUpdateStatus> findAllByComputerAndUpdateInAndStatus(PgComputer computer, Collection<UpdatePatch> updates, EndpointUpdateStatus status);

	List<ComputerUpdateStatus> findAllByComputerInAndUpdateInAndStatus(Collection<PgComputer> computers, Collection<UpdatePatch> patches, EndpointUpdateStatus status);

	List<ComputerUpdateStatus> findAllByUpdateInAndStatus(Collection<UpdatePatch> updates, EndpointUpdateStatus status);

	/**
	 * Counts only rows that match the status and have no failure reason recorded.
	 */
	int countComputerUpdateStatusesByComputerAndUpdateInAndStatusAndFailureReasonIsNull(PgComputer scanNowComputer, Collection<UpdatePatch> updates, EndpointUpdateStatus failed);

	/**
	 * The argument is wrapped in '%' on both sides, so any installId that contains it matches, not
	 * just an exact value.
	 */
	@Query("SELECT cus FROM ComputerUpdateStatus cus WHERE cus.installId like concat('%', ?1, '%')")
	List<ComputerUpdateStatus> findByInstallIdLike(String installOrUninstallId);

	void deleteAllByUpdate_Id(Long id);

	/**
	 * A bulk JPQL delete: it skips entity lifecycle callbacks, does not update already loaded
	 * entities, and returns the number of rows removed.
	 */
	@Modifying
	@Query("DELETE FROM ComputerUpdateStatus cus WHERE cus.update.id in ?1")
	int deleteByUpdateIdIn(Collection<Long> updateIds);
	List<ComputerUpdateStatus> findAllByUpdate_Id(Long id);

	List<ComputerUpdateStatusPgComputerProjection> findDistinctByUpdate_IdIn(List<Long> ids);

	/**
	 * Each Object[] holds status, computer_id and update_id. The join has no DISTINCT, so a
	 * computer in several of the given groups yields its rows once per group.
	 */
	@Query(nativeQuery = true, value = "SELECT us.status, us.computer_id, us.update_id from pg_computer_update_status us join pg_computer_to_group on us.computer_id = pg_computer_to_group.computer_id where pg_computer_to_group.group_id in (?1)")
	List<Object[]> findByComputerGroupIdIn(Collection<Long> ids);

	List<ComputerUpdateStatus>  findByComputer_IdAndUpdate_IdIn(final Long computerId, final List<Long> updateIds);
}
