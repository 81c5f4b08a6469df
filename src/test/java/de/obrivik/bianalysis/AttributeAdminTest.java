/*
 * Covers PUT /attribute, the overlap check of attribute groups and a group on conformed dimension
 * conf:2. validate sends the given criteria groups to the validate endpoint of bia:11 and returns
 * the JSON array as text: each entry describes a row matched by more than one group, and an empty
 * array means no overlap. Groups created here are deleted at the end, and a refused group must
 * leave no row behind.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.bianalysis.repository.dto.AttributeDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Admin edits of attributes: PUT /attribute, the validation rules of attribute groups, and a group on a
 * conformed dimension with its role players.
 */
public class AttributeAdminTest extends BiAnalysisWebTest {
	static final String ADMIN = "/api/bianalysis/admin";

	static Map<String, Object> condition(String column, String operator, Object value) {
		// A List goes under "values", anything else under "value": condition("name", "IN",
		// List.of("Physik")) yields values.
		return Map.of("column", column, "operator", operator, value instanceof List ? "values" : "value", value);
	}

	static String validate(Object... groups) throws Exception {
		return json(HttpMethod.PUT, ADMIN + "/attribute-group/validate?dimension_id=bia:11",
				Map.of("caption", "Test", "criteriaGroups", List.of(groups))).toString();
	}

	@Test
	public void attributeIsSavedAsCustom() throws Exception {
		// The aliases give the DTO's field names; a HashMap so description can be added.
		Map<String, Object> dto = new HashMap<>(jt.queryForMap("SELECT id, caption, dimension_id AS \"dimensionId\", columnname, position,"
				+ " filter_selection AS \"filterSelection\", is_hidden AS \"isHidden\" FROM metadata.dimension_attribute WHERE id = 'bia:112'"));
		dto.put("description", "Gruppe des Fachs");
		assertEquals("Gruppe des Fachs", json(HttpMethod.PUT, ADMIN + "/attribute?dimension_id=bia:11", dto).get("description").asText());
		// Saving through the admin marks the attribute as custom.
		assertEquals(Map.of("description", "Gruppe des Fachs", "is_custom", true),
				jt.queryForMap("SELECT description, is_custom FROM metadata.dimension_attribute WHERE id = 'bia:112'"));
	}

	@Test
	public void overlappingCriteriaAreFound() throws Exception {
		// nested group with OR: Kunst, or MINT but not Mathe (= Physik)
		Map<String, Object> nested = Map.of("caption", "A", "logic", "OR", "conditions", List.of(condition("name", "=", "Kunst"),
				Map.of("conditions", List.of(condition("gruppe", "=", "MINT"), condition("name", "!=", "Mathe")))));
		// A matches Kunst, or MINT without Mathe, which is Physik; B matches Physik, so the
		// overlap is the Physik row, shown with its gruppe MINT.
		assertEquals("[\"name=\\\"Physik\\\", gruppe=\\\"MINT\\\"\"]",
				validate(nested, Map.of("caption", "B", "conditions", List.of(condition("name", "IN", List.of("Physik"))))));
		// A excludes Mathe, so nothing overlaps.
		assertEquals("[]", validate(nested, Map.of("caption", "B", "conditions", List.of(condition("name", "=", "Mathe")))));
		// Between "A" and "M" only Kunst falls, since "Mathe" and "Physik" sort after "M"; NOT IN
		// Mathe matches Physik and Kunst, leaving Kunst as the overlap.
		assertEquals("[\"name=\\\"Kunst\\\"\"]", validate(Map.of("caption", "A", "conditions", List.of(condition("name", "BETWEEN", List.of("A", "M")))),
				Map.of("caption", "B", "conditions", List.of(condition("name", "NOT IN", List.of("Mathe"))))));
		// a condition the builder doesn't know is refused
		Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> validate(
				Map.of("caption", "A", "conditions", List.of(condition("name", "LIKE", "M%"))), Map.of("caption", "B", "conditions", List.of())));
		// The message is on the cause of the thrown exception.
		assertTrue(e.getCause().getMessage().contains("Unsupported operator: LIKE"));
		// a comparison with a decimal value, on a column of whole numbers as text
		jt.execute("ALTER TABLE presentation.dim_fach ADD COLUMN IF NOT EXISTS nr text; UPDATE presentation.dim_fach SET nr = id");
		// "2.5" against whole numbers stored as text keeps nr 1 and 2; B matches Physik, whose nr
		// is 2, so that row overlaps.
		assertEquals("[\"nr=\\\"2\\\", name=\\\"Physik\\\"\"]", validate(Map.of("caption", "A", "conditions", List.of(condition("nr", "<", "2.5"))),
				Map.of("caption", "B", "conditions", List.of(condition("name", "=", "Physik")))));
	}

	@Test
	public void groupWhoseColumnCannotBeFilledIsRefused() {
		Map<String, Object> group = Map.of("caption", "Titelgruppe", "criteriaGroups", List.of(
				Map.of("caption", "A", "conditions", List.of(condition("titel", "=", "x"))), Map.of("caption", "B", "isElse", true)));
		org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> call(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=bia:11", group));
		// The refused PUT leaves no attribute with that caption.
		assertEquals(0, jt.queryForObject("SELECT count(*) FROM metadata.dimension_attribute WHERE caption = 'Titelgruppe'", Integer.class));
	}

	@Test
	public void groupOnAConformedDimensionKeepsItsRolePlayersInStep() throws Exception {
		Map<String, Object> group = Map.of("caption", "Halbjahr", "criteriaGroups", List.of(
				Map.of("caption", "Sommer", "conditions", List.of(condition("semester", "=", "SS"))), Map.of("caption", "Winter", "isElse", true)));
		String id = json(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=conf:2", group).asText();
		// Lists the copies of the group (id differs) as dimension>conformed.
		String rolePlayers = "SELECT dimension_id || '>' || conformed FROM metadata.dimension_attribute WHERE columnname = 'custom_halbjahr' AND id <> ? ORDER BY 1";
		// Both role players, bia:12 and bia:22, get a copy that points to the group through
		// conformed.
		assertEquals(List.of("bia:12>" + id, "bia:22>" + id), jt.queryForList(rolePlayers, String.class, id));
		assertEquals(List.of("Sommer", "Winter"), jt.queryForList("SELECT custom_halbjahr FROM presentation.dim_semester ORDER BY id", String.class));

		Map<String, Object> edited = Map.of("id", id, "caption", "Halbjahr", "criteriaGroups", List.of(
				Map.of("caption", "Winter", "conditions", List.of(condition("semester", "=", "WS"))), Map.of("caption", "Sommer", "isElse", true)));
		json(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=conf:2", edited);
		// After the edit there are still exactly two copies, not new ones.
		assertEquals(2, jt.queryForList(rolePlayers, String.class, id).size());
		// "WS" appears in three rows: the group and both copies were rewritten.
		assertEquals(3, jt.queryForObject("SELECT count(*) FROM metadata.dimension_attribute WHERE criteria_groups::text LIKE '%\"WS\"%'", Integer.class));

		json(HttpMethod.DELETE, ADMIN + "/attribute-group?attribute_group_id=" + id, null);
		assertEquals(0, json(HttpMethod.GET, ADMIN + "/all-attribute-groups", null).size());
	}

	@Test
	public void attributeWithoutCriteriaGroupsHasTheDefaultEmptyLabel() {
		// An AttributeDto built with no criteria groups reports "n.v." as its empty label.
		assertEquals("n.v.", new AttributeDto().getEmptyLabel());
	}
}
