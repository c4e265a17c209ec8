/*
 * Gives the updates tests helpers over the shared jdbc template. computer inserts an endpoint
 * server together with its managed pg_computer row, and config replaces configuration items
 * through ConfigurationService. The remaining helpers read or delete pg_update rows by uid.
 */
package com.branovia.patchgovernance.updates;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.patchgovernance.test.IntegrationTest;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/** Rows of the outside platform and look-ups the tests of the updates area share. */
abstract class UpdatesTestSupport extends IntegrationTest {

    @Autowired
    protected ConfigurationService configurationService;

    /** A managed computer on a connected endpoint server of the OS; returns the endpoint server id. */
    protected long computer(String name, String os) {
        long endpointId = nextId("endpoint_server");
        jdbc.update("insert into endpoint_server(id, name, host_name, ip, os_name, status, vlink_state, vlink_status, power_state)"
                + " values (?, ?, ?, ?, ?, 'OK', 'CONNECTED', 'INSTALLED', 'ON')", endpointId, name, name, "10.9.9." + endpointId % 250, os);
        // The computer uses name as both ep_name and uid and points at the server through
        // endpoint_server_id, which is how tests get its id from the returned value. Every
        // maintenance-window and disk flag starts false.
        jdbc.update("insert into pg_computer(id, ep_name, uid, os_name, deleted, managed_by, endpoint_server_id,"
                + " maintenance_window_required_cached, awaiting_maintenance_window_cached, maintenance_window_expired_cached, maintenance_window_no_entry, maintenance_window_timeout, low_disk_space_cached)"
                + " values (?, ?, ?, ?, false, 'MANAGED', ?, false, false, false, false, false, false)", nextId("pg_computer"), name, name, os, endpointId);
        return endpointId;
    }

    /** Sets a configuration item; null removes it. */
    protected void config(String key, String value) {
        // Deleting before creating replaces any existing value, and with a null value it leaves
        // the key unset.
        configurationService.delete(key);
        if (value != null) {
            configurationService.create(key, value);
        }
    }

    /**
     * Gives null when no configuration exists for the key.
     */
    protected String config(String key) {
        Configuration configuration = configurationService.readByKey(key);
        return configuration == null ? null : configuration.getValue();
    }

    protected void deleteUpdates(String... uids) {
        for (String uid : uids) {
            // A uid without a row deletes nothing.
            jdbc.update("delete from pg_update where update_uid = ?", uid);
        }
    }

    /** "name version epoch os" of each package linked to the update. */
    protected Set<String> packages(String uid) {
        // Each linked package becomes one concatenated string, and the set drops duplicates and
        // ignores order. Under SQL concatenation rules, a null column makes that whole string
        // null.
        return new HashSet<>(jdbc.queryForList("select p.name || ' ' || p.version || ' ' || p.epoch || ' ' || p.os_name"
                + " from pg_computer_package p join pg_update_to_package x on x.package_id = p.id"
                + " join pg_update u on u.id = x.update_id where u.update_uid = ?", String.class, uid));
    }

    protected boolean exists(String uid) {
        // A count is used rather than a single-row query, so neither absence nor duplicate uids
        // throws.
        return jdbc.queryForObject("select count(*) from pg_update where update_uid = ?", Integer.class, uid) > 0;
    }
}
