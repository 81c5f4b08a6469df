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


-- ==== ETL steps that reach outside ====

