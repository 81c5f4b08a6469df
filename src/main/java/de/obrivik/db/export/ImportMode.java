package de.obrivik.db.export;

/**
 * Import modes for bulk data import operations.
 * <p>
 * Controls how data is written into target tables.
 */
public enum ImportMode
{
    /** INSERT into an existing table. */
    INSERT,

    /** Empty the target table, then INSERT. */
    TRUNCATE_INSERT,

    /** CREATE TABLE, then INSERT. */
    CREATE_INSERT,

    /** DROP and CREATE TABLE, then INSERT. */
    RECREATE,

    /** Insert new rows or update existing ones. */
    UPSERT,

    /** UPDATE existing rows. */
    UPDATE
}
