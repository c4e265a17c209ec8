package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;

import java.util.List;
import java.util.function.Consumer;

/**
 * Parsed advisories reach the caller only through the consumer; parse returns nothing.
 */
public interface AdvisoryParser {

	/**
	 * Parses the given lines and passes each parsed advisory to the consumer.
	 * @param lines - the lines to parse
	 * @param advisoryConsumer - a consumer that handles a populated advisory dto
	 */
	void parse(List<String> lines, Consumer<AdvisoryDto> advisoryConsumer);
}
