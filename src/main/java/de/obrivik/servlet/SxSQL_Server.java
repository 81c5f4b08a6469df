package de.obrivik.servlet;

/**
 * The database server settings of the program.
 */
public class SxSQL_Server {
	/** The client (Mandant) used when none is chosen. */
	public static final String DEFAULT_MANDANTEN_ID = "default";
}
