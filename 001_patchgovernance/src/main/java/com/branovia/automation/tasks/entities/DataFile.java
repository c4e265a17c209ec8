package com.branovia.automation.tasks.entities;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file sent along with a task run (the script reads it on the endpoint). Kept with the run;
 * {@code limited} marks a patch list that was cut to the amount limit.
 */
@Embeddable
@Getter
@Setter
@Accessors(chain = true)
public class DataFile {

    @Column(name = "data_file_name")
    private String name;

    @Column(name = "data_file_content", columnDefinition = "text")
    private String content;

    /** A wrapper, so a run without a data file keeps the column null. */
    @Column(name = "data_file_limited")
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Boolean limited;

    public boolean isLimited() {
        return Boolean.TRUE.equals(limited);
    }

    public DataFile setLimited(boolean limited) {
        this.limited = limited;
        return this;
    }

    public DataFile copy() {
        return new DataFile().setName(name).setContent(content).setLimited(isLimited());
    }
}
