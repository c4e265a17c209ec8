/*
 * Read-only lookup of the stored compliance rows linked to a given remediation plan. It delegates
 * straight to the repository query inside a read-only transaction and returns that query's list as
 * is, with no filtering or further processing.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.repositories.ComputerComplianceRepository;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComputerComplianceReaderServiceImpl implements ComputerComplianceReaderService {
	
	@Autowired
	private ComputerComplianceRepository computerComplianceRepository;

	@PermitAll
	@Transactional(readOnly = true)
	@Override
	public List<ComputerCompliance> readByRemediationPlan(RemediationPlan plan) {
		return computerComplianceRepository.findByRemediationPlan(plan);
	}
	
}
