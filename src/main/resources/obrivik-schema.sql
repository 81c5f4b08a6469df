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
-- rest/KennConfigApi (/api/kenn-config): Stichtage of the Stichtagsarten, the reports and their
-- Stichtagsarten, the delivery releases (Lieferfreigaben) and the Hochschulen of the organigramm
CREATE TABLE kenn_stichtagsart (
	apnr char(10) PRIMARY KEY,
	druck varchar(255),
	bezugsart char(1), -- J (Jahr), S (Semester), Q (Quartal)
	datum_wird_ausgewertet integer DEFAULT 0,
	aktiv char(1) DEFAULT '1'
);

CREATE TABLE kenn_stichtag (
	tid serial PRIMARY KEY,
	stichtagsart_id char(10) NOT NULL,
	bezugszeit integer,
	stichtag date,
	bezugsart char(1)
);

-- report groups: kenn_report.gruppe is the apnr of a kenn_report_fuer_stichtagsarten row
CREATE TABLE kenn_report_fuer_stichtagsarten (
	apnr char(10) NOT NULL,
	druck varchar(255),
	bezugsart char(1),
	land_apnr char(2)
);

CREATE TABLE kenn_report (
	apnr char(10) PRIMARY KEY,
	gruppe char(10)
);

CREATE TABLE kenn_report_stichtagsart (
	report_id char(10) NOT NULL,
	stichtagsart_id char(10) NOT NULL,
	PRIMARY KEY (report_id, stichtagsart_id)
);

CREATE TABLE kennx_lieferfreigabe_filter (
	tid serial PRIMARY KEY,
	report_id char(10),
	defaulttext varchar(255)
);

CREATE TABLE kennx_lieferfreigabe (
	tid serial PRIMARY KEY,
	report_id char(10),
	additional_filter_id integer,
	gueltig_von date,
	gueltig_bis date
);

CREATE TABLE kennx_lieferfreigabe_stichtagsart (
	tid serial PRIMARY KEY,
	lieferfreigabe_id integer,
	stichtagsart_id char(10)
);

CREATE TABLE kennx_lieferfreigabe_stichtagsart_bezugszeit (
	tid serial PRIMARY KEY,
	lieferfreigabe_stichtagsart_id integer,
	bezugszeit integer
);

CREATE TABLE kennx_lieferfreigabe_hs (
	tid serial PRIMARY KEY,
	lieferfreigabe_id integer,
	hs_nr integer
);

CREATE TABLE organigramm (
	key_apnr varchar(255),
	parent varchar(255),
	name varchar(255),
	drucktext varchar(255),
	orgstruktur integer,
	gueltig_seit date,
	gueltig_bis date,
	sourcesystem integer
);

-- The Bezugszeiten with a Stichtag of a Stichtagsart of the report group; with a Bezugszeit of the
-- report only those within it or containing it (2023 holds 20231 and 20232, 20232 lies in 2023).
CREATE FUNCTION sp_get_rpt_sta_bezugszeit(p_gruppe char, p_stichtagsart_id char, p_bezugszeit integer)
RETURNS TABLE (stichtagsart_id char(10), bezugszeit integer, bezugsart_stichtagsart char(1))
LANGUAGE sql STABLE AS $$
	SELECT DISTINCT ks.stichtagsart_id, ks.bezugszeit, sta.bezugsart
	FROM kenn_stichtag ks
	JOIN kenn_stichtagsart sta ON sta.apnr = ks.stichtagsart_id
	JOIN kenn_report_stichtagsart krs ON krs.stichtagsart_id = ks.stichtagsart_id
	JOIN kenn_report kr ON kr.apnr = krs.report_id
	WHERE kr.gruppe = p_gruppe AND ks.stichtagsart_id = p_stichtagsart_id
		AND (p_bezugszeit IS NULL OR starts_with(ks.bezugszeit::text, p_bezugszeit::text)
			OR starts_with(p_bezugszeit::text, ks.bezugszeit::text))
$$;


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
