package de.obrivik.dbt;

/**
 * The database user of the ETL may not create the schemas that dbt builds into.
 */
public class DbtPermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbtPermissionException(String message) {
		super(message);
	}
}
