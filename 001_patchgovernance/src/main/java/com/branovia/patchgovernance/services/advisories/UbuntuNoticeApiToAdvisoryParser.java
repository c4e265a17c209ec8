/*
 * Converts one Ubuntu security notice into an AdvisoryDto in the security category, or returns
 * null for any notice whose type is not USN. It builds a length-capped title, copies the id, CVE
 * ids and publish time, takes the highest CVE priority as the severity, and keeps only package
 * versions for releases tagged LTS. The OS and product fields are derived from those packages, so
 * they list only the LTS releases that actually carry a package.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.CveDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.NoticeDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.ReleaseDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.UsnPriority;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.stereotype.Component;

@Component
public class UbuntuNoticeApiToAdvisoryParser {
    public AdvisoryDto parse(NoticeDto notice) {
        if (!"USN".equals(notice.getType())) return null;

        AdvisoryDto advisoryDto = new AdvisoryDto();
        advisoryDto.setCategory("security");

        String title = String.format("%s %s", notice.getId(), notice.getTitle());
        // Titles longer than 64 characters are cut to their first 63.
        if (title.length() > 64) {
            title = title.substring(0, 63);
        }

        advisoryDto
                .setTitle(title)
                .setUpdateId(notice.getId());

        advisoryDto.setCveList(notice.getCveIds());

        advisoryDto.setCreationTime(notice.getPublished());

        advisoryDto.setSeverity(getSeverity(notice.getCves()));
        advisoryDto.setPackages(getPackages(notice));

        // Distinct OS names joined with commas, e.g. "Ubuntu 20.04,Ubuntu 22.04"; with no packages
        // this is an empty string. The same joined string becomes the single product entry.
        String osList = advisoryDto.getPackages().stream().map(AdvisoryDto.Package::getOs).distinct().collect(Collectors.joining(","));
        advisoryDto.setOperationSystem(osList);
        advisoryDto.setProduct(List.of(osList));

        return advisoryDto;
    }

    private Set<AdvisoryDto.Package> getPackages(NoticeDto notice) {
        // Maps each release codename to "Ubuntu " plus its version, for LTS releases only;
        // Collectors.toMap throws IllegalStateException if two such releases share a codename.
        Map<String, String> versionMap = notice.getReleases().stream()
                .filter(r -> "LTS".equals(r.getTag()))
                .collect(Collectors.toMap(ReleaseDto::getCodename, r -> "Ubuntu " + r.getVersion()));

        Set<AdvisoryDto.Package> packages = new HashSet<>();
        notice.getPackages().keySet().forEach(osName ->
                notice.getPackages().get(osName)
                        .stream()
                        .filter(p -> !BooleanUtils.isFalse(p.getIsVisible()))
                        .forEach(releasePackage -> {
                            String epoch = null, version;
                            // A colon as the second character marks a one-character epoch, so
                            // "1:2.34-5" gives epoch "1" and version "2.34-5"; otherwise the epoch
                            // stays null.
                            if (releasePackage.getVersion().charAt(1) == ':') {
                                version = releasePackage.getVersion().substring(2);
                                epoch = String.valueOf(releasePackage.getVersion().charAt(0));
                            } else {
                                version = releasePackage.getVersion();
                            }

                            // Packages listed under a codename with no LTS release are dropped.
                            if (versionMap.containsKey(osName)) {
                                packages.add(new AdvisoryDto.Package()
                                        .setName(releasePackage.getName())
                                        .setVersion(version)
                                        .setEpoch(epoch)
                                        .setOs(versionMap.get(osName)));
                            }

                        })
        );
        return packages;
    }

    /**
     * Picks the CVE whose UsnPriority has the highest severity and returns that priority's name;
     * an empty list gives "Unspecified".
     */
    private String getSeverity(List<CveDto> cves) {
        if (cves.isEmpty()) {
            return "Unspecified";
        }
        return cves.stream()
                .map(pr -> UsnPriority.of(pr.getPriority()))
                .max(Comparator.comparing(UsnPriority::getSeverity))
                .map(UsnPriority::getName)
                .orElse("Unspecified")
                ;
    }
}
