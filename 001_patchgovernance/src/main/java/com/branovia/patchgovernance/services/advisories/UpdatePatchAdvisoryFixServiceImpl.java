/*
 * Reads, saves and applies UpdatePatchAdvisoryFix records held in the repository. fix turns each
 * record into an AdvisoryDto with extractAdvisoryDto and resolves its UpdateOrigin by origin name.
 * It passes both to AdvisoryCollectionService and marks the record processed, and all records are
 * saved together at the end. The collection service is injected lazily, and origins come from the
 * AdvisorySupplierHelper bean selected by qualifier.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;
import com.branovia.patchgovernance.repositories.UpdatePatchAdvisoryFixRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class UpdatePatchAdvisoryFixServiceImpl implements UpdatePatchAdvisoryFixService {
    @Autowired
    private UpdatePatchAdvisoryFixRepository repository;
    @Autowired
    @Qualifier("AdvisorySupplierHelper")
    private AdvisorySupplierHelper advisorySupplierHelper;

    @Autowired
    @Lazy
    private AdvisoryCollectionService advisoryCollectionService;

    @Override
    @Transactional(readOnly=true)
    @PermitAll
    public List<UpdatePatchAdvisoryFix> getAllNotProcessed() {
        return repository.getAllByProcessedFalse();
    }

    @Override
    @Transactional(readOnly=true)
    @PermitAll
    public List<UpdatePatchAdvisoryFix> getByWrongAdvisoryId( final String updateId) {
        return repository.getByWrongAdvisoryId(updateId);
    }

    @Override
    @Transactional(readOnly=true)
    @PermitAll
    public UpdatePatchAdvisoryFix getByUpdateId(final String updateId) {
        return repository.getByUpdateId(updateId);
    }

    @Override
    @Transactional
    @PermitAll
    public void save(List<UpdatePatchAdvisoryFix> fixes) {
        repository.saveAll(fixes);
    }

    /**
     * Saves the advisory of every fix and marks the fixes as processed.
     *
     * @param fixes list of fixes to apply
     */
    @Override
    @Transactional
    @PermitAll
    public void fix(List<UpdatePatchAdvisoryFix> fixes) {
        // The origin is looked up again only when a fix's origin name differs from the previous
        // one, so origins A, A, B, A cost three lookups and grouping fixes by origin saves work.
        UpdateOrigin updateOrigin = null;
        for (UpdatePatchAdvisoryFix fix : fixes) {
            if (updateOrigin == null || !updateOrigin.getName().equals(fix.getOriginName())) {
                updateOrigin = extractUpdateOrigin(fix);
            }
            final AdvisoryDto dto = extractAdvisoryDto(fix);
            advisoryCollectionService.saveAdvisoryFromDto( dto, updateOrigin, true, fix.isVisible(), true);
            // Processed flags are set in memory and written by the single saveAll after the loop.
            fix.setProcessed(Boolean.TRUE);
        }
        repository.saveAll(fixes);
    }

    @Override
    @Transactional(readOnly=true)
    @PermitAll
    public AdvisoryDto extractAdvisoryDto(UpdatePatchAdvisoryFix updatePatchAdvisoryFix) {
        final AdvisoryDto dto = new AdvisoryDto();
        dto.setUpdateId(updatePatchAdvisoryFix.getUpdateId())
                .setInstallId(updatePatchAdvisoryFix.getInstallId())
                .setTitle(updatePatchAdvisoryFix.getTitle())
                .setOperationSystem(updatePatchAdvisoryFix.getOperationSystem())
                .setProduct(List.of(updatePatchAdvisoryFix.getProduct()))
                .setCategory(updatePatchAdvisoryFix.getCategory())
                .setSeverity(updatePatchAdvisoryFix.getSeverity())
                .setCreationTime(updatePatchAdvisoryFix.getCreationTime())
                .setInstalled(Boolean.FALSE);
        // packages holds 'name,version' pairs separated by ';'; limit 0 drops trailing empty
        // entries, so 'foo,1.0;bar,2:3,4;' yields two entries.
        final String[] packs = updatePatchAdvisoryFix.getPackages().split(";", 0);
        // Sized so the HashSet needs no resize at the default 0.75 load factor: 3 entries give a
        // capacity of 5.
        final Set<AdvisoryDto.Package> packages = new HashSet<>( (int) (packs.length / 0.75F) + 1);
        for (final String pack : packs) {
            // Limit 2 splits only at the first comma, so 'bar,2:3,4' gives name bar and version
            // '2:3,4'; each entry needs at least one comma because split[1] is read.
            final String[] split = pack.split(",",2);
            packages.add(new AdvisoryDto.Package().setName(split[0]).setVersion(split[1]));
        }

        return dto.setPackages(packages);
    }

    @Transactional(readOnly=true)
    @PermitAll
    public UpdateOrigin extractUpdateOrigin(UpdatePatchAdvisoryFix updatePatchAdvisoryFix) {
        return advisorySupplierHelper.getOrigin(updatePatchAdvisoryFix.getOriginName());
    }
}
