package com.branovia.patchgovernance.endpoints;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.test.IntegrationTest;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/** Platform rows (discovery sources, endpoints) written with SQL, as the platform would, and waiting for async work. */
abstract class EndpointsTestBase extends IntegrationTest {

    @Autowired
    protected PgComputerService computerService;

    @Autowired
    protected EndpointServerService endpointServerService;

    @Autowired
    protected TransactionTemplate tx;

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    protected long discoverySource(String type, Long wsusEndpointId) {
        long id = nextId("discovery_source");
        jdbc.update("insert into discovery_source(id, endpoint_type, name, endpoint_server_id) values (?, ?, ?, ?)",
                id, type, unique("ds"), wsusEndpointId);
        return id;
    }

    /** An endpoint named name (DNS name name.corp.test) with one unique address, powered on. */
    protected long endpoint(String name, String osFamily, String osName, boolean connected, Long discoverySourceId) {
        long id = nextId("endpoint_server");
        String ip = "10." + (id / 65536 % 256) + "." + (id / 256 % 256) + "." + (id % 256);
        jdbc.update("insert into endpoint_server(id, name, host_name, dns_name, ip, os_family, os_name, vlink_state,"
                        + " vlink_status, power_state, status, discovery_source_id) values (?, ?, ?, ?, ?, ?, ?, ?, 'INSTALLED', 'ON', 'OK', ?)",
                id, name, name, name + ".corp.test", ip, osFamily, osName, connected ? "CONNECTED" : "NOT_CONNECTED",
                discoverySourceId);
        jdbc.update("insert into endpoint_server_ips(endpoint_server_id, ip_order, ip_address) values (?, 0, ?)", id, ip);
        return id;
    }

    /**
     * The endpoint's pg computer, found or created the way endpoint creation and the initializer do it, then
     * refreshed from the endpoint as on its first change (which names the computer).
     */
    protected long computerOf(long endpointId) {
        long id = tx.execute(s -> computerService.findOrCreatePgComputer(endpointServerService.readNotSecured(endpointId), false).getId());
        computerService.updateComputerFromEndpoint(endpointServerService.readNotSecured(endpointId));
        return id;
    }

    protected int count(String sql, Object... args) {
        return jdbc.queryForObject("select count(*) from " + sql, Integer.class, args);
    }
}
