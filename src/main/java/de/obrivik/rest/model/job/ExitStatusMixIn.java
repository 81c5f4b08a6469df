/*
 * Jackson mix-in whose annotated constructor lets ExitStatus be built from the JSON properties
 * exitCode and exitDescription.
 */
package de.obrivik.rest.model.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/***
 * MixIn class for spring-batch ExitStatus
 */
public abstract class ExitStatusMixIn {

	@JsonCreator
	public ExitStatusMixIn(@JsonProperty("exitCode") String exitCode, @JsonProperty("exitDescription") String exitDescription) {

	}

}
