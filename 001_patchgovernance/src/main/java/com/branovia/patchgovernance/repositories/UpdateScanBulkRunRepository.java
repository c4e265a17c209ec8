/*
 * Finds, in one native SQL query, ids of connected endpoints due for an update scan. The OS list
 * is built from SupportedOsForMgmt and formatted into the query text together with a row limit. It
 * serves as the BulkRunRepository for that run type through the container-managed EntityManager.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.SupportedOsForMgmt;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

@Component
public class UpdateScanBulkRunRepository implements BulkRunRepository {

	@PersistenceContext
	protected EntityManager em;

	/**
	 * The bulk-run task join is limited to EP_UPDATE_SCAN, so brt.start_time IS NULL keeps
	 * endpoints with no such task or one not yet started. The discovery source join is limited to
	 * WSUS, so ds.id IS NULL means the computer's source is not WSUS. The %s and %d placeholders
	 * are filled by String.format.
	 */
	private static final String FIND_EP_QRY = "SELECT es.id "
			+ "FROM ENDPOINT_SERVER AS es "
			+ "LEFT JOIN BULK_RUN_TASK brt ON brt.endpoint_id = es.id AND brt.type = '" + BulkRunType.EP_UPDATE_SCAN + "' "
			+ "INNER JOIN PG_COMPUTER AS pgc ON pgc.endpoint_server_id = es.id "
			+ "LEFT OUTER JOIN DISCOVERY_SOURCE ds ON pgc.discovery_source_id = ds.id AND ds.endpoint_type = '" + DiscoverySourceType.WSUS + "' "
			+ "WHERE (pgc.discovery_source_id IS NULL OR ds.id IS NULL) AND es.vlink_state = 'CONNECTED' "
			+ "AND  es.os_name IN (VALUES %s) AND brt.start_time IS NULL LIMIT %d";

	public List<BigInteger> findEndpointIdNotStartedWithLimit(int limit) {
		// Each managed OS is expanded to itself and its child OS names, unsupported ones are
		// dropped, and each name is wrapped for a VALUES list. For example, the supported names A
		// and B give "('A'),('B')".
		final String osListAsValues = Arrays.stream(SupportedOsForMgmt.values())
				.map(SupportedOsForMgmt::getOsName)
				.map(OsName::getHierarchyToChildren)
				.flatMap(Collection::stream)
				.filter(OsName::isSupported)
				.map(os -> "('" + os.name() + "')")
				.collect(Collectors.joining(","));

		// The limit is formatted straight into the SQL as LIMIT n, and the raw result list is
		// returned unchecked as List<BigInteger>.
		return em.createNativeQuery(String.format(FIND_EP_QRY, osListAsValues, limit)).getResultList();
	}

}
