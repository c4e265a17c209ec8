/*
 * Repairs stored advisory fixes once, during bean initialization, inside a transaction from the
 * executor. Each fix that has not been processed has its wrong advisory and its target update
 * looked up by update uid, and their visibility decides the outcome. When the wrong advisory has
 * no update, the fix is only marked processed and saved. All other fixes get a visibility flag and
 * go to the service's fix call in one batch.
 */
package com.branovia.patchgovernance.services;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;
import com.branovia.patchgovernance.services.advisories.UpdatePatchAdvisoryFixService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdatePatchAdvisoryFixer {

    @Autowired
    private UpdatePatchAdvisoryFixService service;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private TransactionalExecutor executor;

    @PostConstruct
    private void init() {
        executor.execute(this::process);
    }

    private void process() {
        List<UpdatePatchAdvisoryFix> notProcessed = service.getAllNotProcessed();
        if (notProcessed.isEmpty()) {
            return;
        }
        List<UpdatePatchAdvisoryFix> fixes = new LinkedList<>();
        List<UpdatePatchAdvisoryFix> notCollected = new LinkedList<>();
        // Caches each uid lookup: the visibility of a found update, or null for a missing update.
        // Repeated uids in the batch therefore query updatesService only once, and containsKey
        // tells a cached null apart from a uid not yet looked up.
        Map<String, Boolean> map = new HashMap<>();
        for (UpdatePatchAdvisoryFix fix : notProcessed) {
            if (!map.containsKey(fix.getWrongAdvisoryId())) {
                UpdatePatch updatePatch = updatesService.readByUpdateUid(fix.getWrongAdvisoryId());
                map.put(fix.getWrongAdvisoryId(), updatePatch != null ? Boolean.TRUE.equals(updatePatch.getVisible()) : null);
            }
            Boolean wrongAdvisoryVisible = map.get(fix.getWrongAdvisoryId());
            if (wrongAdvisoryVisible == null) {
                notCollected.add(fix.setProcessed(Boolean.TRUE));
                continue;
            }
            if (!map.containsKey(fix.getUpdateId())) {
                UpdatePatch updatePatch = updatesService.readByUpdateUid(fix.getUpdateId());
                map.put(fix.getUpdateId(), updatePatch != null ? Boolean.TRUE.equals(updatePatch.getVisible()) : null);
            }
            Boolean updateVisible = map.get(fix.getUpdateId());
            // The target update's visibility takes priority. If the target update is missing, the
            // wrong advisory's visibility is used, so a visible wrong advisory with a missing
            // target gives true, while a hidden target gives false.
            fixes.add(fix.setVisible(updateVisible == null ? wrongAdvisoryVisible : updateVisible));
        }

        if (!notCollected.isEmpty()) {
            service.save(notCollected);
        }
        if (!fixes.isEmpty()) {
            service.fix(fixes);
        }
    }

}
