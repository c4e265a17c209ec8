/*
 * Spring Data JPA repository for UpdatePatch entities that also carries the custom query fragment.
 * It mixes derived finders, JPQL over the origin link and OS rows, and native SQL that walks the
 * compliance, remediation-plan and status tables. Bulk @Modifying deletes bypass the persistence
 * context and entity cascades, while the derived delete goes through entity removal.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface UpdatePatchRepository extends JpaRepository<UpdatePatch, Long>, UpdatePatchCustomRepository {

	/**
	 * SQL MAX over no rows is NULL, so this returns null when no patch of the origin was updated
	 * after the given time.
	 */
	@Query("SELECT MAX(up.arrivalTime) FROM UpdatePatch up WHERE ?1 MEMBER OF up.origins AND up.lastUpdateTime > ?2")
	Date getLastArrivalDateFromOriginSinceLastUpdate(UpdateOrigin origin, Date lastUpdateTime);

	UpdatePatch findByUpdateUid(String uid);
	
	/**
	 * The LEFT JOIN keeps every patch, and a NULL ORIGIN_ID marks a patch with no row at all in
	 * the origin link table.
	 */
	@Query(value = "SELECT up.id FROM PG_UPDATE up LEFT JOIN PG_UPDATE_TO_ORIGIN upo ON up.ID = upo.UPDATE_ID WHERE upo.ORIGIN_ID IS NULL",
    		nativeQuery = true)
	List<Long> findPatchesIdsWithNoOrigin();
	
	/**
	 * Bulk JPQL delete: it returns the row count and skips entity cascades and lifecycle
	 * callbacks.
	 */
	@Query("DELETE FROM UpdatePatch ap WHERE ap.id IN ?1")
	@Modifying
	int deletePatchesIdIn(List<Long> patchesToDelete);

	/**
	 * The subqueries work from the inside out. First they take the remediation plans recorded for
	 * the computer in compliance rows. Then they take the update ids in those plans, then the
	 * status rows for those updates with the given status, and finally the matching patches.
	 * DISTINCT removes duplicates when a patch is reached through several plans or status rows.
	 */
	@Query(nativeQuery = true, 
			value = "SELECT DISTINCT * FROM PG_UPDATE AS pgu JOIN"
					+ " (SELECT pgs.UPDATE_ID FROM PG_COMPUTER_UPDATE_STATUS AS pgs JOIN "
					+ "(SELECT up.UPDATE_ID FROM PG_UPDATE_RP_STATUS AS up JOIN "
					+ "(SELECT REMEDIATION_PLAN_ID FROM PG_COMPUTER_COMPLIANCE pg WHERE pg.COMPUTER_ID = ?1 AND pg.REMEDIATION_PLAN_ID IS NOT NULL)"
					+ " as pg2 ON pg2.REMEDIATION_PLAN_ID=up.REMEDIATION_PLAN_ID) AS up2 ON up2.UPDATE_ID=pgs.UPDATE_ID WHERE pgs.status=?2)"
					+ " AS pgu2 ON pgu2.UPDATE_ID=pgu.ID")
	List<UpdatePatch> findUpdatesByComputer (long computerId, String status);
	
	/**
	 * Same chain of joins as findUpdatesByComputer, but the compliance rows are narrowed to one
	 * remediation plan instead of any non-null plan.
	 */
	@Query(nativeQuery = true, 
		value =  "SELECT DISTINCT * FROM PG_UPDATE AS pgu JOIN "
				+ "(SELECT pgs.UPDATE_ID FROM PG_COMPUTER_UPDATE_STATUS AS pgs JOIN"
				+ " (SELECT up.UPDATE_ID FROM PG_UPDATE_RP_STATUS AS up JOIN"
				+ " (SELECT REMEDIATION_PLAN_ID FROM PG_COMPUTER_COMPLIANCE pg WHERE pg.COMPUTER_ID = ?1 AND pg.REMEDIATION_PLAN_ID = ?2)"
				+ " as pg2 ON pg2.REMEDIATION_PLAN_ID=up.REMEDIATION_PLAN_ID) AS up2"
				+ " ON up2.UPDATE_ID=pgs.UPDATE_ID WHERE pgs.status = ?3) AS pgu2 ON pgu2.UPDATE_ID=pgu.ID")
	List<UpdatePatch> findUpdatesByComputerAndRemediationPlan(long id, long remediationPlanId, String actionStatus);

	List<UpdatePatch> findByTitleContaining(String str);

	@Query("SELECT up FROM UpdatePatch up WHERE ?1 MEMBER OF up.origins AND up.lastUpdateTime < ?2")
	List<UpdatePatch> getPatchesByOriginOlderThen(UpdateOrigin origin, Date lastUpdateTime);

	@Query("SELECT up FROM UpdatePatch up WHERE ?1 MEMBER OF up.origins")
	List<UpdatePatch> getPatchesByOrigin(UpdateOrigin origin);
	
	@Query(nativeQuery = true, 
			value = "SELECT up.* FROM pg_update up JOIN pg_update_install_id iid ON iid.update_id=up.id WHERE iid.install_id = ?1")
	List<UpdatePatch> findByInstallId(String iid);

	@Query("SELECT up FROM UpdatePatch up JOIN PgOs os ON os.updateId=up.id WHERE os.name in ?1")
	List<UpdatePatch> findByOsNameIn(Collection<OsName> os);


	/**
	 * Category is matched against three spellings of security. Ordering by cveFetchTries puts the
	 * least-tried patches first, so a Pageable batch favours patches never fetched before.
	 */
	@Query("SELECT up FROM UpdatePatch up JOIN PgOs os ON os.updateId=up.id WHERE os.name in ?1 and up.cveFetched = false and up.category in ('security', 'Security Updates', 'Security') and up.cveFetchTries < ?2 order by up.cveFetchTries")
	List<UpdatePatch> findByOsNameInAndCveNotFetchedAndMaxRetriesIsLessThan(Collection<OsName> os, Integer maxRetries, Pageable pageable);

	/**
	 * A derived delete loads each matching entity and removes it, so cascades apply. It returns
	 * the number of entities removed and needs a surrounding transaction.
	 */
	int deleteByUpdateUidIn(List<String> updateUids);

	@Query("SELECT up FROM UpdatePatch up WHERE ?1 MEMBER OF up.origins AND up.updateUid NOT IN ?2")
	List<UpdatePatch> findByOriginAndUpdateUidNotIn(UpdateOrigin origin, Collection<String> updateUids);

	List<UpdatePatch> findAllBySupersededByIn(Collection<UpdatePatch> supersededBy);

	/**
	 * Returned as a Set, so a patch is listed once.
	 */
	Set<UpdatePatch> findAllBySupersededBy(UpdatePatch singletonList);

	/**
	 * Distinct category names in sorted order, which could include a NULL if any patch has no
	 * category.
	 */
	@Query("SELECT DISTINCT up.category FROM UpdatePatch up ORDER BY up.category")
	List<String> getCategories();	
	
	@Query(
		 nativeQuery = true, 
		 value = "select * from pg_update pu where pu.id in (select distinct kb.update_id from pg_kb_article kb where kb.kb_article=?1)"
	)
	List<UpdatePatch> findByKBArticleName(String kbArticleName);

	@Query(
		 nativeQuery = true, 
		 value = "select * from pg_update pu where pu.id in (select distinct cve.update_id from pg_cve cve where cve.name=?1)"
	)
	List<UpdatePatch> findByCVEName(String cveName);

	List<UpdatePatch> findByUpdateUidIn(Collection<String> updateUids);

	/**
	 * The fetch join loads supersededBy in the same query, so it can be read after the session
	 * closes.
	 */
	@Query("select u from UpdatePatch u left join fetch u.supersededBy where u.id = ?1")
	public UpdatePatch findByIdGetSupersededBy(Long id);

	/**
	 * Fetch join loads computerStatuses with the patch in one query.
	 */
	@Query("select u from UpdatePatch u left join fetch u.computerStatuses where u.id = ?1")
	public UpdatePatch findByIdGetStatuses(Long id);


}
