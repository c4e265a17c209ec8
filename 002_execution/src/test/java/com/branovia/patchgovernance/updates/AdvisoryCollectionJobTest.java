/*
 * Drives advisory collection against canned pages served by the advisory proxy. Each test checks
 * what lands in the update tables and in the configuration keys that record progress. Helpers of
 * UpdatesTestSupport set up managed computers, set or read configuration keys, and read packages
 * as "name version epoch OS". One test runs the whole job twice; the others call one supplier
 * directly and steer it through its date and last-seen keys, or replay a row of
 * pg_update_patch_advisory_fix.
 */
package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.services.UpdatePatchAdvisoryFixer;
import com.branovia.patchgovernance.services.advisories.AdvisoryCollectionJob;
import com.branovia.patchgovernance.services.advisories.AdvisoryCollectionService;
import com.branovia.patchgovernance.services.advisories.AdvisorySupplierHelper;
import com.branovia.patchgovernance.services.advisories.AdvisoryUbuntuUsnFromApiHelper;
import com.branovia.patchgovernance.services.advisories.ThirdPartyNewerCentOsAdvisorySupplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.util.ReflectionTestUtils;

/** Advisory collection from the web sources (answered by the proxy stand-in from updates/proxy). */
class AdvisoryCollectionJobTest extends UpdatesTestSupport {

    /**
     * Advisory ids present in the proxy data, deleted before the full run so every row checked
     * comes from that run.
     */
    private static final String[] UIDS = {"CESA-2024:0101", "CEBA-2024:0102", "CEBA-2024:0050", "CEBA-2024:0060",
            "USN-6578-1", "SUSE-SU-2019:0001-1", "SUSE-RU-2019:0002-1", "DSA 4840-1", "DSA 4841-1", "CESA-2021:1234"};

    @Autowired
    private AdvisoryCollectionJob job;
    @Autowired
    private AdvisoryCollectionService collectionService;
    @Autowired
    private UpdatePatchAdvisoryFixer fixer;
    @Autowired
    @Qualifier("AdvisorySupplierHelper")
    private AdvisorySupplierHelper supplierHelper;
    @Autowired
    private AdvisoryUbuntuUsnFromApiHelper ubuntuApiHelper;
    @Autowired
    private ThirdPartyNewerCentOsAdvisorySupplier thirdPartySupplier;

    @Test
    void collectsAdvisoriesOfTheManagedOperatingSystems() {
        // One managed computer per OS; the name is made unique with a sequence value.
        for (String os : new String[] {"LINUX_CENTOS_7_X", "LINUX_CENTOS_8_X", "LINUX_DEBIAN_11", "LINUX_UBUNTU_22_04", "LINUX_SUSE_11"}) {
            computer("adv-" + os + "-" + nextId("endpoint_server"), os);
        }
        deleteUpdates(UIDS);
        // Last-seen markers are emptied so the lists are read again.
        for (String list : new String[] {"centos", "suse", "ubuntu.usn"}) {
            config("advisory.collect." + list + ".last-seen-announce", "");
        }
        // Asserted back to false after the run, so the job clears this flag once it has rebuilt
        // the packages.
        config("advisory.collect.centos.reinit-packages", "true");
        // Starts the Debian reader at a year prefix; after the run the marker names the last page
        // read.
        config("advisory.collect.debian.dsa.last-seen-announce", "2020/");
        // These CentOS CR and errata-file keys are cleared, so neither reader is held back by
        // earlier state.
        for (String key : new String[] {"centos.cr.last-actual-announce.7", "centos.cr.last-seen-announce.7",
                "centos.newer.file.date", "centos.newer.success.date"}) {
            config("advisory.collect." + key, null);
        }

        job.run();
        // Running twice checks that repeat reads neither duplicate packages nor add origin links;
        // see the count check at the end.
        job.run(); // reads the last seen files again

        // CentOS 7 only, no i686 package, replies skipped; CR advisories up to the release announcement
        assertThat(packages("CESA-2024:0101")).containsExactlyInAnyOrder(
                "openssl 1.0.2k-26.el7_9 0 LINUX_CENTOS_7_X", "openssl-libs 1.0.2k-26.el7_9 0 LINUX_CENTOS_7_X");
        assertThat(packages("CEBA-2024:0050")).containsExactly("glibc 2.17-326.el7_9 0 LINUX_CENTOS_7_X");
        // Advisories beyond what the reader accepts are not stored at all.
        assertThat(exists("CEBA-2024:0102") || exists("CEBA-2024:0060")).isFalse();
        assertThat(config("advisory.collect.centos.cr.last-seen-announce.7")).isEqualTo("12-Feb-2024 09:30");
        assertThat(config("advisory.collect.centos.last-seen-announce")).isEqualTo("2024-March.txt");
        assertThat(config("advisory.collect.centos.reinit-packages")).isEqualTo("false");
        // Ubuntu LTS releases with epochs, a name with its version on the next line; interim releases and
        // Livepatch notices skipped
        assertThat(packages("USN-6578-1")).containsExactlyInAnyOrder("libssl3 3.0.2-0ubuntu1.12 0 LINUX_UBUNTU_22_04",
                "openssl 3.0.2-0ubuntu1.12 0 LINUX_UBUNTU_22_04", "libssl1.1 1.1.1f-1ubuntu2.21 1 LINUX_UBUNTU_20_04");
        // CVEs are stored in pg_cve against the update's id.
        assertThat(jdbc.queryForList("select c.name from pg_cve c join pg_update u on u.id = c.update_id where u.update_uid = 'USN-6578-1'",
                String.class)).containsExactlyInAnyOrder("CVE-2023-5678", "CVE-2023-6129");
        // SUSE 11 keeps the patch names as install ids
        assertThat(jdbc.queryForList("select i.install_id from pg_update_install_id i join pg_update u on u.id = i.update_id"
                + " where u.update_uid = 'SUSE-SU-2019:0001-1'", String.class))
                .containsExactlyInAnyOrder("slessp4-openssl-13934=1", "sdksp4-openssl-13934=1");
        // The SUSE RU advisory is not stored.
        assertThat(exists("SUSE-RU-2019:0002-1")).isFalse();
        // Debian: bullseye only, the package named by the advisory
        assertThat(packages("DSA 4840-1")).containsExactly("wpa 2.9.0-21+deb11u1 2 LINUX_DEBIAN_11");
        assertThat(exists("DSA 4841-1")).isFalse();
        assertThat(config("advisory.collect.debian.dsa.last-seen-announce")).isEqualTo("2021/msg00002.html");
        // third-party errata file: CentOS 8 only, hidden
        assertThat(packages("CESA-2021:1234")).containsExactlyInAnyOrder(
                "openssl 1.1.1g-15.el8_3 0 LINUX_CENTOS_8_X", "openssl-perl 1.1.1g-15.el8_3 0 LINUX_CENTOS_8_X");
        // Updates from the third-party errata file are stored with visible false.
        assertThat(jdbc.queryForObject("select visible from pg_update where update_uid = 'CESA-2021:1234'", Boolean.class)).isFalse();
        // the second run adds no second link to the same origin
        assertThat(jdbc.queryForList("select count(*) from pg_update_to_origin x join pg_update u on u.id = x.update_id"
                + " where u.update_uid in ('CESA-2024:0101', 'USN-6578-1', 'DSA 4840-1') group by u.id", Integer.class))
                .containsExactly(1, 1, 1);
    }

    @Test
    void downloadsTheErrataFileAgainOnlyWhenItChanged() throws Exception {
        // The supplier hands each advisory to the consumer; collecting them in a list lets the
        // test count them.
        List<AdvisoryDto> advisories = new ArrayList<>();
        // The file date is now and the success date is 0, so the file counts as unchanged and
        // nothing is delivered.
        config("advisory.collect.centos.newer.file.date", String.valueOf(System.currentTimeMillis()));
        config("advisory.collect.centos.newer.success.date", "0");
        thirdPartySupplier.getAdvisories(advisories::add);
        assertThat(advisories).isEmpty();

        // With both dates at 0, the file is downloaded and its one advisory delivered, and
        // file.date is then set to a positive value.
        config("advisory.collect.centos.newer.file.date", "0");
        config("advisory.collect.centos.newer.success.date", "0");
        thirdPartySupplier.getAdvisories(advisories::add);
        assertThat(advisories).extracting(AdvisoryDto::getUpdateId, AdvisoryDto::getOperationSystem, AdvisoryDto::getSeverity)
                .containsExactly(tuple("CESA-2021:1234", "CentOS 8.0", "Important"));
        assertThat(Long.parseLong(config("advisory.collect.centos.newer.file.date"))).isPositive();

        // a run within a day of the last success skips the file and keeps that success date
        String dayAgo = String.valueOf(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23));
        // Here the file date is 0 again, so only the 23-hour-old success date can explain the
        // skip.
        config("advisory.collect.centos.newer.file.date", "0");
        config("advisory.collect.centos.newer.success.date", dayAgo);
        advisories.clear();
        thirdPartySupplier.getAdvisories(advisories::add);
        assertThat(advisories).isEmpty();
        assertThat(config("advisory.collect.centos.newer.success.date")).isEqualTo(dayAgo);
    }

    @Test
    void readsUbuntuNoticesBackToTheLastSeenOne() {
        // Notices are read newest first, down to and including the last seen one: 6600, 6590,
        // 6580; the marker then moves to the newest, 6600.
        config("advisory.collect.ubuntu.usn.api.last-seen-usn", "USN-6580-1");
        List<AdvisoryDto> advisories = new ArrayList<>();

        ubuntuApiHelper.getAdvisories(advisories::add, "advisory.collect.ubuntu.usn.api.last-seen-usn");

        assertThat(advisories).extracting(AdvisoryDto::getUpdateId).containsExactly("USN-6600-1", "USN-6590-1", "USN-6580-1");
        AdvisoryDto curl = advisories.get(0);
        assertThat(curl.getSeverity()).isEqualTo("High");
        assertThat(curl.getOperationSystem()).isEqualTo("Ubuntu 22.04");
        assertThat(curl.getPackages()).extracting(AdvisoryDto.Package::getName).containsExactly("curl");
        // The second notice's package carries epoch 1.
        assertThat(advisories.get(1).getPackages()).extracting(AdvisoryDto.Package::getEpoch).containsExactly("1");
        assertThat(config("advisory.collect.ubuntu.usn.api.last-seen-usn")).isEqualTo("USN-6600-1");
    }

    @Test
    void replacesWrongAdvisoriesByTheirFixes() {
        // One sequence value serves as the fix row's id and makes both update ids unique.
        long n = nextId("pg_update_patch_advisory_fix");
        String wrong = "FIXTEST-" + n, fixed = "FIXTEST-" + n + "-fixed";
        // Saved before any fix row exists, so the wrong advisory is stored as given, with bad 1.0.
        collectionService.saveAdvisoryFromDto(advisory(wrong, "bad 1.0"), supplierHelper.getOrigin("FixTest"), false, true, false);
        // Packages are written as name,version pairs split by semicolons; processed is false, and
        // wrong_advisory_id names the advisory to replace.
        jdbc.update("insert into pg_update_patch_advisory_fix(id, category, creation_time, operation_system, origin_name, packages,"
                + " processed, product, severity, title, update_id, visible, wrong_advisory_id) values (?, 'security', '2024-03-05 10:00:00',"
                + " 'CentOS 7.0', 'FixTest', 'good,2.0-1.el7;good-libs,2.0-1.el7', false, 'CentOS 7.0', 'Important', 'fixed', ?, false, ?)",
                n, fixed, wrong);

        // init is not public, so it is called reflectively to make the fixer load the fix row just
        // inserted.
        ReflectionTestUtils.invokeMethod(fixer, "init");
        // After these two saves, the fixed id holds the fix's packages rather than bad 1.2, the
        // wrong id keeps only bad 1.0, and the fix row is marked processed.
        collectionService.saveAdvisoryFromDto(advisory(wrong, "bad 1.1"), supplierHelper.getOrigin("FixTest"), false, true, false);
        collectionService.saveAdvisoryFromDto(advisory(fixed, "bad 1.2"), supplierHelper.getOrigin("FixTest"), false, true, false);

        assertThat(packages(fixed)).containsExactlyInAnyOrder("good 2.0-1.el7 0 LINUX_CENTOS_7_X", "good-libs 2.0-1.el7 0 LINUX_CENTOS_7_X");
        assertThat(jdbc.queryForObject("select visible from pg_update where update_uid = ?", Boolean.class, fixed)).isTrue();
        assertThat(packages(wrong)).containsExactly("bad 1.0 0 LINUX_CENTOS_7_X");
        assertThat(jdbc.queryForObject("select processed from pg_update_patch_advisory_fix where id = ?", Boolean.class, n)).isTrue();

        // the wrong advisory read again does not replay the fix over the fixed update's approval
        jdbc.update("update pg_update set approval_status = 'APPROVED_INSTALL' where update_uid = ?", fixed);
        // The fixed update's approval is set just before this save, so a replayed fix would show
        // up as a changed status.
        collectionService.saveAdvisoryFromDto(advisory(wrong, "bad 1.3"), supplierHelper.getOrigin("FixTest"), false, true, false);
        assertThat(jdbc.queryForObject("select approval_status from pg_update where update_uid = ?", String.class, fixed))
                .isEqualTo("APPROVED_INSTALL");
    }

    /**
     * A CentOS 7.0 security advisory with one package; pkg must be "name version" with one space,
     * or indexing [1] fails.
     */
    private static AdvisoryDto advisory(String uid, String pkg) {
        String[] nameAndVersion = pkg.split(" ");
        return new AdvisoryDto().setUpdateId(uid).setTitle(uid + " " + pkg).setOperationSystem("CentOS 7.0")
                .setProduct(new ArrayList<>(List.of("CentOS 7.0"))).setCategory("security").setCreationTime("2024-03-05 10:00:00")
                .setPackages(Set.of(new AdvisoryDto.Package().setName(nameAndVersion[0]).setVersion(nameAndVersion[1])));
    }
}
