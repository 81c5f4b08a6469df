package de.obrivik.etl.biad;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sources.yml of a dbt project: the sources with their tables. What the extraction needs beyond
 * dbt's own keys sits under meta: src_database (the data source to extract from) for a source,
 * extraction_script (the WHERE condition) and extraction_include (the columns) for a table.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourcesYML {

	private List<DBSource> sources = new ArrayList<>();

	public static SourcesYML fromJson(File file) {
		try {
			return new ObjectMapper(new YAMLFactory()).readValue(file, SourcesYML.class);
		} catch (IOException e) {
			throw new UncheckedIOException("Couldn't read " + file, e);
		}
	}

	public List<DBSource> getSources() {
		return sources;
	}

	public void setSources(List<DBSource> sources) {
		this.sources = sources;
	}
}
