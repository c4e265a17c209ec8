/*
 * Embeddable value holding three notification kinds, completion, activation and cancellation, each
 * as a send flag, an address list text and a from-setup flag, stored as columns of the embedding
 * entity. copyValues overwrites every field from another instance and isSameValues compares all
 * nine with null-aware equality, so a field added here must be added to both methods.
 */
package com.branovia.patchgovernance.entities;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/** E-mail notification settings of a plan or an auto-plan rule (comma-separated address lists). */
@Embeddable
@Getter
@Setter
public class RemediationPlanNotification {

    /**
     * Boolean objects rather than primitives, so null means unset and stays distinct from false
     * both in the stored column and in isSameValues.
     */
    private Boolean sendCompletionNotification;

    /**
     * The 4000-character length covers the whole comma-separated list, not each address.
     */
    @Column(length = 4000)
    private String completionNotificationEmails;

    private Boolean completionNotificationFromSetup;

    private Boolean sendActivationNotification;

    @Column(length = 4000)
    private String activationNotificationEmails;

    private Boolean activationNotificationFromSetup;

    private Boolean sendCancellationNotification;

    @Column(length = 4000)
    private String cancellationNotificationEmails;

    private Boolean cancellationNotificationFromSetup;

    /**
     * Copies all nine fields one by one, so both instances then refer to the same String and
     * Boolean objects; a null other throws NullPointerException on the first read.
     */
    public void copyValues(RemediationPlanNotification other) {
        sendCompletionNotification = other.sendCompletionNotification;
        completionNotificationEmails = other.completionNotificationEmails;
        completionNotificationFromSetup = other.completionNotificationFromSetup;
        sendActivationNotification = other.sendActivationNotification;
        activationNotificationEmails = other.activationNotificationEmails;
        activationNotificationFromSetup = other.activationNotificationFromSetup;
        sendCancellationNotification = other.sendCancellationNotification;
        cancellationNotificationEmails = other.cancellationNotificationEmails;
        cancellationNotificationFromSetup = other.cancellationNotificationFromSetup;
    }

    /**
     * Returns false for null, otherwise true only when all nine fields match under Objects.equals,
     * where null equals null. Example: both sides with sendCompletionNotification null and the
     * rest equal gives true, while null on one side and false on the other gives false.
     */
    public boolean isSameValues(RemediationPlanNotification other) {
        return other != null
                && Objects.equals(sendCompletionNotification, other.sendCompletionNotification)
                && Objects.equals(completionNotificationEmails, other.completionNotificationEmails)
                && Objects.equals(completionNotificationFromSetup, other.completionNotificationFromSetup)
                && Objects.equals(sendActivationNotification, other.sendActivationNotification)
                && Objects.equals(activationNotificationEmails, other.activationNotificationEmails)
                && Objects.equals(activationNotificationFromSetup, other.activationNotificationFromSetup)
                && Objects.equals(sendCancellationNotification, other.sendCancellationNotification)
                && Objects.equals(cancellationNotificationEmails, other.cancellationNotificationEmails)
                && Objects.equals(cancellationNotificationFromSetup, other.cancellationNotificationFromSetup);
    }
}
