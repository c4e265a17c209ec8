/*
 * Turns an APT package source line such as 'focal-updates universe' into a compact advisory id,
 * with separate rules for Ubuntu and Debian chosen by getAdvisoryIdConverter from the OS name.
 * Each converter splits the line at whitespace into a 'release-repo' part and a channel. It then
 * looks up a letter and a digit for the repo and for the channel, and a version for the release.
 * The id is the prefix, repo letter, channel letter, '-JP:', release version, repo digit and
 * channel digit.
 */
package com.branovia.patchgovernance.utils;

import com.branovia.os.OsName;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class AdvisoryIdConverter {

  private static class UbuntuAdvisoryIdConverter {

    /**
     * Group 1 takes the leading word characters as the release and group 3 everything after the
     * first hyphen as the repo, so 'focal-apps-security' yields repo 'apps-security'.
     */
    private static final Pattern ADVISORY_PATTERN = Pattern.compile("^(\\w+)(-(.+))*$");

    /**
     * In each id pair, index 0 is the letter code and index 1 the digit code.
     */
    private static final int IDX_CHAR = 0;
    private static final int IDX_NUM = 1;

    private static final Map<String, String> RELEASE_NAME_TO_VERSION_MAP = new TreeMap<String, String>() {
      {
        put("trusty", "14");
        put("xenial", "16");
        put("bionic", "18");
        put("focal", "20");
        put("jammy", "22");
        put("noble", "24");
      }
    };

    private static final Map<String, String[]> REPO_IDS_MAP = new TreeMap<String, String[]>() {
      {
        put("release", new String[]{"R", "1"});
        put("security", new String[]{"S", "2"});
        put("updates", new String[]{"U", "3"});
        put("backports", new String[]{"B", "4"});
        put("apps-security", new String[]{"AS", "5"});
        put("apps-updates", new String[]{"AU", "6"});
        put("infra-security", new String[]{"IS", "7"});
        put("infra-updates", new String[]{"IU", "8"});
      }
    };

    private static final Map<String, String[]> CHANNEL_IDS_MAP = new TreeMap<String, String[]>() {
      {
        put("main", new String[]{"M", "1"});
        put("restricted", new String[]{"R", "2"});
        put("universe", new String[]{"U", "3"});
        put("multiverse", new String[]{"T", "4"});
      }
    };

    /**
     * Example: 'bionic-updates universe' gives bionic as 18, updates as U and 3, and universe as U
     * and 3, so the result is 'UBUU-JP:1833'.
     */
    static String toAdvisoryId(String packageSource) {

      // 'xenial-security main', 'focal main', 'bionic-updates universe'

      if (packageSource == null || packageSource.isEmpty()) {
        // Null or empty input is returned unchanged.
        return packageSource;
      }

      // Ubuntu Advisories Parser additionally converts to lower case
      String[] repoAndChannel = packageSource.toLowerCase().split("\\s+");

      // distro name + repo
      Matcher distroAndRepoMatch = ADVISORY_PATTERN.matcher(repoAndChannel[0]);
      // With no hyphen in the first token, group 3 is null and the repo stays 'release'.
      String releaseName = "";
      String repo = "release";
      if (distroAndRepoMatch.matches()) {
        releaseName = distroAndRepoMatch.group(1);
        if (distroAndRepoMatch.group(3) != null) {
          repo = distroAndRepoMatch.group(3);
        }
      }
      String[] repoIds = REPO_IDS_MAP.get(repo);
      if (repoIds == null) {
          throw new IllegalArgumentException("Invalid repository: " + repo);
      }

      // The channel is the second whitespace-separated token, so the input needs at least two
      // tokens; any further tokens are ignored.
      String[] channelIds = CHANNEL_IDS_MAP.get(repoAndChannel[1]);
      if (channelIds == null) {
        throw new IllegalArgumentException("Invalid channel: " + repoAndChannel[1]);
      }

      return "UB" + repoIds[IDX_CHAR] + channelIds[IDX_CHAR] +
          "-JP:" + RELEASE_NAME_TO_VERSION_MAP.get(releaseName) +
          repoIds[IDX_NUM] + channelIds[IDX_NUM];
    }

  }

  /**
   * Follows the same id scheme with prefix 'DB' and Debian's own release, repo and channel tables.
   */
  private static class DebianAdvisoryIdConverter {

    private static final int IDX_CHAR = 0;
    private static final int IDX_NUM = 1;

    private static Map<String, String> distroIdMap = new TreeMap<String, String>() {
      {
        put("bullseye", "11");
        put("bookworm", "12");
      }
    };

    private static Map<String, String[]> repoIdsMap = new TreeMap<String, String[]>() {
      {
        put("release", new String[]{"R", "1"});
        put("security", new String[]{"S", "2"});
        put("updates", new String[]{"U", "3"});
        put("backports", new String[]{"B", "4"});
      }
    };

    private static Map<String, String[]> channelIdsMap = new TreeMap<String, String[]>() {
      {
        put("main", new String[]{"M", "1"});
        put("contrib", new String[]{"C", "2"});
        put("non-free", new String[]{"N", "3"});
        put("non-free-firmware", new String[]{"F", "4"});
      }
    };

    // Example "bookworm-security main"
    static String toAdvisoryId(String packageSource) {

      if (packageSource == null || packageSource.isEmpty()) {
        return packageSource;
      }

      // Debian Advisories Parser additionally converts to lower case
      String[] repoAndChannel = packageSource.toLowerCase().split("\\s+");
      // Splitting at each hyphen takes only the text between the first and second hyphen as the
      // repo.
      String[] distroAndRepo = repoAndChannel[0].split("-");

      String repo = distroAndRepo.length > 1 ? distroAndRepo[1] : "release";
      String[] repoIds = repoIdsMap.get(repo);
      if (repoIds == null) {
        throw new IllegalArgumentException("Invalid repository: " + repo);
      }
      String[] channelIds = channelIdsMap.get(repoAndChannel[1]);
      if (channelIds == null) {
        throw new IllegalArgumentException("Invalid channel: " + repoAndChannel[1]);
      }

      // Example: 'bookworm-security main' gives 'DBSM-JP:1221', from letters S and M, version 12,
      // then digits 2 and 1.
      return "DB" + repoIds[IDX_CHAR] + channelIds[IDX_CHAR] +
          "-JP:" + distroIdMap.get(distroAndRepo[0]) +
          repoIds[IDX_NUM] + channelIds[IDX_NUM];
      }
  }

  /**
   * Ubuntu is checked before Debian; any other OS gets an identity function that returns the
   * source unchanged.
   */
  public Function<String, String> getAdvisoryIdConverter(OsName osName) {
    if (osName.isOfOsType(OsName.LINUX_UBUNTU)) {
      return UbuntuAdvisoryIdConverter::toAdvisoryId;
    } else if (osName.isOfOsType(OsName.LINUX_DEBIAN)) {
      return DebianAdvisoryIdConverter::toAdvisoryId;
    }
    return id -> id;
  }
}
