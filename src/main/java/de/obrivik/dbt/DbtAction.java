package de.obrivik.dbt;

/**
 * What DbtWrapper runs: a dbt command in the project folder, or the SQLFluff lint of its models.
 */
public enum DbtAction {
	STAGING_TABLES, BUILD, TEST, GENERATE_DOCS, NODE_COUNT_BUILD, NODE_COUNT_TEST, SQLFLUFF_LINT
}
