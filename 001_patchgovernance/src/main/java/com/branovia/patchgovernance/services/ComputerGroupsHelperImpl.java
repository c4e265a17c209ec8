/*
 * Wraps a ComputerGroupsService and works out which computer groups were added and which were
 * removed between two collections.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.ComputerGroup;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComputerGroupsHelperImpl implements ComputerGroupsHelper
{
	private final ComputerGroupsService computerGroupsService;
	
	@Autowired
	public ComputerGroupsHelperImpl(ComputerGroupsService computerGroupsService)
	{
		this.computerGroupsService = computerGroupsService;
	}
	
	public ComputerGroupsService getService()
	{
		return this.computerGroupsService;
	}
	
	/**
	 * Calculate which groups were added and which were removed
	 * @param older - older collection
	 * @param newer - newer collection
	 */
	public GroupDifferences calculateOperations(Collection<ComputerGroup> older, Collection<ComputerGroup> newer)
	{
		// subtract compares by equals and keeps repeated elements. Example: older [A, B] and newer
		// [B, C] give added [C] and removed [A].
		return new GroupDifferences().setAdded(CollectionUtils.subtract(newer, older)).setRemoved(CollectionUtils.subtract(older, newer));
	}
}
