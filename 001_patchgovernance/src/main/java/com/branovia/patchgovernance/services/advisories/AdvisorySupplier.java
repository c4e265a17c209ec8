package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

// A source of advisories polled by AdvisoryCollectionJob.
public interface AdvisorySupplier {

    void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException;

    UpdateOrigin getOrigin();

    String getSupplierName();

    boolean hasToRun();

    default boolean hasToReinitPackages() {
        return false;
    }

    default boolean isAdvisoryVisible() {
        return true;
    }

    /**
     * Suppliers that report their origin's full list of uids keep the consumer and hand it that
     * list; suppliers reporting only new advisories have nothing to clean and ignore it.
     */
    default void onCleanObsolete(Consumer<Pair<UpdateOrigin, List<String>>> onCleanConsumer) {
    }
}
