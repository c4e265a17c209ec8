/*
 * Declares a single no-argument call that scans computers for updates.
 */
package com.branovia.patchgovernance.services;


public interface EndpointsUpdateScanService {

    void scanComputersForUpdates();
}
