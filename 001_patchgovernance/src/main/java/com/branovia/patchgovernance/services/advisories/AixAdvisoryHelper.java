/*
 * Declares parsers that take an AIX update uid and return its category, OS, TL, SP or time parts
 * as strings, plus a title builder.
 */
package com.branovia.patchgovernance.services.advisories;

import org.slf4j.Logger;

// Reads the parts of an AIX update uid ("<category>-<os><tl><sp>...-<yyww>").
public interface AixAdvisoryHelper {

    String buildTitle(String os, String uid);

    String extractTlSp(String uid);

    String extractCategory(String uid);

    String extractReadableOs(String uid);

    String extractTl(String uid);

    String extractTime(String uid, Logger log);

    String getOsTlSp(String uid);

    String extractPureUid(String uid);
}
