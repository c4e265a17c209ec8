package com.branovia.licence.management.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/** Whether the installation is restricted to trial use, and why. */
@Getter
@AllArgsConstructor
@ToString
public class TrialRestrictionDto {
    private final boolean restricted;
    private final String reason;
}
