/*
 * Writes per-user data grants into public.user_dimension_grants, one row per restricted table,
 * with each row's granted ids given as a comma-separated string. The constructor first makes sure
 * that table has every column. The apply and calculate methods then read the user's right
 * parameters from whichever of CREATE_ANALYSIS or VIEW_REPORT is set. They turn those parameters
 * into id lists by querying topic metadata, walking the orgunit hierarchy or reading project
 * memberships, and store each list through insertRightsViewRestriction. Inserts only append;
 * deleting earlier rows of this user is left to clearRestrictions. Orgunit child lookups are
 * cached in orgunitChildren for the life of the instance.
 */
package de.obrivik.bianalysis.service;

import de.obrivik.bianalysis.models.Right;
import de.obrivik.bianalysis.models.RightParam;
import de.obrivik.common.SxUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class UserRestrictionService {

    private SxUser user;
    private  DataSource dataSource;
    private JdbcTemplate jt;
    /**
     * Cache from orgunit LID to all its descendant LIDs, filled by fetchOrgunitChildren so that
     * repeated LIDs cost one database call per instance.
     */
    private  Map<Integer, Set<Integer>> orgunitChildren = new HashMap<>();

    /**
     * Each entry opens a parenthesis that buildMetadataTableRestriction closes, and each joins the
     * fact table as f, so the same f.id and f.sachgebiettid conditions work for all four metadata
     * tables.
     */
    private static final Map<String, String> BASE_QUERIES = Map.of(
                    "facttable", "(SELECT f.id FROM metadata.facttable f ",
                    "dimension", "(SELECT d.id FROM metadata.dimension d JOIN metadata.facttable f ON f.id = d.facttable_id",
                    "dimension_attribute", "(SELECT da.id FROM metadata.dimension_attribute da JOIN metadata.dimension d ON d.id = da.dimension_id JOIN metadata.facttable f ON f.id = d.facttable_id",
                    "measure", "(SELECT m.id FROM metadata.measure m JOIN metadata.facttable f ON f.id = m.facttable_id"
            );


    public UserRestrictionService(SxUser user, DataSource dataSource) {
        this.user = user;
        this.dataSource = dataSource;
        this.jt = new JdbcTemplate(dataSource);
        // Runs on every construction, so each new instance issues this DDL before any grant is
        // computed.
        ensureAuthDbStructures();
    }

    private void ensureAuthDbStructures() {
        jt.execute("DROP TABLE IF EXISTS view_rechte;");

        String[] sqlCols = {
                "user_id integer NOT NULL",
                "user_name character varying(255)",
                "role_name character varying(255)",
                "orgunit_lid integer",
                "schema_name character varying(255)",
                "table_name character varying(255)",
                "join_column character varying(255)",
                "granted_ids text",
                "external_entry smallint DEFAULT 0",
                "is_restricted BOOLEAN DEFAULT FALSE",
                "is_custom BOOLEAN DEFAULT FALSE"
        };

        // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, which is why the loop
        // below adds each column separately with ADD COLUMN IF NOT EXISTS.
        String sqlCreate = "CREATE TABLE IF NOT EXISTS public.user_dimension_grants (\n"
                + String.join(",\n", sqlCols) + "\n);";
        jt.execute(sqlCreate);

        for (String colDef : sqlCols) {
            String sql = "ALTER TABLE public.user_dimension_grants ADD COLUMN IF NOT EXISTS " + colDef + ";";
            jt.execute(sql);
        }
    }

    /**
     * Writes one row per metadata table when a topic or topic-area parameter is set; a blank
     * granted id list (no metadata row of the topics) denies the table. With no topic or
     * topic-area parameter, nothing is written.
     */
    public void applyMetadataRestrictions() {
        List<String> tables = List.of("facttable", "dimension", "dimension_attribute", "measure");


        for (String tableName : tables) {

            // The topic parameters do not depend on tableName, so either all four tables get a row
            // or none does.
            String resultSql = buildMetadataTableRestriction(tableName);

            if(resultSql != null) {
                insertRightsViewRestriction(dataSource, "metadata", tableName, "id", resultSql, user.getHisInOneOrgUnitLidOfRole());
            }
        }
    }

    public String buildOrgunitGrantedIds(Integer userOrgunitLid) {
        // Collect orgunit LIDs
        List<Integer> allowedOrgunitLids = new ArrayList<>();
        // get the org unit of the user role
        allowedOrgunitLids.add(userOrgunitLid);
        // -1 is always part of the allowed set, together with any children the hierarchy function
        // returns for it.
        allowedOrgunitLids.add(-1);

        List<String> params = getRightParamValues(RightParam.ORGUNIT, Right.CREATE_ANALYSIS, Right.VIEW_REPORT);
        if (!params.isEmpty()) {
            for (String lid : params) {
                // A non-numeric parameter value makes Integer.valueOf throw NumberFormatException,
                // which aborts the whole computation.
                allowedOrgunitLids.add(Integer.valueOf(lid));
            }
        }

        // Collect orgunit and children LIDs
        Set<Integer> allowedOrgunitsWithChildren = new HashSet<>();
        for (Integer lid : allowedOrgunitLids) {
            allowedOrgunitsWithChildren.add(lid);

            // query
            allowedOrgunitsWithChildren.addAll(fetchOrgunitChildren(lid));

        }

        // LIDs kommasepariert zusammenfügen
        return allowedOrgunitsWithChildren.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    public void applyOrgunitRestrictions() {
        String tableJoinColSql = "SELECT DISTINCT ft.tablename, d.joincolumn\n" +
                "FROM metadata.dimension d\n" +
                "LEFT JOIN metadata.facttable ft ON ft.id = d.facttable_id\n" +
                "WHERE (d.tablename = 'dim_orgunit' OR d.tablename = 'dim_orgunit_flat')\n" +
                "and d.is_restricted = true\n" ;

        List<Map<String, Object>> list = jt.queryForList(tableJoinColSql);
        // A fact table with several restricted orgunit dimensions keeps only the join column of
        // the first row returned, so exactly one grant row is written per fact table.
        Map<String, String> tableJoinColMap = list.stream().collect(Collectors.toMap(
                r -> (String) r.get("tablename"),
                r -> (String) r.get("joincolumn"),
                (existing, replacement) -> existing
        ));
        for (String tableName : tableJoinColMap.keySet()) {
            // The LEFT JOIN yields a null tablename for a dimension whose fact table is missing;
            // such rows get no grant.
            if(tableName == null) { continue; }


            String joinColumn = tableJoinColMap.get(tableName);
            // The same LID set is rebuilt for every table, but the child lookups after the first
            // table come from the orgunitChildren cache.
            String restriction = buildOrgunitRestriction(user.getHisInOneOrgUnitLidOfRole(), joinColumn);
            insertRightsViewRestriction(dataSource, "presentation", tableName, joinColumn, restriction, user.getHisInOneOrgUnitLidOfRole());

        }


    }

    /**
     * Returns quoted, comma-joined ids such as "'3','8'" ("" when the topics match no row), or null
     * when neither topic nor topic-area parameters are set.
     */
    public String buildMetadataTableRestriction(String tableName) {

        List<String> topicAreaIds = getRightParamValues(RightParam.TOPIC_AREA, Right.CREATE_ANALYSIS, Right.VIEW_REPORT);
        List<String> topicIds = getRightParamValues(RightParam.TOPIC, Right.CREATE_ANALYSIS, Right.VIEW_REPORT);
        // not table specific fields
        if(topicAreaIds.isEmpty() && topicIds.isEmpty()) {
            return null;
        }
        String baseSql = BASE_QUERIES.get(tableName);
        String conditions = buildConditionsForFacttable(topicAreaIds, topicIds);

        // The closing parenthesis matches the one that opens each BASE_QUERIES entry. An empty
        // condition (none of the topics exists) selects no row.
        String resultSql = baseSql + " WHERE " + (!conditions.isEmpty() ? conditions : "false") + ")";

        List<Map<String, Object>> list = jt.queryForList(resultSql);
        // Rows with a null id become empty strings and are filtered out before quoting.
        return list.stream().map(r -> r.get("id") != null ? r.get("id").toString() : "").filter(s -> !s.isEmpty()).map(id -> "'" + id + "'").collect(Collectors.joining(","));


    }

    /**
     * Same LID collection as buildOrgunitGrantedIds; for example, role LID 10 with children 11 and
     * 12 plus parameter "20" gives "10,11,12,20,-1" in some order, plus any children of 20 and -1.
     */
    public String buildOrgunitRestriction(Integer userOrgunitLid, String joinColumn) {
        // Collect orgunit LIDs
        List<Integer> allowedOrgunitLids = new ArrayList<>();
        // get the org unit of the user role
        allowedOrgunitLids.add(userOrgunitLid);
        allowedOrgunitLids.add(-1);

        List<String> params = getRightParamValues(RightParam.ORGUNIT, Right.CREATE_ANALYSIS, Right.VIEW_REPORT);
        if(!params.isEmpty()) {
            for (String lid : params) {
                allowedOrgunitLids.add(Integer.valueOf(lid));
            }
        }

        // Collect orgunit and children LIDs
        Set<Integer> allowedOrgunitsWithChildren = new HashSet<>();
        for (Integer lid : allowedOrgunitLids) {
            allowedOrgunitsWithChildren.add(lid);

            //query
            allowedOrgunitsWithChildren.addAll(fetchOrgunitChildren(lid));
        }

        // LIDs kommasepariert zusammenfügen
        String lidsAsString = allowedOrgunitsWithChildren.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        String restriction = "";

        if (!allowedOrgunitsWithChildren.isEmpty()) {
            restriction = lidsAsString;
        }


        return restriction;

    }

    private Set<Integer> fetchOrgunitChildren(Integer lid) {
        // A cache hit returns the stored set itself; callers only read it through addAll.
        if (orgunitChildren.containsKey(lid)) {
            return orgunitChildren.get(lid);
        }

        // holds all child lids, i.e. kids, grandkids, great-grandkids, etc.
        Set<Integer> orgunitChildLids = new HashSet<>();

        // The function is called with the LID plus the schema and table names holding the orgunit
        // hierarchy, and is read through its child_lid column.
        String sql = "SELECT * FROM get_orgunit_child_lids(?, ?, ?)";
        Set<Integer> children = new HashSet<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lid);
            pstmt.setString(2, "core");
            pstmt.setString(3, "core_orgunit");

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    children.add(rs.getInt("child_lid"));
                }
            }

            orgunitChildLids.addAll(children);
            // The first call returns orgunitChildLids, a separate copy, while the cache keeps the
            // children set.
            orgunitChildren.put(lid, children);

        } catch (SQLException e) {
            // On failure the method returns an empty set and caches nothing, so a later call for
            // the same LID queries again.
            e.printStackTrace();
        }

        return orgunitChildLids;
    }

    private String buildConditionsForFacttable(List<String> topicAreaIds, List<String> topicIds){

        Map<String, List<String>> grouped = new HashMap<>();

        // Group topic ids by subjectArea
        if(!topicIds.isEmpty()) {

            // Topic ids are quoted and joined by quoteAndJoin, for example ["5","7"] gives IN
            // ('5','7').
            String sql = "SELECT id, sachgebiettid FROM metadata.facttable WHERE id IN (" + quoteAndJoin(topicIds) + ")";

            try {
                List<Map<String, Object>> rows = jt.queryForList(sql);

                for (Map<String, Object> row : rows) {
                    String id = (String) row.get("id");
                    // String.valueOf turns the area id into the same string form as the entries of
                    // topicAreaIds, so containsKey below can match them; a null area becomes the
                    // key "null".
                    String tid = String.valueOf(row.get("sachgebiettid"));
                    List<String> list = grouped.get(tid);
                    if (list == null) {
                        list = new ArrayList<>();
                        grouped.put(tid, list);
                    }
                    list.add(id);
                }


            } catch (Exception e) {
                // Conditions built from an empty or partial grouping would grant whole topic
                // areas, so a failed lookup is passed on.
                e.printStackTrace();
                // (Combined with the existing comment above.)
                throw new IllegalStateException("Topic lookup failed", e);
            }



        }


        // Build SQL
        StringBuilder whereClause = new StringBuilder();

        // Handle IDs from grouped
        for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
            List<String> ids = entry.getValue();
            // Topics 5 and 7 in area 2 give "(f.id IN ('5','7'))"; each area group is ORed with
            // the previous ones.
            if (whereClause.length() > 0) whereClause.append(" OR ");
            whereClause.append("(f.id IN (" + quoteAndJoin(ids) + "))");
        }

        // Handle subject areas not represented by any id
        for (String tid : topicAreaIds) {
            // An area that has at least one found topic is narrowed to those topics; only areas
            // with no found topic are granted whole. With areas [2,4] and the example above, the
            // result is "(f.id IN ('5','7')) OR f.sachgebiettid IN (4)".
            if (!grouped.containsKey(tid)) {
                if (whereClause.length() > 0) whereClause.append(" OR ");
                whereClause.append("f.sachgebiettid IN (" + tid + ")");
            }
        }

        // Empty when no topic id was found and no area was given, which the caller turns into
        // WHERE false.
        return whereClause.toString();

    }

    /**
     * Uses the passed DataSource rather than the field; every caller in this class passes the
     * field.
     */
    public void insertRightsViewRestriction(DataSource ds, String schema, String tableName, String joinColumn, String grantedIds, int orgunitLid) {

        String userName = user.getName();
        String roleName = user.getRole();
        int userId = user.getUserIdAsInt();
        try (Connection conn = ds.getConnection()) {

            String sql = "INSERT INTO public.user_dimension_grants(user_id, user_name, role_name, orgunit_lid, schema_name, table_name, join_column, granted_ids, external_entry) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setInt(1, userId);
                pstmt.setString(2, userName);
                pstmt.setString(3, roleName);
                pstmt.setInt(4, orgunitLid);
                pstmt.setString(5, schema);
                pstmt.setString(6, tableName);
                pstmt.setString(7, joinColumn);
                pstmt.setString(8, grantedIds);
                // external_entry 1 is the value clearRestrictions filters on when it deletes this
                // user's rows.
                pstmt.setInt(9, 1);

                pstmt.execute();
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so an apply loop stops at the first failed
            // insert and keeps the rows already written.
            throw new RuntimeException(e);
        }
    }

    public List<String> getRightParamValues(RightParam param, Right... rights) {
        if(user == null) {
            return List.of();
        }

        Map<String, Map<String, String>> rightsMap = user.getRightsMap();

        Map<String, String> rightParams = findFirstValidRight(rightsMap, rights);
        // A missing parameter or an unset right gives an empty list, because Optional.map turns a
        // null result into empty. StringUtils.split skips empty tokens, so "12,,15 " gives ["12",
        // "15"] after trimming.
        return Optional.ofNullable(rightParams)
                .map(params -> params.get(param.getString()))
                .map(values -> StringUtils.split(values, ','))
                .map(Arrays::stream)
                .map(stream -> stream.map(StringUtils::trim).collect(Collectors.toList()))
                .orElse(List.of());


    }

    /**
     * Despite the name, it does not pick the first right: when more than one of the given rights
     * is present it throws, and when none is present it returns null.
     */
    private static Map<String, String> findFirstValidRight(Map<String, Map<String, String>> rightsMap, Right... rights) {
        List<Right> setRights = Arrays.stream(rights)
                .filter(right -> rightsMap.get(right.getString()) != null)
                .toList();
        if(setRights.size() > 1) {
            String setRightsString = setRights.stream().map(Right::getString).collect(Collectors.joining(", "));
            String exceptionMessage = "More than one of the supplied rights is set: " + setRightsString;
            throw new IllegalStateException(exceptionMessage);
        }
        if(setRights.isEmpty()) { return null; }
        return rightsMap.get(setRights.get(0).getString());
    }

    /**
     * ["a", "b"] gives "'a','b'"; an empty list gives "".
     */
    public static String quoteAndJoin(List<String> strings) {
        return strings.stream()
                .map(s -> "'" + s + "'")
                .collect(Collectors.joining(","));
    }

    /**
     * Deletes only rows that match the user's username, role and role orgunit LID and have
     * external_entry 1.
     */
    public void clearRestrictions() throws SQLException {
        try (Connection dbConnection = dataSource.getConnection()) {
            String sql = "DELETE FROM public.user_dimension_grants"
                    + " WHERE user_name = ?"
                    + " AND role_name = ?"
                    + " AND external_entry = 1"
                    + " AND orgunit_lid = ?";
            try (PreparedStatement stmt = dbConnection.prepareStatement(sql)) {
                stmt.setString(1, user.getUsername());
                stmt.setString(2, user.getRole());
                stmt.setInt(3, user.getHisInOneOrgUnitLidOfRole().intValue());
                stmt.execute();
            }
        }
    }

    public void calculateDimensionRestrictions(Integer userPersonId) {
        if(userPersonId == null) {
            return;
        }

        List<String> params = getRightParamValues(RightParam.PROJECT, Right.CREATE_ANALYSIS, Right.VIEW_REPORT);
        // Only a single value is accepted; with none the restriction is calculated.
        if(params.size() > 1) {
            throw new IllegalArgumentException("Es sollte nur einen Wert f\u00fcr den Rechteparameter 'bianalysis.project' geben.");
        }
        // if there is dimension restriction rights parameter set to 2, do not calculate restrictions
        if(!params.isEmpty() && params.get(0).equals("2")) {
            return;
        }

        String tableJoinColSql = "SELECT DISTINCT ft.tablename, d.joincolumn\n" +
                "FROM metadata.dimension d\n" +
                "LEFT JOIN metadata.facttable ft ON ft.id = d.facttable_id\n" +
                "WHERE d.tablename = 'dim_project'\n" +
                "and d.is_restricted = true\n";

        List<Map<String, Object>> list = jt.queryForList(tableJoinColSql);
        // As in applyOrgunitRestrictions, the first join column is kept per fact table and rows
        // with a null tablename are skipped.
        Map<String, String> tableJoinColMap = list.stream().collect(Collectors.toMap(
                r -> (String) r.get("tablename"),
                r -> (String) r.get("joincolumn"),
                (existing, replacement) -> existing
        ));

        for (String tableName : tableJoinColMap.keySet()) {
            if(tableName == null) { continue; }

            String joinColumn = tableJoinColMap.get(tableName);

            String sql = "SELECT pp.project_id\n" +
                    "FROM staging.project_person AS pp\n" +
                    "JOIN staging.project_person_position AS ppp\n" +
                    "    ON pp.id = ppp.project_person_id\n" +
                    "JOIN staging.k_project_person_position AS kppp\n" +
                    "    ON ppp.k_project_person_position_id = kppp.id\n" +
                    "WHERE kppp.hiskey_id = 1\n" +
                    "  AND pp.person_id = ?\n";
            // This query depends only on the person, so every restricted table receives the same
            // project ids.
            List<Integer> grantedProjectIds = jt.queryForList(sql, Integer.class, userPersonId);

            // A person with no matching project gets an empty granted-id string, which is still
            // inserted.
            String restriction = grantedProjectIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            insertRightsViewRestriction(dataSource, "presentation", tableName, joinColumn, restriction, user.getHisInOneOrgUnitLidOfRole());

        }

    }
}
