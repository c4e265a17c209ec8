package com.branovia.event;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/** A patching round of a remediation plan ended on a computer (the activity holds the script's result). */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class PatchingFinishedEvent {

    private RemediationPlan remediationPlan;

    private PgComputer computer;

    private AutomationTaskActivity taskActivity;
}
