package com.branovia.bulkrun;

import java.math.BigInteger;
import java.util.List;

/** Finds the endpoints of one kind of bulk run that are due (no started run row). */
public interface BulkRunRepository {

    List<BigInteger> findEndpointIdNotStartedWithLimit(int limit);
}
