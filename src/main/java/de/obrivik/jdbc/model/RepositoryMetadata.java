package de.obrivik.jdbc.model;

import de.obrivik.jdbc.entity.Entity;
import de.obrivik.jdbc.entity.TableMetadata;

/**
 * What the admin dialogs need to know of an editable table: its caption and description (from
 * the table metadata, if there is any) and whether users may create or delete rows.
 */
public class RepositoryMetadata {
	public String caption;
	public String description;
	public boolean canBeCreatedByUser;
	public boolean canBeDeletedByUser;

	public RepositoryMetadata(Entity entity) {
		canBeCreatedByUser = entity.canBeCreatedByUser();
		canBeDeletedByUser = entity.canBeDeletedByUser();
	}

	public RepositoryMetadata(Entity entity, TableMetadata tableMetadata) {
		this(entity);
		caption = tableMetadata.caption;
		description = tableMetadata.description;
	}
}
