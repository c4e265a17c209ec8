/*
 * Declares extra UpdatePatch queries that UpdatePatchRepository inherits next to JpaRepository.
 * Spring Data routes these to a separate implementation fragment rather than deriving them from
 * the method names.
 */
package com.branovia.patchgovernance.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface UpdatePatchCustomRepository {

	List<UpdatePatch> findByMultipleInstallIds(Collection<String> iids);
	
	List<UpdatePatch> getUnmanagedDisconnectedPatchesByOriginAndFK(UpdateOrigin origin, String[] foreignKeys);

	/**
	 * search returns a page-like SearchResult of DTOs for a JsonQuery and a set of instance ids,
	 * while searchForIds takes the same inputs but yields only Long ids.
	 */
	SearchResult<PgUpdateIntermediateDto> search(JsonQuery q, Set<Long> instanceIds) throws JsonProcessingException, BranoviaException;

	List<Long> searchForIds(JsonQuery q, Set<Long> instanceIds) throws BranoviaException, JsonProcessingException ;

}
