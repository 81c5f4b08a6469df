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


-- ==== ETL job descriptions ====
-- DbJobDescriptionAdapter: a job tree per etl_job row, one etl_step row per node in tree order,
-- with the node's own fields as JSON (its children are rows of their own).
CREATE TABLE etl_job (
	tid serial PRIMARY KEY,
	uniquename character varying(255) NOT NULL UNIQUE,
	name character varying(255),
	component character varying(255),
	job_type integer,
	systeminfo_id integer
);
CREATE TABLE etl_step (
	tid serial PRIMARY KEY,
	etl_job_id integer NOT NULL REFERENCES etl_job (tid) ON DELETE CASCADE,
	parent_step_id integer,
	sortnr integer NOT NULL,
	properties text NOT NULL
);
CREATE INDEX ix_etl_step1 ON etl_step (etl_job_id);


-- ==== ETL runs: job log, unload params, db version, templates ====


-- ==== ETL steps that reach outside ====

