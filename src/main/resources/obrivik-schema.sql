-- The tables that the program's own code reads and writes, in their plainest working form.
-- Apply once to an empty database (see README, "Database setup"); Spring Batch's own tables come
-- from schema-postgresql.sql in spring-batch-core.

-- SQL access restriction (de.obrivik.access.DbSqlRestrictionProvider reads it,
-- bianalysis/service/UserRestrictionService writes it)
CREATE TABLE public.user_dimension_grants (
	user_id integer NOT NULL,
	user_name character varying(255),
	role_name character varying(255),
	orgunit_lid integer,
	schema_name character varying(255),
	table_name character varying(255),
	join_column character varying(255),
	granted_ids text,
	external_entry smallint DEFAULT 0,
	is_restricted BOOLEAN DEFAULT FALSE,
	is_custom BOOLEAN DEFAULT FALSE
);

-- ==== Shared entity layer: sachgebiete, systeminfo, captions, table metadata ====
-- Tables of de.obrivik.jdbc.entity; columns are the field names in snake case. Integer ids are
-- serial: EntitySaveCallback gives a new row max(id)+1 and leaves the first row to the database.
-- systeminfo: one row per installed component (tid 440: BI-Analyse-Daten); datum is its last load.
CREATE TABLE systeminfo (
	tid serial PRIMARY KEY,
	name character varying(255),
	datum timestamp
);
CREATE TABLE sachgebiete (
	tid serial PRIMARY KEY,
	name character varying(255),
	systeminfo_id integer
);
-- Texts of the user interface by id (the report export reads the ids starting with REPORT)
CREATE TABLE sx_captions (
	tid serial PRIMARY KEY,
	id character varying(255),
	caption text
);
-- Caption and description of each editable table, by its schema-qualified name
CREATE TABLE table_metadata (
	tid serial PRIMARY KEY,
	name character varying(255) NOT NULL,
	caption character varying(255),
	description text,
	systeminfo_id integer NOT NULL
);
CREATE TABLE cifx_customize (
	tid serial PRIMARY KEY,
	id character varying(255),
	contents text
);
CREATE TABLE cifx_key (
	tid serial PRIMARY KEY,
	name character varying(255)
);
CREATE TABLE cifx_table (
	tid serial PRIMARY KEY,
	name character varying(255)
);


-- ==== Report delivery configuration (kenn, kennx, organigramm) ====


-- ==== BI analysis metadata (schema metadata) ====
-- Ids are text "namespace:n" (conformed dimensions: namespace conf...). No foreign keys: the
-- import deletes and re-inserts the rows that are not custom. Flags are boolean (the DTOs are
-- saved through Spring Data JDBC, which binds Boolean fields as boolean).
CREATE SCHEMA metadata;
CREATE SCHEMA presentation;

CREATE TABLE metadata.facttable (
	id text PRIMARY KEY,
	namespace text,
	caption text,
	description text,
	sachgebiettid integer,
	tablename text,
	default_release text,
	is_custom boolean NOT NULL DEFAULT false
);

CREATE TABLE metadata.dimension (
	id text PRIMARY KEY,
	namespace text,
	caption text,
	description text,
	facttable_id text,
	tablename text,
	joincolumn text,
	alias text,
	id_column text,
	is_historical boolean DEFAULT false,
	is_restricted boolean DEFAULT false,
	is_hidden boolean NOT NULL DEFAULT false,
	conformed text,
	position integer,
	default_release text,
	is_custom boolean NOT NULL DEFAULT false
);

CREATE TABLE metadata.dimension_attribute (
	id text PRIMARY KEY,
	namespace text,
	caption text,
	description text,
	dimension_id text,
	columnname text,
	sort_order_column text,
	filter_selection text,
	hierarchical_filter boolean DEFAULT false,
	is_hidden boolean NOT NULL DEFAULT false,
	conformed text,
	position integer,
	criteria_groups jsonb,
	default_release text,
	is_custom boolean NOT NULL DEFAULT false
);

CREATE TABLE metadata.measure (
	id text PRIMARY KEY,
	namespace text,
	caption text,
	description text,
	facttable_id text,
	columnname text,
	measure_filter_id text,
	aggregation_type text,
	measure_type text,
	is_hidden boolean NOT NULL DEFAULT false,
	default_release text,
	is_custom boolean NOT NULL DEFAULT false
);

CREATE TABLE metadata.measure_filter (
	id text PRIMARY KEY,
	namespace text,
	caption text,
	description text,
	dimension_attribute_id text,
	fact_column_filter text,
	included_values text,
	excluded_values text,
	default_release text,
	is_custom boolean NOT NULL DEFAULT false
);

-- read by DbMetaAdapter.getNewCustomIdentifier only
CREATE TABLE metadata.attribute_group (
	id text PRIMARY KEY
);

-- column order matters: DbMetaAdapter.findStoredReports reads the columns by position;
-- definition is the report definition as JSON text
CREATE TABLE metadata.rw_report_definitions (
	id serial PRIMARY KEY,
	name text,
	definition text,
	description text,
	show_total_column integer NOT NULL DEFAULT 0
);

-- all (transitive) child orgunits of an orgunit; the orgunit tree is expected in
-- <schema>.<table>(lid, parent_lid), for UserRestrictionService that is core.core_orgunit
CREATE FUNCTION public.get_orgunit_child_lids(orgunit_lid integer, schema_name varchar, table_name varchar)
RETURNS TABLE (child_lid integer) LANGUAGE plpgsql STABLE AS $$
BEGIN
	IF to_regclass(format('%I.%I', schema_name, table_name)) IS NULL THEN
		RETURN;
	END IF;
	RETURN QUERY EXECUTE format('WITH RECURSIVE c(lid) AS (SELECT lid FROM %1$I.%2$I WHERE parent_lid = $1'
		|| ' UNION SELECT o.lid FROM %1$I.%2$I o JOIN c ON o.parent_lid = c.lid) SELECT lid::integer FROM c',
		schema_name, table_name) USING orgunit_lid;
END
$$;



-- ==== ETL job descriptions ====


-- ==== ETL runs: job log, unload params, db version, templates ====


-- ==== ETL steps that reach outside ====

