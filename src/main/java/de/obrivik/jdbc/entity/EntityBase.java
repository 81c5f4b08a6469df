package de.obrivik.jdbc.entity;

import de.obrivik.rest.model.Item;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Column;
import org.springframework.data.relational.core.mapping.Table;
import org.springframework.data.util.ParsingUtils;

/**
 * Behaviour of an {@link Entity} that has no rules of its own: rows are editable, may be created
 * and deleted by users, offer no row-specific choices, and a field is required where its column is
 * NOT NULL. Holds no fields, as its subclasses' tables have no columns for it.
 */
public abstract class EntityBase implements Entity {

	@Override
	public List<Item> getCellSpecificItems(String fieldName, DataSource ds) {
		return new ArrayList<>();
	}

	/**
	 * The id is not required, as a new row gets one when it is saved. The column is the one of
	 * {@code @Column}, else the field name in snake case as Spring Data JDBC names it; a field
	 * without a column is not required.
	 */
	@Override
	public boolean isFieldRequired(Field field, DataSource ds) throws SQLException {
		Table table = getClass().getAnnotation(Table.class);
		if (table == null || field.getAnnotation(Id.class) != null) {
			return false;
		}
		Column column = field.getAnnotation(Column.class);
		String columnName = column != null ? column.value() : ParsingUtils.reconcatenateCamelCase(field.getName(), "_");
		try (Connection con = ds.getConnection()) {
			String schema = table.schema().isBlank() ? con.getSchema() : table.schema();
			try (ResultSet rs = con.getMetaData().getColumns(null, schema, table.value(), columnName)) {
				return rs.next() && "NO".equals(rs.getString("IS_NULLABLE"));
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void makeEditable() {
	}

	@Override
	public Entity customSaveCallback() {
		return this;
	}

	@Override
	public boolean canBeCreatedByUser() {
		return true;
	}

	@Override
	public boolean canBeDeletedByUser() {
		return true;
	}
}
