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

