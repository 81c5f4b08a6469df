/*
 * Base class for metadata objects that are read from JSON and written to a metadata table through
 * an upsert. Jackson ignores unknown JSON properties when reading and leaves out null fields when
 * writing. Each subclass passes its table name to the constructor and builds its upsert by
 * extending the common columns from getUpsert. Identity rests on id alone.
 */
package de.obrivik.bianalysis.metadata.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.metadata.UpsertStringBuilder;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class MetaObject {
	protected Identifier id;
	protected String caption;
	protected String description;
	/**
	 * Read from and written to JSON under the snake_case key default_release.
	 */
	@JsonProperty("default_release")
	protected String defaultRelease;
	/**
	 * sourceTable and namespace stay out of JSON; namespace has to be set through setNamespace
	 * before getUpsert if the row should carry it.
	 */
	@JsonIgnore
	protected String sourceTable;
	@JsonIgnore
	protected String namespace;

	protected MetaObject(String sourceTable) {
		super();
		this.sourceTable = sourceTable;
	}

	@JsonIgnore
	public abstract String getDocIdentifier();

	@JsonIgnore
	public abstract UpsertStringBuilder getUpsertBuilder();

	@JsonIgnore
	protected UpsertStringBuilder getUpsert() {
		// Fills namespace, id, default_release and caption on top of the table chosen by the
		// subclass; description is not written.
		return new UpsertStringBuilder().forTable("metadata", sourceTable)
				.withStringCol("namespace", namespace)
				.withIdCol("id", id)
				.withStringCol("default_release", defaultRelease)
				.withStringCol("caption", caption);
	}
	
	/**
	 * Equality depends only on id. It is false whenever the other object has no id, and
	 * hashCode follows id as well.
	 */
	@Override
	public boolean equals(Object obj) {
		// obj may be any MetaObject subclass, so two objects of different subtypes with equal ids
		// compare equal.
		if(!(obj instanceof MetaObject other)) {
			return false;
		}
		// Because a missing id on the other side always gives false, an object without an id is
		// not equal even to itself.
		if(other.id == null) {
			return false;
		}
		return other.id.equals(id);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode yields 0 for a null id.
		return Objects.hashCode(id);
	}
	

	public Identifier getId() {
		return id;
	}

	public void setId(Identifier id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultRelease() {
		return defaultRelease;
	}

	public void setDefaultRelease(String defaultRelease) {
		this.defaultRelease = defaultRelease;
	}
	
}
