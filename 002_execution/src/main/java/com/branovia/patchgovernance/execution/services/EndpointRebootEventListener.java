/*
 * Handles endpoint reboot events by adding or removing a pending-reboot suspension on the
 * patch-governance computers linked to the event's endpoint server. An ADD event suspends each
 * matching computer from now for a fixed number of minutes, unless it already has a suspension
 * with another reason. A DELETE event removes a suspension only when its reason is PENDING_REBOOT.
 * Other event types and events without an object do nothing.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventLogger;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.SuspensionAction;
import com.branovia.patchgovernance.entities.SuspensionReason;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.services.PgComputerService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EndpointRebootEventListener {
	
	Logger log = LoggerFactory.getLogger(EndpointRebootEventListener.class);
	
	@Autowired
	private PgComputerService computerService;
	
	@Autowired
	private TimeService timeService;
	
	/**
	 * With Spring async support enabled, the handler runs on a task executor, so the code that
	 * publishes the event does not wait for the suspension update.
	 */
	@EventListener
	@Async
	public void onRebootEvent(EndpointRebootEvent event) {
       EventLogger.get().info("Event: " + event);
       if (event.getObject() == null) {
    	   log.warn("EndpointRebootEvent without endpoint");
    	   return;
       }
       // The event object is cast to EndpointServer, so an object of another type fails here with
       // ClassCastException.
       List<PgComputer> computers = this.computerService.readByEndpointServer((EndpointServer) event.getObject());
       // Zero or several matches are only logged; the loop below then handles every match, or
       // none.
       if (computers.size() > 1) {
    	   log.warn("More then one computers ({}) found for the endpoint server: {}", computers.size(), event.getObject());
       } else if (computers.isEmpty()) {
    	   log.warn("No computer found for the endpoint server: {}", event.getObject());
       }
       for (PgComputer computer : computers) {
    	   switch (event.getType()) {
    	   
    	   case ADD:
    		    // CMD tasks get 4320 minutes (three days), and every other task type gets 90. For
    		    // example, a non-CMD event at 10:00 gives a window ending at 11:30.
    		    int suspensionDurationMin = AutomationTaskType.CMD == event.getTaskType() ? 4320 : 90;
    		   
    		   	ComputerSuspension suspension = computer.getSuspension();
                // An existing PENDING_REBOOT suspension does not block the update, so a repeated
                // ADD restarts the window from now. A suspension with any other reason is left
                // unchanged.
                if (suspension != null && SuspensionReason.PENDING_REBOOT != suspension.getReason()) {
                    log.warn("Suspension of type {} is set, NOT changing to {}", //
                    		suspension.getReason(), SuspensionReason.PENDING_REBOOT);
                } else {
                	// The start comes from TimeService rather than the system clock, so the window
                	// follows whatever time that service reports.
                	Date now = this.timeService.readCurrentDate();
					this.computerService.updateSuspensionWindowToComputers(//
                    		new ComputerSuspension()
                            .setAction(SuspensionAction.SUSPEND)
                            .setReason(SuspensionReason.PENDING_REBOOT)
                            .setFromDate(now)
                            .setToDate(DateUtils.addMinutes(now, suspensionDurationMin))
                            .setType(SuspensionType.BETWEEN_DATES) //
                     , Collections.singletonList(computer));
                }
    			break;
    	   
    	   case DELETE:
    		   ComputerSuspension suspensionToDelete = computer.getSuspension();
    		   if (suspensionToDelete != null) {
    			   if (SuspensionReason.PENDING_REBOOT == suspensionToDelete.getReason()) {
    				   // null is passed as the suspension for this single computer; this happens
    				   // only after the reason check above.
    				   this.computerService.updateSuspensionWindowToComputers(null, Collections.singletonList(computer));
    			   } else {
    				   log.warn("Suspension of type {} is set, NOT deleting", suspensionToDelete.getReason());
    			   }
    		   }
    		   break;
    	   // Other event types leave the computer untouched.
    	   default:
    	   }
       }
	}

}
