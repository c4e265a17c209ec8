/*
 * Turns Windows update reports for one computer into ComputerUpdateStatus records from two
 * sources. A WSUS server's item list is resolved against known patches and saved in one batch
 * through UpdatesService. A single endpoint report is mapped and handed back to the caller without
 * being saved. Both paths share createComputerUpdateStatus, which maps the reported status text
 * onto EndpointUpdateStatus: outcomes that mean MISSING go through
 * ComputerIgnoredPatchesCache.setStatusConsideringIgnored, while installed outcomes are set
 * directly with setNotFailedStatus.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.pg.patchlimit.services.ComputerIgnoredPatchesCache;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputerUpdateStatusServiceImpl implements ComputerUpdateStatusService {

    private static final Logger log = LoggerFactory.getLogger(ComputerUpdateStatusServiceImpl.class);

    @Autowired
    private UpdatesService updatesService;

    @Autowired
    private ComputerIgnoredPatchesCache computerIgnoredPatchesCache;

    @Autowired
    private ComputerUpdateItemMapper computerUpdateItemMapper;

    /**
     * Builds every status first and then passes the whole list to updatesService in a single call;
     * items whose update id has no matching patch are left out of that list.
     */
    public void createWindowsWsusServerComputerUpdateStatuses(List<WindowsComputerUpdateItem> updatesItems,
                                                              PgComputer pgComputer) {
        List<ComputerUpdateStatus> computerUpdateStatuses = createWsusServerComputerUpdateStatuses(updatesItems, pgComputer);

        updatesService.updateComputerUpdateStatus(computerUpdateStatuses);
    }

    @Override
    public ComputerUpdateStatus createWindowsWsuslessUpdateStatus(EndpointUpdatesDto dto,
                                                                  PgComputer pgComputer,
                                                                  UpdatePatch updatePatch) {
        // Precondition: dto must not be null, because the status of the mapped item is read
        // straight away.
        WindowsComputerUpdateItem windowsComputerUpdateItem = computerUpdateItemMapper.mapFrom(dto);

        // Unlike the WSUS path, the result is tagged ENDPOINT and returned instead of being saved
        // here.
        return createComputerUpdateStatus(pgComputer,
                windowsComputerUpdateItem.getStatus(),
                updatePatch,
                ComputerUpdateStatusSource.ENDPOINT);
    }

    private List<ComputerUpdateStatus> createWsusServerComputerUpdateStatuses(List<WindowsComputerUpdateItem> updatesItems,
                                                                              PgComputer pgComputer) {
        List<ComputerUpdateStatus> computerUpdateStatuses = new ArrayList<>();

        for (WindowsComputerUpdateItem updatesItem : updatesItems) {
            String updateId = updatesItem.getUpdateId();
            // The WSUS update id is looked up as a patch uid; an unknown id gives null.
            UpdatePatch updatePatch = updatesService.readByUpdateUid(updateId);

            if (updatePatch == null) {
                log.warn("The update {} patch is not found", updateId);

                // Skipping instead of failing lets one unknown update leave the statuses of the
                // other items intact.
                continue;
            }

            ComputerUpdateStatus computerUpdateStatus = createComputerUpdateStatus(pgComputer,
                    updatesItem.getStatus(),
                    updatePatch,
                    ComputerUpdateStatusSource.WSUS);

            computerUpdateStatuses.add(computerUpdateStatus);
        }

        return computerUpdateStatuses;
    }

    /**
     * The status text is matched exactly, case included; for example "installed" in lower case
     * falls to the default branch and becomes MISSING.
     */
    private ComputerUpdateStatus createComputerUpdateStatus(PgComputer pgComputer,
                                                            String updateStatus,
                                                            UpdatePatch updatePatch,
                                                            ComputerUpdateStatusSource source) {
        ComputerUpdateStatus computerUpdateStatus = new ComputerUpdateStatus()
                .setComputer(pgComputer)
                .setUpdate(updatePatch)
                .setSource(source);

        // A null updateStatus throws NullPointerException here, because a switch on a String
        // dereferences it.
        switch (updateStatus) {
            case "Downloaded":
            case "NotInstalled": {
                computerIgnoredPatchesCache.setStatusConsideringIgnored(computerUpdateStatus, EndpointUpdateStatus.MISSING);

                break;
            }

            // A pending reboot already counts as INSTALLED.
            case "InstalledPendingReboot":
            case "Installed": {
                computerUpdateStatus.setNotFailedStatus(EndpointUpdateStatus.INSTALLED);

                break;
            }

            case "Failed": {
                // Failed is recorded as MISSING, with INSTALL_FAILED set as the failure reason on
                // the object the cache call returns.
                computerIgnoredPatchesCache.setStatusConsideringIgnored(computerUpdateStatus, EndpointUpdateStatus.MISSING)
                        .setFailure(EndpointUpdateFailureReason.INSTALL_FAILED);

                break;
            }

            // Any other text is treated like NotInstalled and is logged as an error, so unexpected
            // values show up in the logs.
            default: {
                computerIgnoredPatchesCache.setStatusConsideringIgnored(computerUpdateStatus, EndpointUpdateStatus.MISSING);

                log.error("Received not expected {} status", updateStatus);

                break;
            }
        }

        return computerUpdateStatus;
    }
}
