package de.obrivik.jdbc.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.obrivik.rest.model.Item;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

/**
 * A row of a table that the generic admin dialogs edit through its {@code BiaAdminCrudRepository}.
 * Its persistent fields are public; the class carries {@code @Table} and one field {@code @Id}.
 * 
 * @see EntityBase
 */
public interface Entity {

	/**
	 * Choices for a field that depend on this row (not on a key table), empty if there are none.
	 */
	public List<Item> getCellSpecificItems(String fieldName, DataSource ds);

	/**
	 * Whether a user has to give a value for the field before the row is saved.
	 */
	public boolean isFieldRequired(Field field, DataSource ds) throws SQLException;

	/**
	 * A read-only row can neither be changed nor deleted.
	 */
	@JsonIgnore
	public boolean isReadOnly();

	/**
	 * Called when a new row got its id, before it is saved for the first time.
	 */
	public void makeEditable();

	/**
	 * Whatever a specific entity has to do before it is saved; answers the entity to save.
	 */
	public Entity customSaveCallback();

	public boolean canBeCreatedByUser();

	public boolean canBeDeletedByUser();
}
