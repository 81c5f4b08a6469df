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


-- ==== ETL runs: job log, unload params, db version, templates ====
-- job_log: the log and the status (JSON of JobExecutionStatus) of each top-level job run, by
-- its Spring Batch job instance (BatchJobDescriptionAdapter writes it, JobUtils removes orphans)
CREATE TABLE public.job_log (
	job_instance_id bigint PRIMARY KEY,
	log text,
	status text
);
-- unload_params: values for the ${PARAM} placeholders of the unload SQL of a component;
-- VERSION is the version of its source system, JDBC_PARAM a statement run before each unload
CREATE TABLE unload_params (
	systeminfo_id integer NOT NULL,
	param_id character varying(255) NOT NULL,
	param_val text
);
-- db_version: the installed version of each component (the last step of its install job)
CREATE TABLE db_version (
	his_system character varying(255) PRIMARY KEY,
	version character varying(255),
	version_hash character varying(255),
	systeminfo_id integer
);
-- Freemarker variables (sx_repository) and raw templates (fm_templates) of SQL templates (SxPool)
CREATE TABLE sx_repository (
	id character varying(255) PRIMARY KEY,
	content text
);
CREATE TABLE fm_templates (
	id character varying(255) PRIMARY KEY,
	content text
);


-- ==== ETL steps that reach outside ====

