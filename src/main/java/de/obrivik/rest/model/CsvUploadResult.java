/*
 * Carries the outcome of a CSV upload (a success flag, a message and an imported record count) as
 * a JSON-mappable bean whose unknown JSON properties are ignored when reading.
 */
package de.obrivik.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CsvUploadResult {
	
	private boolean success;
	private String message;
	private Long recordsImported;
	
	public CsvUploadResult() {
		
	}

	
	public CsvUploadResult(boolean success, String message, Long recordsImported) {
		this.success = success;
		this.message = message;
		this.recordsImported = recordsImported;
	}
	
	/**
	 * Builds a field-by-field duplicate of other and returns null for null input; the message and
	 * count references are shared rather than deep-copied.
	 */
	public static CsvUploadResult createFromObject(CsvUploadResult other) {
		if (other == null) return null;
		return new CsvUploadResult(other.success, other.message, other.recordsImported);
	}


	public boolean isSuccess() {
		return success;
	}


	public void setSuccess(boolean success) {
		this.success = success;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public Long getRecordsImported() {
		return recordsImported;
	}


	public void setRecordsImported(Long recordsImported) {
		this.recordsImported = recordsImported;
	}
	
}
