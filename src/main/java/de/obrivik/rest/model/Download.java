package de.obrivik.rest.model;

/**
 * A file for the client: its name, content type and content as base64.
 */
public class Download {
	public String fileName;
	public String contentType;
	public String base64;

	public Download(String fileName, String contentType, String base64) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.base64 = base64;
	}
}
