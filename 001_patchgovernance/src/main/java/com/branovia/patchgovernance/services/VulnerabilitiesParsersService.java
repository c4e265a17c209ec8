/*
 * Declares access to the vulnerability parsers and providers. It also declares importing an
 * uploaded file into PgComputer records, the tasks run after an import, and clearing data per
 * provider.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.utils.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import org.springframework.web.multipart.MultipartFile;

public interface VulnerabilitiesParsersService {

    Map<String, PgVulnerabilityParser> getPgVulnerabilityParsers();
    Collection<VulnerabilityProviderDto> getVulnerabilityProviders();
    /**
     * Returns the parsed computers and an Exception together in a Pair, while also declaring
     * IOException and PermissionException.
     */
    Pair<Collection<PgComputer>, Exception> parseFile(MultipartFile file, String name, String type) throws IOException, PermissionException;
    void postImportTasks(Collection<PgComputer> computers);
    Collection<PgComputer> clearDataByProviderName(String providerName) throws IOException, PermissionException;
    void deleteAllByComputerManagementAndEmptyParsers();
}
