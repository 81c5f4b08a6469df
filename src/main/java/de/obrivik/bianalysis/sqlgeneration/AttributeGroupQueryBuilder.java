/*
 * Turns criteria groups, which are trees of conditions and nested groups, into parameterised SQL
 * fragments. buildConditionClause walks one group recursively. It appends each placeholder's value
 * to caseParams and its JDBC type to argTypes, in the same order the "?" marks appear in the text.
 * buildColumnQuery wraps each group's clause into a CASE branch of an UPDATE that writes a caption
 * or a running sort number. buildValidationQuery uses getAllPairs to build one INTERSECT query per
 * pair of non-else groups. The two lists must stay in step because SqlQuery receives them as
 * parallel arrays.
 */
package de.obrivik.bianalysis.sqlgeneration;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.models.Condition;
import de.obrivik.bianalysis.models.CriteriaGroup;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class AttributeGroupQueryBuilder {
    /**
     * Used as the joining keyword whenever a group's logic is null, so every condition of such a
     * group must hold.
     */
    public static final String DEFAULT_LOGIC_CRITERIA_GROUP = "AND";

    /**
     * Build a part of an sql statement given a criteria group.
     * Values are added as parameters to caseParams, their sql types to argTypes.
     */
    public static StringJoiner buildConditionClause(List<String> caseParams, List<Integer> argTypes,
            CriteriaGroup group) {
        StringJoiner joinerConditions = null;
        // The group's logic is inserted as written between conditions, e.g. logic "OR" with two
        // equality conditions gives "a = ? OR b = ?".
        if (group.logic != null) {
            joinerConditions = new StringJoiner(" " + group.logic + " ");
        } else {
            joinerConditions = new StringJoiner(" " + DEFAULT_LOGIC_CRITERIA_GROUP + " ");
        }

        // Entries that are neither a condition nor a group are passed over without adding text or
        // parameters.
        for (Object obj : group.conditions) {
            if (Condition.isCondition(obj)) {
                Condition condition = Condition.fromMap(obj);
                // The operator is upper-cased only for matching; the SQL text keeps it as written,
                // so "not in" matches NOT IN and is emitted in lowercase.
                switch (condition.operator.toUpperCase()) {
                    case "=":
                    case "!=":
                        joinerConditions.add(condition.column + " " + condition.operator + " ?");
                        caseParams.add(condition.value);
                        argTypes.add(Types.VARCHAR);
                        break;
                    case "IN":
                    case "NOT IN":
                        // With values [x, y] this produces "col IN ( ?, ? )" and appends x then y
                        // as VARCHAR parameters.
                        StringJoiner inJoiner = new StringJoiner(" ");
                        inJoiner.add(condition.column);
                        inJoiner.add(condition.operator + " (");
                        StringJoiner placeholders = new StringJoiner(", ");
                        for (String value : condition.values) {
                            placeholders.add("?");
                            caseParams.add(value);
                            argTypes.add(Types.VARCHAR);
                        }
                        inJoiner.add(placeholders.toString());
                        joinerConditions.add(inJoiner.toString() + " )");
                        break;
                    case "<":
                    case ">":
                    case ">=":
                    case "<=":
                        // A value that Double.parseDouble accepts, such as "10" or "-2.5", takes
                        // the numeric branch; a value like "2023-05" throws NumberFormatException
                        // and falls back to a plain VARCHAR comparison.
                        boolean isNumber = true;
                        try {
                            Double.parseDouble(condition.value);
                        } catch (NumberFormatException e) {
                            isNumber = false;
                        }
                        if (isNumber) {
                            // The backslashes are doubled twice: Java turns them into E'^-?\\d+$',
                            // and the PostgreSQL escape string turns that into ^-?\d+$. The column
                            // text must match an optionally signed digit run, and its numeric cast
                            // is compared to a NUMERIC parameter.
                            String check = "%s ~ E'^-?\\\\d+$' AND %s::numeric %s ?";
                            joinerConditions.add(String.format(check, condition.column, condition.column, condition.operator));
                            caseParams.add(condition.value);
                            argTypes.add(Types.NUMERIC);

                        } else {
                            joinerConditions.add(condition.column + " " + condition.operator + " ?");
                            caseParams.add(condition.value);
                            argTypes.add(Types.VARCHAR);

                        }
                        break;
                    case "BETWEEN":
                        // Throws unless values holds exactly two entries; they become the lower
                        // and upper bound in list order.
                        if (condition.values == null || condition.values.size() != 2) {
                            throw new FaultyMetadataException("BETWEEN requires exactly two values: " + condition.column);
                        }
                        joinerConditions.add(condition.column + " BETWEEN ? AND ?");
                        caseParams.add(condition.values.get(0));
                        caseParams.add(condition.values.get(1));
                        argTypes.add(Types.VARCHAR);
                        argTypes.add(Types.VARCHAR);
                        break;
                    default:
                        throw new FaultyMetadataException("Unsupported operator: " + condition.operator);
                }
            } else if (CriteriaGroup.isGroup(obj)) {
                CriteriaGroup subGroup = CriteriaGroup.fromMap(obj);
                // The same lists are passed down, so the nested group's parameters land at the
                // position of its parenthesised clause.
                StringJoiner subClause = buildConditionClause(caseParams, argTypes, subGroup);
                joinerConditions.add("(" + subClause + ")");
            }

        }
        return joinerConditions;
    }

    /**
     * Build an sql query that groups the table entries by e.g. month, age bracket, etc.
     * The conditions of the groups become a CASE expression in an update statement on a column
     * e.g. "caption", or "sort_order", depending on the isSortOrder param.
     */
    public static SqlQuery buildColumnQuery(List<CriteriaGroup> groups, String tableName, boolean isSortOrder, String columnname) {
        // we re-use the caseParams because we want to ensure the order of the params.
        List<String> caseParams = new ArrayList<>();
        StringBuilder caseBuilder = new StringBuilder("CASE ");
        List<Integer> argTypes = new ArrayList<>();
        // Numbering starts at 1 and increases once per WHEN branch, then once more for ELSE, e.g.
        // two condition groups give 1, 2 and 3.
        int sortOrderColumnNumber = 1;

        for (CriteriaGroup group : groups) {

            // A group with null conditions gets no WHEN branch; its caption is reached only
            // through the isElse lookup for ELSE.
            if (group.conditions == null) {
                // skip else condition.
                continue;
            }

            caseBuilder.append("WHEN ");
            // Condition parameters are appended before the THEN value, matching the left-to-right
            // order of the placeholders.
            StringJoiner joinerConditions = buildConditionClause(caseParams, argTypes, group);
            caseBuilder.append(joinerConditions.toString());
            caseBuilder.append(" THEN ? ");

            if (isSortOrder) {
                caseParams.add(String.valueOf(sortOrderColumnNumber++));
                argTypes.add(Types.INTEGER);
            } else {
                caseParams.add(group.caption);
                argTypes.add(Types.VARCHAR);
            }

        }

        caseBuilder.append("ELSE ? END");

        if (isSortOrder) {
            caseParams.add(String.valueOf(sortOrderColumnNumber++));
            argTypes.add(Types.INTEGER);
        } else {
            // The label comes from the first group flagged isElse; without one, the ELSE branch
            // uses "n.v.".
            String emptyLabel = groups.stream()
                    .filter(p -> p.isElse)
                    .findFirst()
                    .map(p -> p.caption)
                    .orElse("n.v.");
            caseParams.add(emptyLabel);
            argTypes.add(Types.VARCHAR);
        }

        // Example: two groups with one "=" condition each give "UPDATE t SET caption = CASE WHEN g
        // = ? THEN ? WHEN g = ? THEN ? ELSE ? END". Table and column names are inserted as text,
        // not as parameters.
        String updateSql = "UPDATE %s SET %s = %s".formatted(tableName, columnname, caseBuilder);
        Object[] params = caseParams.toArray();
        int[] types = argTypes.stream().mapToInt(Integer::intValue).toArray();
        return new SqlQuery(updateSql, params, types);
    }

    /**
     * Build a validation query for each pair of groups. There should be no overlap valid groups.
     * @param tableName  the table to validate
     * @param colList    the columns from which a unique, identifiable row is formed
     * @param groups     the criteria groups to validate
     * @return a list of queries: one per pair.
     */
    public static List<SqlQuery> buildValidationQuery(String tableName, String colList, List<CriteriaGroup> groups) {
        List<SqlQuery> queries = new ArrayList<>();
        List<CriteriaGroup> groupsWithoutElse;

        // Else groups are removed before pairing, so the else branch is never checked against the
        // others; fewer than two remaining groups yields an empty list.
        groupsWithoutElse = groups.stream()
                .filter(g -> !g.isElse)
                .collect(Collectors.toList());
        List<List<CriteriaGroup>> pairs = getAllPairs(groupsWithoutElse);
        for (List<CriteriaGroup> pair : pairs) {
            // Each query reads "SELECT cols FROM t WHERE <first> INTERSECT SELECT cols FROM t
            // WHERE <second>"; any row it returns satisfies both groups.
            StringJoiner selectStatements = new StringJoiner(" INTERSECT ");
            // Parameters are fresh for each pair and hold the first group's values followed by the
            // second's.
            List<String> caseParams = new ArrayList<>();
            List<Integer> argTypes = new ArrayList<>();

            for (CriteriaGroup group : pair) {
                if (group.isElse)
                    continue;

                StringBuilder criteriaStmt = new StringBuilder("SELECT " + colList);

                StringJoiner selectParams = new StringJoiner(", ");
                criteriaStmt.append(selectParams);
                criteriaStmt.append(" FROM ");
                criteriaStmt.append(tableName);

                criteriaStmt.append(" WHERE ");
                StringJoiner joinerConditions = buildConditionClause(caseParams, argTypes, group);
                criteriaStmt.append(joinerConditions.toString());
                selectStatements.add(criteriaStmt);
            }

            Object[] params = caseParams.toArray();
            int[] types = argTypes.stream().mapToInt(Integer::intValue).toArray();
            queries.add(new SqlQuery(selectStatements.toString(), params, types));
        }
        return queries;
    }

    /**
     * Generates all possible pairs of elements in a list.
     * 
     * @param list
     *            The input list
     * @return A list containing all possible pairs of elements from the list
     */
    public static <T> List<List<T>> getAllPairs(List<T> list) {
        List<List<T>> result = new ArrayList<>();
        getPairsHelper(list, 0, new ArrayList<>(), result);
        return result;
    }

    /**
     * Recursive choose-two: at each index it first recurses without the element, then with it, and
     * removes it again afterwards. For [A, B, C] the result order is [B, C], [A, C], [A, B]; n
     * elements give n(n-1)/2 pairs.
     */
    private static <T> void getPairsHelper(List<T> list, int index, List<T> current, List<List<T>> result) {
        if (current.size() == 2) {
            // The pair is copied because current keeps being mutated by the remaining branches.
            result.add(new ArrayList<>(current));
            return;
        }
        if (index == list.size()) {
            return;
        }
        getPairsHelper(list, index + 1, current, result);
        if (current.size() < 2) {
            current.add(list.get(index));
            getPairsHelper(list, index + 1, current, result);
            current.remove(current.size() - 1);
        }
    }
}
