/*
 * Supplies "computerOsMapping.json" as the resource name that the inherited
 * AbstractOsPropertiesNormalizer logic requests through getResourceName.
 */
package com.branovia.patchgovernance.utils;

import com.branovia.os.AbstractOsPropertiesNormalizer;
import com.branovia.os.OsPropertiesNormalizer;

import org.springframework.stereotype.Component;

@Component
public final class PgComputerOsPropertiesNormalizer extends AbstractOsPropertiesNormalizer implements OsPropertiesNormalizer {
    @Override
    protected String getResourceName() {
        return "computerOsMapping.json";
    }
}
