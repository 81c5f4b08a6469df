-- Two fact tables (students, exams) with the conformed dimensions subject (Fach) and semester
DELETE FROM metadata.facttable; DELETE FROM metadata.dimension; DELETE FROM metadata.dimension_attribute;
DELETE FROM metadata.measure; DELETE FROM metadata.measure_filter; DELETE FROM metadata.rw_report_definitions;
DELETE FROM public.user_dimension_grants WHERE user_name = 'analyst';
DELETE FROM sachgebiete WHERE tid IN (7, 8); DELETE FROM systeminfo WHERE tid = 440;
INSERT INTO sachgebiete (tid, name) VALUES (7, 'Studium'), (8, 'Personal');
INSERT INTO systeminfo (tid, name, datum) VALUES (440, 'BI-Analyse-Daten', '2026-01-02 03:04:05');
DELETE FROM table_metadata WHERE name = 'metadata.dimension';
INSERT INTO table_metadata (name, caption, systeminfo_id) VALUES ('metadata.dimension', 'Dimensionen', 440);
DROP TABLE IF EXISTS presentation.dim_fach, presentation.dim_semester, presentation.fact_stud, presentation.fact_pruef;
CREATE TABLE presentation.dim_fach (id integer, name text, sort integer, gruppe text);
CREATE TABLE presentation.dim_semester (id integer, semester text);
CREATE TABLE presentation.fact_stud (fach_id integer, semester_id integer, anzahl integer, orgunit_lid integer);
CREATE TABLE presentation.fact_pruef (fach_id integer, semester_id integer, bestanden integer);
INSERT INTO presentation.dim_fach VALUES (1, 'Mathe', 1, 'MINT'), (2, 'Physik', 2, 'MINT'), (3, 'Kunst', 3, 'Sonst');
INSERT INTO presentation.dim_semester VALUES (1, 'SS'), (2, 'WS');
INSERT INTO presentation.fact_stud VALUES (1, 1, 10, 1), (1, 2, 20, 2), (2, 1, 5, 1), (2, 2, 7, 3), (1, 2, 3, 1);
-- the orgunit tree (lid, parent_lid) that get_orgunit_child_lids reads: 2 below 1, 3 apart
CREATE SCHEMA IF NOT EXISTS core; DROP TABLE IF EXISTS core.core_orgunit;
CREATE TABLE core.core_orgunit (lid integer, parent_lid integer);
INSERT INTO core.core_orgunit VALUES (1, NULL), (2, 1), (3, NULL);
INSERT INTO presentation.fact_pruef VALUES (1, 1, 4), (2, 2, 6), (2, 1, 1);
INSERT INTO metadata.facttable (id, caption, sachgebiettid, tablename) VALUES
	('bia:1', 'Studierende', 7, 'fact_stud'), ('bia:2', 'Prüfungen', 7, 'fact_pruef'), ('bia:9', 'Stellen', 8, 'fact_stud');
INSERT INTO metadata.dimension (id, caption, facttable_id, tablename, joincolumn, conformed, position) VALUES
	('conf:1', 'Fach', NULL, 'dim_fach', 'fach_id', NULL, 1), ('conf:2', 'Semester', NULL, 'dim_semester', 'semester_id', NULL, 2),
	('bia:11', 'Fach', 'bia:1', 'dim_fach', 'fach_id', 'conf:1', 1), ('bia:12', 'Semester', 'bia:1', 'dim_semester', 'semester_id', 'conf:2', 2),
	('bia:13', 'Organisationseinheit', 'bia:1', 'dim_orgunit', 'orgunit_lid', NULL, 3),
	('bia:21', 'Fach', 'bia:2', 'dim_fach', 'fach_id', 'conf:1', 1), ('bia:22', 'Semester', 'bia:2', 'dim_semester', 'semester_id', 'conf:2', 2);
UPDATE metadata.dimension SET is_restricted = true, is_hidden = true WHERE id = 'bia:13';
INSERT INTO metadata.dimension_attribute (id, caption, dimension_id, columnname, sort_order_column, conformed, position, filter_selection) VALUES
	('conf:11', 'Fach', 'conf:1', 'name', 'sort', NULL, 1, 'show_all'), ('conf:12', 'Semester', 'conf:2', 'semester', NULL, NULL, 1, 'show_all'),
	('bia:111', 'Fach', 'bia:11', 'name', 'sort', 'conf:11', 1, 'show_all'), ('bia:112', 'Fächergruppe', 'bia:11', 'gruppe', NULL, NULL, 2, 'show_all'),
	('bia:121', 'Semester', 'bia:12', 'semester', NULL, 'conf:12', 1, 'show_all'),
	('bia:211', 'Fach', 'bia:21', 'name', 'sort', 'conf:11', 1, 'show_all'), ('bia:221', 'Semester', 'bia:22', 'semester', NULL, 'conf:12', 1, 'show_all');
INSERT INTO metadata.measure_filter (id, caption, dimension_attribute_id, included_values) VALUES ('bia:51', 'nur WS', 'bia:121', '''''WS''''');
INSERT INTO metadata.measure (id, caption, facttable_id, columnname, measure_filter_id, aggregation_type, measure_type) VALUES
	('bia:31', 'Studierende', 'bia:1', 'anzahl', NULL, 'sum', 'IntegerColumn'),
	('bia:32', 'Studierende im WS', 'bia:1', 'anzahl', 'bia:51', 'sum', 'IntegerColumn'),
	('bia:41', 'Bestanden', 'bia:2', 'bestanden', NULL, 'sum', 'IntegerColumn');
