/*
 * Each implementation names its OS and returns an update patch's CVE identifiers, fetched through
 * the given HTTP client.
 */
package com.branovia.patchgovernance.services.cvefetch;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import java.util.Set;

public interface CveFetcher {

    OsName getApplicableForOs();
    Set<String> getCves(UpdatePatch updatePatch, BranoviaHttpClient httpClient) throws Exception;
}
