/*
 * Downloads a bzip2-compressed CentOS errata XML feed over HTTP and decompresses it into a
 * temporary file. Each advisory in it becomes one AdvisoryDto per requested OS release, passed to
 * a consumer supplied by the caller. getNotSeenAdvisoryNames is the entry point: it reads two
 * timestamps from the configuration store to decide whether to skip, check the remote
 * Last-Modified header, or download, and it writes new stamps only after a full parse. parseFile
 * scans the lines and buffers each advisory for parseSingleAdvisory, which pulls attributes out of
 * the opening tag by plain string search. initHttpClient runs after injection, before any request,
 * so the shared client carries the proxy and header settings.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.utils.RpmPackage;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpHeaderResponse;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThirdPartyNewerCentOsAdvisorySupplierHelper extends AdvisorySupplierHelper {

	/**
	 * Configuration key holding the epoch milliseconds captured just before the last completed
	 * download, compared against the remote Last-Modified header.
	 */
	private static final String LAST_PARSED_FILE_DATE = "advisory.collect.centos.newer.file.date";

	/**
	 * Configuration key holding the epoch milliseconds of the last run that either parsed the feed
	 * or found it unchanged; it drives the one-day skip.
	 */
	private static final String LAST_SUCCESSFUL_FETCH = "advisory.collect.centos.newer.success.date";

	private static final String ISSUE_DATE = "issue_date=\"";
	
	private static final String SYNOPSIS = "synopsis=\"";
	
	private static final String SEVERITY = "severity=\"";
	
	private static final String ARCH = "<os_arch>";
	
	private static final String RELEASE = "<os_release>";
	
	private static final String PACKAGES = "<packages>";
	
	private static final String URL = "https://advisories.example/errata.latest.xml.bz2";
	
	/**
	 * Attempts allowed per request in checkFileModified and getFile before each gives up.
	 */
	private static final int MAX_EXP = 3;

	private static final Logger log = LoggerFactory.getLogger(ThirdPartyNewerCentOsAdvisorySupplierHelper.class);

	/**
	 * Matches the HTTP date form used by the Last-Modified header; Locale.US keeps the English day
	 * and month names parseable whatever the JVM default locale is.
	 */
	private static final DateFormat fileDateFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	//@formatter:off
	@Autowired private BranoviaHttpClient httpClient;
	//@formatter:on

	//@formatter:off
	@Autowired private BranoviaProperties branoviaProperties;
	//@formatter:on

	//@formatter:off
	@Autowired private ConfigurationService configurationService;
	//@formatter:on

	//@formatter:off
	@Autowired private TimeService timeService;
	//@formatter:on

	@PostConstruct
	private void initHttpClient() {
		// A null result means no proxy applies, so the client is configured without one.
		HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
		HttpClientConfigurations httpClientConfigurations = new HttpClientConfigurations();

		if (proxyConfigurations != null) {
			httpClientConfigurations.setProxyConfigurations(proxyConfigurations);
		}
		
		//@formatter:off
		httpClientConfigurations.setRequestHeaders(new HashMap<String, String>() {
			{
				put("X-License", "<LICENSE_KEY>");
				put("User-Agent", "JetPatch");
			}
		});
		//@formatter:on	
		httpClient.setup(httpClientConfigurations);
	}

	private void onSuccess() {
		// Stored as a decimal string, which getNotSeenAdvisoryNames reads back with
		// Long.parseLong.
		configurationService.saveOrUpdate(LAST_SUCCESSFUL_FETCH, Long.toString(timeService.readCurrentTimeMs()));
	}

	public void getNotSeenAdvisoryNames(Set<String> osVersions, Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {

		// A missing or non-numeric parse stamp leaves fileDate null, which removes the success
		// stamp and forces a download, so a corrupt value is replaced on the next completed run.
		Configuration lastParsedConf = configurationService.readByKey(LAST_PARSED_FILE_DATE);
		Date fileDate = null;
		if (lastParsedConf != null) {
			try {
				fileDate = new Date(Long.parseLong(lastParsedConf.getValue()));
			} catch (NumberFormatException e) {
				// do nothing
			}

			if (fileDate != null) {
				lastParsedConf = configurationService.readByKey(LAST_SUCCESSFUL_FETCH);
				Long lastSuccessfulDate = null;
				if (lastParsedConf != null) {
					try {
						lastSuccessfulDate = Long.parseLong(lastParsedConf.getValue());
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				// Skip the download when a fetch succeeded less than a day ago, or when the remote
				// file is not newer than the last parse. Only the second case refreshes the success
				// stamp. For example, with a success at T, a call at T+23h skips, and a call at
				// T+25h lets Last-Modified decide.
				if (lastSuccessfulDate != null && timeService.readCurrentTimeMs() < lastSuccessfulDate + TimeUnit.DAYS.toMillis(1)) {
					return;
				}
				if (!checkFileModified(fileDate)) {
					onSuccess();
					return;
				}
			} else {
				// Without a usable parse date the success stamp cannot justify a skip, so it is
				// removed and the feed is downloaded.
				configurationService.delete(LAST_SUCCESSFUL_FETCH);
			}
		} else {
			configurationService.delete(LAST_SUCCESSFUL_FETCH);
		}

		// Captured before the download, so a file republished while it is being fetched still
		// compares as newer on the next check.
		long currentTimeMs = timeService.readCurrentTimeMs();
		File file = getFile();
		// Null means every download attempt failed; no stamp is written, so the next call tries
		// again.
		if (file == null) {
			return;
		}
		try {
			parseFile(file, osVersions, advisoryDtoConsumer);
		} finally {
			// The temporary file is removed even when parsing throws, and in that case neither
			// stamp is updated.
			file.delete();
		}
		configurationService.saveOrUpdate(LAST_PARSED_FILE_DATE, Long.toString(currentTimeMs));
		onSuccess();
	}

	/**
	 * Lines are trimmed, and everything from an opening CEBA, CESA or CEEA tag up to its closing
	 * tag is buffered and handed to parseSingleAdvisory; lines outside an advisory are ignored.
	 * The one-element array lets the lambda flip the inside flag, because captured locals must be
	 * effectively final.
	 */
	private void parseFile(File file, Set<String> osVersions, Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
		List<String> advLines = new LinkedList<>();
		boolean[] inside = {false};
		
		try (Stream<String> stream = Files.lines(file.toPath())) {
			stream.forEachOrdered(line -> {
				line = line.trim();
				if (line.startsWith("</CEBA") || line.startsWith("</CESA") || line.startsWith("</CEEA")) {
					inside[0] = false;
					try {
						// A malformed advisory is logged and skipped so the rest of the feed is
						// still parsed.
						parseSingleAdvisory(advLines, osVersions, advisoryDtoConsumer);
					} catch (Exception e)  {
						log.error("Cannot parse single advisory", e);
					}
				} else {
					if (inside[0]) {
						advLines.add(line);
					} else if (line.startsWith("<CEBA") || line.startsWith("<CESA") || line.startsWith("<CEEA")) {
						inside[0] = true;
						advLines.clear();
						advLines.add(line);
					}
				}
			});
		}
	}

	private void parseSingleAdvisory(List<String> advLines, Set<String> osVersions, Consumer<AdvisoryDto> advisoryDtoConsumer) {
		// The id is the tag name after the leading angle bracket, with each double dash turned
		// into a colon, so an opening line starting "<CESA-2019--0001 " yields "CESA-2019:0001".
		String firstStr = advLines.get(0);
		int end = firstStr.indexOf(' ');
		String advId = firstStr.substring(1, end).replace("--", ":");
		
		// The issue date is copied raw from between the quotes after issue_date=, and end then
		// marks its closing quote, where the severity and synopsis searches below begin.
		int start = firstStr.indexOf(ISSUE_DATE) + ISSUE_DATE.length();
		end = firstStr.indexOf('"', start);
		String advDateStr = firstStr.substring(start, end);
		
		// Dropping the opening line leaves advLines starting at the first child element, so the
		// indexes below count from there.
		advLines.remove(0);
		
		Map<String, Set<AdvisoryDto.Package>> versionsToPacks = new HashMap<>();
		
		int cnt = 0;
		
		// The leading run of os_arch and os_release lines is counted in cnt so the package scan
		// can start right after it; only releases listed in osVersions get a package set.
		for (String s : advLines) {
			if (s.startsWith(ARCH)) {
				++cnt;
			} else if (s.startsWith(RELEASE)) {
				String release = s.substring(RELEASE.length(), s.indexOf('<', RELEASE.length()));
				if (osVersions.contains(release)) {
					versionsToPacks.put(release, new HashSet<>());
				}
				++cnt;
			} else {
				break;
			}
		}
		
		// An advisory that names none of the requested releases produces nothing.
		if (versionsToPacks.isEmpty()) {
			return;
		}

		// Reads the consecutive packages lines after the header run and stops at the first other
		// line. Only noarch and x86_64 rpm file names are kept, split by RpmPackage into name and
		// full version; a name it rejects is logged and skipped.
		for (int i = cnt; i < advLines.size(); ++i) {
			String s = advLines.get(i);
			if (s.startsWith(PACKAGES)) {
				String pack = s.substring(PACKAGES.length(), s.indexOf('<', PACKAGES.length()));
				if (pack.endsWith("noarch.rpm") || pack.endsWith("x86_64.rpm")) {
					for (String version : versionsToPacks.keySet()) {
						RpmPackage rpmPackage;
						try {
							rpmPackage = new RpmPackage(pack);
						} catch (IllegalArgumentException e) {
							log.error("Cannot parse package name for {}, advID {}", pack, advId);
							continue;
						}
						versionsToPacks.get(version).add(new AdvisoryDto.Package().setName(rpmPackage.getName()).setVersion(rpmPackage.getFullVersion()));
						break;
					}
				}
			} else {
				break;
			}
		}
		
		String severity;
		// Severity is optional: when no severity attribute follows the issue date, UNSPECIFIED's
		// name is used. Otherwise end moves to its closing quote, so the synopsis search starts
		// after it.
		start = firstStr.indexOf(SEVERITY, end);
		if (start > -1) {
			start += SEVERITY.length();
			end = firstStr.indexOf('"', start);
			severity = firstStr.substring(start, end);
		} else {
			severity = UpdateSeverity.UNSPECIFIED.name();
		}
		
		start = firstStr.indexOf(SYNOPSIS, end) + SYNOPSIS.length();
		end = firstStr.indexOf('"', start);
		String title = firstStr.substring(start, end);
		
		// Makes the title start with the id, e.g. synopsis "Important: kernel update" for id
		// "CESA-2019:0001" becomes "CESA-2019:0001 Important: kernel update".
		if (!title.startsWith(advId)) {
			title = advId + " " + title;
		}

		String category = AbstractAdvisoryParser.getCentOSCategory(advId);
		// One DTO per requested release, with an OS name like "CentOS 7.0" for release "7"; a
		// release whose set stayed empty is only logged.
		for (Map.Entry<String, Set<AdvisoryDto.Package>> entry : versionsToPacks.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				String os = "CentOS " + entry.getKey() + ".0";
				AdvisoryDto dto = new AdvisoryDto().setPackages(entry.getValue());
				dto
				.setTitle(title)
				.setSeverity(severity)
				.setUpdateId(advId)
				.setOperationSystem(os)
				.setProduct(List.of(os))
				.setCategory(category)
				.setCreationTime(advDateStr)
				;
				advisoryDtoConsumer.accept(dto);
			} else {
				log.warn("No packages for advisory {} for version {}", advId, entry.getKey());
			}
		}
	}
	
	/**
	 * Returns true when Last-Modified is later than date, and also whenever the answer is unknown:
	 * a missing or unparseable header, or MAX_EXP failed attempts through non-200 statuses or
	 * exceptions. Treating doubt as modified makes the caller download rather than skip.
	 */
	private boolean checkFileModified(Date date) {
		int exp = 0;
		while (true) {
			try {
				BranoviaHttpHeaderResponse res = httpClient.getAllHeaders(URL);
				if (res.getStatusCode() == HttpStatus.SC_OK) {
					for (Header header : res.getHeaders()) {
						if ("Last-Modified".equals(header.getName())) {
							try {
								return fileDateFmt.parse(header.getValue()).after(date);
							} catch (ParseException ignore) {
								return true;
							}
						}
					}
					return true;
				} else {
					++exp;
					log.error("Cannot find modification date of newer third party CentOS advisories, exp: {}/{}, resp. code: {}", exp, MAX_EXP, res.getStatusCode());
					if (exp >= MAX_EXP) {
						return true;	
					}
				}
			} catch (Exception e) {
				++exp;
				log.error("Cannot find modification date of newer third party CentOS advisories, exp: {}/{}}", exp, MAX_EXP, e);
				if (exp >= MAX_EXP) {
					return true;	
				}
			}
		}		
	}

	/**
	 * Decompresses the bzip2 body straight into a UTF-8 temporary file. Each non-200 status or
	 * exception counts as one attempt, and after MAX_EXP of them the method returns null. A partly
	 * written file from a failed attempt is deleted before the next try.
	 */
	private File getFile() throws IOException {
		int exp = 0;

		File file = null;
		while (true) {
			try {
				BranoviaHttpResponse<InputStream> res = httpClient.get(InputStream.class, URL);

				if (res.getStatusCode() == HttpStatus.SC_OK) {
					try (CompressorInputStream compressorInputStream = new CompressorStreamFactory().createCompressorInputStream("bzip2", res.getBody())) {
						file = File.createTempFile("centos", ".xml");
						try (Writer writer = Files.newBufferedWriter(file.toPath(), Charsets.UTF_8)) {
							IOUtils.copy(compressorInputStream, writer, Charsets.UTF_8);
						}
					}
					break;
				} else {
					++exp;
					
					log.error("Cannot fetch newer third party CentOS advisories, exp: {}/{}, resp. code: {}", exp, MAX_EXP, res.getStatusCode());

					if (exp >= MAX_EXP) {
						break;
					}
				}
			} 
			catch (Exception e) {
				if (file != null) {
					file.delete();
					file = null;
				}
				
				++exp;
				
				log.error("Cannot fetch newer third party CentOS advisories, exp: {}/{}}", exp, MAX_EXP, e);

				if (exp >= MAX_EXP) {
					break;
				}
			}
			finally {
				// Runs after every attempt, successful or not, to release the response stream held
				// by the shared client.
				httpClient.closeInputStreamResponse();
			}
		}

		return file;
	}

}
