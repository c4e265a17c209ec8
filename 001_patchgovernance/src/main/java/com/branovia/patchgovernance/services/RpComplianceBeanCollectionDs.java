/*
 * Defines plain beans for a remediation plan compliance report: a plan summary with computer,
 * patch, chart and requires-attention rows. A static generator builds one fixed sample plan.
 * RpEmailService renders a collection of RpCompliance values into its PDF. The sample generator
 * fills the beans with constant text and with counts derived from a loop index.
 */
package com.branovia.patchgovernance.services;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RpComplianceBeanCollectionDs {
	/**
	 * Top-level report row for one plan. The fields are package-private, so code in this package
	 * can set them without setters. The getters return the stored lists themselves, so changes a
	 * caller makes to them show through.
	 */
	public static class RpCompliance {
		String rpName;
		Long rpId;
		Boolean isEmergency;
		String createdAt;
		String activatedAt;
		String createdBy;
		String slaStartTime;
		String slaEndTime;
		Boolean isCritical;
		String status;
		Integer totalReqAttention;
		/**
		 * Stored as given; this class does no scaling or range checking on the percentages.
		 */
		Float perCentInstalled;
		Float perCentFailed;
		List<Computer> computers;
		List<Patch> patches;
		/**
		 * Label and count pairs for a chart: one list for patches and one for computers.
		 */
		List<StatusData> patchesGraph;
		List<StatusData> computersGraph;
		List<RequireAttention> requireAttention;

		public String getRpName() {
			return rpName;
		}

		public void setRpName(String rpName) {
			this.rpName = rpName;
		}

		public Long getRpId() {
			return rpId;
		}

		public void setRpId(Long rpId) {
			this.rpId = rpId;
		}

		public Boolean getIsEmergency() {
			return isEmergency;
		}

		public void setIsEmergency(Boolean isEmergency) {
			this.isEmergency = isEmergency;
		}

		public List<Computer> getComputers() {
			return computers;
		}

		public void setComputers(List<Computer> computers) {
			this.computers = computers;
		}

		public List<Patch> getPatches() {
			return patches;
		}

		public void setPatches(List<Patch> patches) {
			this.patches = patches;
		}

		public List<StatusData> getPatchesGraph() {
			return patchesGraph;
		}

		public void setPatchesGraph(List<StatusData> patchesGraph) {
			this.patchesGraph = patchesGraph;
		}

		public List<StatusData> getComputersGraph() {
			return computersGraph;
		}

		public void setComputersGraph(List<StatusData> computersGaph) {
			this.computersGraph = computersGaph;
		}

		public List<RequireAttention> getRequireAttention() {
			return requireAttention;
		}

		public void setRequireAttention(List<RequireAttention> requireAttention) {
			this.requireAttention = requireAttention;
		}

		public String getCreatedAt() {
			return createdAt;
		}

		public void setCreatedAt(String createdAt) {
			this.createdAt = createdAt;
		}

		public String getActivatedAt() {
			return activatedAt;
		}

		public void setActivatedAt(String activatedAt) {
			this.activatedAt = activatedAt;
		}

		public String getCreatedBy() {
			return createdBy;
		}

		public void setCreatedBy(String createdBy) {
			this.createdBy = createdBy;
		}

		public String getSlaEndTime() {
			return slaEndTime;
		}

		public void setSlaEndTime(String slaEndTime) {
			this.slaEndTime = slaEndTime;
		}

		public String getSlaStartTime() {
			return slaStartTime;
		}

		public void setSlaStartTime(String slaStartTime) {
			this.slaStartTime = slaStartTime;
		}

		public Boolean getIsCritical() {
			return isCritical;
		}

		public void setIsCritical(Boolean isCritical) {
			this.isCritical = isCritical;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Integer getTotalReqAttention() {
			return totalReqAttention;
		}

		public void setTotalReqAttention(Integer totalReqAttention) {
			this.totalReqAttention = totalReqAttention;
		}

		public Float getPerCentInstalled() {
			return perCentInstalled;
		}

		public void setPerCentInstalled(Float perCentInstalled) {
			this.perCentInstalled = perCentInstalled;
		}

		public Float getPerCentFailed() {
			return perCentFailed;
		}

		public void setPerCentFailed(Float perCentFailed) {
			this.perCentFailed = perCentFailed;
		}

	}

	/**
	 * One computer row. The counts are Integer fields that stay null until set, and groups is a
	 * single string, not a list.
	 */
	public static class Computer {
		String name;
		String groups;
		String os;
		Integer numInstalled;
		Integer numMissing;
		Integer numFailed;
		String vulnScan;
		String nextSlotStart;
		String nextSlotEnd;
		String exemption;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String group) {
			this.groups = group;
		}

		public String getOs() {
			return os;
		}

		public void setOs(String os) {
			this.os = os;
		}

		public Integer getNumInstalled() {
			return numInstalled;
		}

		public void setNumInstalled(Integer numInstalled) {
			this.numInstalled = numInstalled;
		}

		public Integer getNumMissing() {
			return numMissing;
		}

		public void setNumMissing(Integer numMissing) {
			this.numMissing = numMissing;
		}

		public Integer getNumFailed() {
			return numFailed;
		}

		public void setNumFailed(Integer numFailed) {
			this.numFailed = numFailed;
		}

		public String getVulnScan() {
			return vulnScan;
		}

		public void setVulnScan(String vulnScan) {
			this.vulnScan = vulnScan;
		}

		public String getNextSlotStart() {
			return nextSlotStart;
		}

		public void setNextSlotStart(String nextSlotStart) {
			this.nextSlotStart = nextSlotStart;
		}

		public String getNextSlotEnd() {
			return nextSlotEnd;
		}

		public void setNextSlotEnd(String nextSlotEnd) {
			this.nextSlotEnd = nextSlotEnd;
		}

		public String getExemption() {
			return exemption;
		}

		public void setExemption(String exemption) {
			this.exemption = exemption;
		}

	}

	/**
	 * One patch row, with installed, missing and failed counts and free text for action and
	 * approval status.
	 */
	public static class Patch {
		String title;
		Integer numInstalled;
		Integer numMissing;
		Integer numFailed;
		String action;
		String approvalStatus;

		public Integer getNumInstalled() {
			return numInstalled;
		}

		public void setNumInstalled(Integer numInstalled) {
			this.numInstalled = numInstalled;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Integer getNumMissing() {
			return numMissing;
		}

		public void setNumMissing(Integer numMissing) {
			this.numMissing = numMissing;
		}

		public Integer getNumFailed() {
			return numFailed;
		}

		public void setNumFailed(Integer numFailed) {
			this.numFailed = numFailed;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getApprovalStatus() {
			return approvalStatus;
		}

		public void setApprovalStatus(String approvalStatus) {
			this.approvalStatus = approvalStatus;
		}

	}

	/**
	 * A chart slice. The constructor boxes its primitive int into the Integer field. There is no
	 * no-argument constructor, so each instance is built with both values.
	 */
	public static class StatusData {
		String status;
		Integer amount;

		public StatusData(String status, int amount) {
			this.status = status;
			this.amount = amount;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Integer getAmount() {
			return amount;
		}

		public void setAmount(Integer amount) {
			this.amount = amount;
		}

	}

	/**
	 * One row for a computer that needs attention, holding the issue text and the computer's
	 * groups as a single string.
	 */
	public static class RequireAttention {
		String issue;
		String groups;
		String computerName;

		public String getIssue() {
			return issue;
		}

		public void setIssue(String issue) {
			this.issue = issue;
		}

		public String getGroups() {
			return groups;
		}

		public void setGroups(String group) {
			this.groups = group;
		}

		public String getComputerName() {
			return computerName;
		}

		public void setComputerName(String computerName) {
			this.computerName = computerName;
		}

	}

	/**
	 * Returns one fixed sample plan with id 7, constant dates and texts, and generated child
	 * lists.
	 */
	public static Collection<RpCompliance> getDataBeans() {
		RpCompliance rpCompliance = new RpCompliance();
		rpCompliance.setRpId(7L);
		rpCompliance.setRpName("Remediation plan 1");
		rpCompliance.setCreatedAt("21-Jun-2021 14:34");
		rpCompliance.setActivatedAt("21-Jun-2021 14:37");
		rpCompliance.setCreatedBy("Automatically");
		rpCompliance.setSlaEndTime("21-Aug-2021 14:37");
		rpCompliance.setComputers(populateComputers());
		rpCompliance.setStatus("Executing");
		rpCompliance.setIsCritical(Boolean.TRUE);
		rpCompliance.setIsEmergency(Boolean.TRUE);
		rpCompliance.setTotalReqAttention(123);
		rpCompliance.setPerCentInstalled(55.55f);
		rpCompliance.setPerCentFailed(0.145f);
		rpCompliance.setPatches(populatePatches());
		rpCompliance.setPatchesGraph(populatePatchesGraph());
		rpCompliance.setComputersGraph(populateComputersGraph());
		rpCompliance.setRequireAttention(populateRequireAttention());

		// The outer collection from Collections.singletonList cannot be resized, though the bean
		// and its lists stay mutable.
		return Collections.singletonList(rpCompliance);
	}

	private static List<Computer> populateComputers() {
		List<Computer> computers = new LinkedList<>();

		// Runs for i = 1 to 23, giving 23 computers. For i = 1 the row has installed 1, failed 0
		// and missing 2, with groups "Group 1, Group 3, Group 5".
		for (int i = 1; i < 24; i++) {
			Computer c = new Computer();
			c.setName("Computer " + i);
			c.setGroups("Group " + i + ", Group " + (i + 2) + ", Group " + (i + 4));
			c.setNumInstalled(i);
			c.setNumFailed(i - 1);
			c.setNumMissing(i + 1);
			c.setVulnScan("-");
			c.setOs("Debian Linux 10.5");
			c.setNextSlotEnd("Never");
			c.setNextSlotStart("16-Nov-2020 22:00 Asia/Jerusalem");
			c.setExemption(
					"Unsupported PowerShell Version, Wrong Repository Configuration, Other Stuff That Doesn't Work");
			computers.add(c);
		}

		return computers;
	}

	private static List<Patch> populatePatches() {
		List<Patch> patches = new LinkedList<>();

		// Runs for i = 1 to 30, giving 30 patches with the same count pattern as computers: i = 30
		// gives installed 30, failed 29 and missing 31. The index is appended to the title with no
		// space.
		for (int i = 1; i < 31; i++) {
			Patch p = new Patch();
			p.setTitle("Patch title which of course will be long" + i);
			p.setNumInstalled(i);
			p.setNumFailed(i - 1);
			p.setNumMissing(i + 1);
			p.setAction("Install");
			p.setApprovalStatus("Install");
			patches.add(p);
		}

		return patches;
	}

	private static List<StatusData> populatePatchesGraph() {
		List<StatusData> statusData = new LinkedList<>();

		// Three fixed slices that add up to 12; the computers graph below uses the same amounts.
		statusData.add(new StatusData("Applied", 2));
		statusData.add(new StatusData("Not Applied", 4));
		statusData.add(new StatusData("Failed", 6));

		return statusData;
	}

	private static List<StatusData> populateComputersGraph() {
		List<StatusData> statusData = new LinkedList<>();

		statusData.add(new StatusData("Compliant", 2));
		statusData.add(new StatusData("In Progress", 4));
		statusData.add(new StatusData("Non Compliant", 6));

		return statusData;
	}

	private static List<RequireAttention> populateRequireAttention() {
		String[] issues = new String[] { "Untested Endpoint", "Usupported PowerShell", "Wrong Repositories Configuration",
				"WSUS Communication problem", "Low Disk Space" };

		List<RequireAttention> computers = new LinkedList<>();

		for (int i = 1; i < 24; i++) {
			RequireAttention c = new RequireAttention();
			// i % 5 cycles through the five issues starting at index 1: i = 1 gives the second
			// entry and i = 5, 10, 15, 20 give the first. Over 23 rows the first and last issues
			// get four rows each and the other three get five.
			c.setIssue(issues[i % 5]);
			c.setGroups("Group " + i + ", Group " + (i + 2) + ", Group " + (i + 4));
			c.setComputerName("Computer " + i);
			computers.add(c);
		}

		return computers;
	}
}
