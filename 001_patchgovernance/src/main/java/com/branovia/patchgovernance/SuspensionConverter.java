/*
 * toEntity turns a DTO into a user suspension and rejects a BETWEEN_DATES range whose end is not
 * after its start. toSuspensionDto renders a computer's suspension, or an UNSUSPEND entry when it
 * has none, back as text. Dates are read in the DTO's time zone when one is given and written in
 * the JVM default zone, whose ID the DTO reports.
 */
package com.branovia.patchgovernance;

import com.branovia.patchgovernance.dtos.ComputerSuspensionDto;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.SuspensionAction;
import com.branovia.patchgovernance.entities.SuspensionReason;
import com.branovia.patchgovernance.entities.SuspensionType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Converts computer suspensions between the REST form (dates as 'yyyy/MM/dd[ HH:mm]' text) and the entity. */
@Component
public class SuspensionConverter {

    /**
     * A text longer than DATE_FORMAT's ten characters is parsed with this pattern, which includes
     * the time.
     */
    private static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
    private static final String DATE_FORMAT = "yyyy/MM/dd";

    /** A null DTO or an UNSUSPEND action gives null, which removes the suspension. */
    public ComputerSuspension toEntity(ComputerSuspensionDto dto) throws ParseException {
        // An empty action gives null as well.
        if (dto == null || StringUtils.isEmpty(dto.getAction()) || SuspensionAction.UNSUSPEND.name().equals(dto.getAction())) {
            return null;
        }
        ComputerSuspension suspension = new ComputerSuspension();
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a missing one; the same holds for type on the next line.
        suspension.setAction(SuspensionAction.valueOf(dto.getAction()));
        suspension.setType(SuspensionType.valueOf(dto.getType()));
        // The DTO's reason is never read, so every suspension built here is a user suspension.
        suspension.setReason(SuspensionReason.USER_SUSPENSION);
        // A missing count is stored as 0.
        suspension.setSkipNextMaintenanceQty(dto.getSkipNextMaintenanceQty() == null ? 0 : dto.getSkipNextMaintenanceQty());
        if (SuspensionType.BETWEEN_DATES == suspension.getType()) {
            suspension.setFromDate(parse(dto.getFromDate(), dto.getTimeZone()));
            suspension.setToDate(parse(dto.getToDate(), dto.getTimeZone()));
            // The end must be strictly after the start, so a range that gives the same instant
            // twice is rejected, as is a range with either bound missing.
            if (suspension.getFromDate() == null || suspension.getToDate() == null || !suspension.getToDate().after(suspension.getFromDate())) {
                throw new IllegalArgumentException("Suspension needs a start date before its end date");
            }
        }
        return suspension;
    }

    /** The computer's current suspension, or an UNSUSPEND entry when it has none. */
    public ComputerSuspensionDto toSuspensionDto(PgComputer computer) {
        ComputerSuspensionDto dto = new ComputerSuspensionDto()
                .setComputerId(computer.getId())
                .setEndpointName(computer.getEndpointName());
        ComputerSuspension s = computer.getSuspension();
        if (s == null) {
            return dto.setAction(SuspensionAction.UNSUSPEND.name());
        }
        // No time zone is set, so dates are formatted in the JVM default zone.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT);
        // A stored suspension with no action is reported as SUSPEND.
        return dto.setAction(s.getAction() == null ? SuspensionAction.SUSPEND.name() : s.getAction().name())
                .setType(s.getType() == null ? null : s.getType().name())
                .setReason(s.getReason() == null ? null : s.getReason().name())
                .setTimeZone(format.getTimeZone().getID())
                .setFromDate(s.getFromDate() == null ? null : format.format(s.getFromDate()))
                .setToDate(s.getToDate() == null ? null : format.format(s.getToDate()))
                .setSkipNextMaintenanceQty(s.getSkipNextMaintenanceQty());
    }

    private Date parse(String text, String timeZone) throws ParseException {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        // The length of the trimmed text picks the pattern. Ten characters use the date pattern,
        // so the time is midnight in the chosen zone; a sixteen-character text with hours and
        // minutes uses the date-time pattern.
        SimpleDateFormat format = new SimpleDateFormat(value.length() > DATE_FORMAT.length() ? DATE_TIME_FORMAT : DATE_FORMAT);
        // Non-lenient, so a month of 13 or a day of 32 throws ParseException instead of rolling
        // over into the next month or year.
        format.setLenient(false);
        // A blank zone keeps the JVM default. TimeZone.getTimeZone returns GMT for an ID it does
        // not know.
        if (StringUtils.isNotBlank(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.parse(value);
    }
}
