package com.branovia.patchgovernance.services;

import lombok.Setter;
import lombok.experimental.Accessors;

/** Which lazy associations of an update (patch) a read loads before its transaction ends. */
@Setter
@Accessors(chain = true)
public class FetchPatchComponentsCfg {

    boolean os;
    boolean score;
    boolean cve;
    boolean kbArticle;
    boolean product;
    boolean productFamily;
    boolean dependency;
    boolean supersession;
    boolean origin;
    boolean remediationPlanStatus;
    boolean computerStatuses;
}
