/*
 * Exercises the admin REST endpoints through the inherited json and call helpers and checks the
 * effects both in the JSON returned and directly in the database through jt. The hide and move
 * edits are reversed, and created groups and entities are deleted, because later tests read the
 * same metadata. The last test calls BiaRepositoryService from the Spring context without HTTP.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.obrivik.bianalysis.repository.dto.DimensionDto;
import de.obrivik.common.InvalidEntityException;
import de.obrivik.rest.model.HisDynamicFieldConfig;
import de.obrivik.spring.service.BiaRepositoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** /api/bianalysis/admin: metadata lists and edits, attribute groups; the generic admin CRUD of the metadata. */
public class AdminTest extends BiAnalysisWebTest {
	static final String ADMIN = "/api/bianalysis/admin";

	/**
	 * One criteria group with a single IN condition on column name: group("MINT", "Mathe",
	 * "Physik") matches rows named Mathe or Physik.
	 */
	static Map<String, Object> group(String caption, String... subjects) {
		return Map.of("caption", caption, "conditions", List.of(Map.of("column", "name", "operator", "IN", "values", List.of(subjects))));
	}

	@Test
	public void metadataIsListedAndEdited() throws Exception {
		assertEquals(3, json(HttpMethod.GET, ADMIN + "/facttables", null).size());
		assertEquals(3, json(HttpMethod.GET, ADMIN + "/dimensions?facttable_id=bia:1", null).size());
		JsonNode measures = json(HttpMethod.GET, ADMIN + "/measures?facttable_id=bia:1", null);
		// The second measure of fact table bia:1 carries the measure filter bia:51.
		assertEquals("bia:51", measures.get(1).get("measureFilterId").asText());

		// The dimension is read from the public endpoint and edited in place; the cast is needed
		// because JsonNode has no setters.
		JsonNode dimension = json(HttpMethod.GET, "/api/bianalysis/dimensions?facttable_id=bia:1", null).get(1).get("dimensionDto");
		((com.fasterxml.jackson.databind.node.ObjectNode) dimension).put("caption", "Semester (neu)");
		assertEquals("Semester (neu)", json(HttpMethod.PUT, ADMIN + "/dimension", dimension).get("caption").asText());
		// The body is the JSON literal true. After hiding bia:12, one dimension of bia:1 stays
		// visible.
		json(HttpMethod.PUT, ADMIN + "/hideDimension?dimension_id=bia:12", "true");
		assertEquals(1, json(HttpMethod.GET, "/api/bianalysis/dimensions?facttable_id=bia:1", null).size());
		json(HttpMethod.PUT, ADMIN + "/hideDimension?dimension_id=bia:12", "false");

		// Swaps bia:111 and bia:112; with bia:111 also hidden, the first dimension lists only
		// bia:112.
		json(HttpMethod.PUT, ADMIN + "/moveAttributes?attribute_id1=bia:111&attribute_id2=bia:112", null);
		json(HttpMethod.PUT, ADMIN + "/hideAttribute?attribute_id=bia:111", "true");
		JsonNode fach = json(HttpMethod.GET, "/api/bianalysis/dimensions?facttable_id=bia:1", null).get(0);
		assertEquals("bia:112", fach.get("dimensionAttributes").get(0).get("id").asText());
		assertEquals(1, fach.get("dimensionAttributes").size());
		json(HttpMethod.PUT, ADMIN + "/hideAttribute?attribute_id=bia:111", "false");
		// The same swap again, after unhiding, puts the order back for later tests.
		json(HttpMethod.PUT, ADMIN + "/moveAttributes?attribute_id1=bia:111&attribute_id2=bia:112", null);

		assertEquals("[\"Mathe\",\"Physik\",\"Kunst\"]", json(HttpMethod.GET, ADMIN + "/dimensionAttributeValues?attribute_id=bia:111", null).toString());
		// q=hy matches inside Physik only.
		assertEquals("[{\"label\":\"Physik\"}]", json(HttpMethod.GET, ADMIN + "/filterDimensionAttributeValues?attribute_id=bia:111&q=hy&l=10&count=5", null).toString());
	}

	@Test
	public void attributeGroupIsSavedUsedAndDeleted() throws Exception {
		// Mathe and Physik go to MINT, and the else group Andere takes every other row.
		Map<String, Object> attributeGroup = Map.of("caption", "Fachgruppe", "criteriaGroups",
				List.of(group("MINT", "Mathe", "Physik"), Map.of("caption", "Andere", "isElse", true)));
		String id = json(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=bia:11", attributeGroup).asText();
		// One group yields three entries, the group and its conformed and role-playing copies, so
		// dividing by 3 gives 1.
		assertEquals(1, json(HttpMethod.GET, ADMIN + "/all-attribute-groups", null).size() / 3);
		// The new column is filled at once: in id order Mathe, Physik and Kunst get MINT, MINT,
		// Andere.
		assertEquals(List.of("MINT", "MINT", "Andere"), jt.queryForList("SELECT custom_fachgruppe FROM presentation.dim_fach ORDER BY id", String.class));

		JsonNode result = json(HttpMethod.POST, "/api/bianalysis/report", definition("bia:1", id, null, "bia:31"));
		assertEquals(45, row(result, id, "MINT").get("Kennzahl|bia:31").asInt());

		// edited: the group and its conformed and role-playing copies change, the column is filled anew
		Map<String, Object> edited = Map.of("id", id, "caption", "Fachgruppe", "criteriaGroups",
				List.of(group("Mathe", "Mathe"), Map.of("caption", "Andere", "isElse", true)));
		// An edit keeps the id and does not create a new attribute.
		assertEquals(id, json(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=bia:11", edited).asText());
		// MINT is replaced by a group holding Mathe alone, so the other two rows fall to Andere.
		assertEquals(List.of("Mathe", "Andere", "Andere"), jt.queryForList("SELECT custom_fachgruppe FROM presentation.dim_fach ORDER BY id", String.class));
		// The pattern matches JSON where "Mathe" closes a values array; three rows are the group
		// and its two copies.
		assertEquals(3, jt.queryForObject("SELECT count(*) FROM metadata.dimension_attribute WHERE criteria_groups::text LIKE '%\"Mathe\"]%'", Integer.class));
		// renamed to the caption of another attribute of the dimension: refused
		Map<String, Object> renamed = Map.of("id", id, "caption", "Fächergruppe", "criteriaGroups", List.of(group("Mathe", "Mathe")));
		assertThrows(Exception.class, () -> call(HttpMethod.PUT, ADMIN + "/attribute-group?dimension_id=bia:11", renamed));
		// Still exactly one attribute with that caption, the one that already existed, so the
		// rename was not saved.
		assertEquals(1, jt.queryForObject("SELECT count(*) FROM metadata.dimension_attribute WHERE caption = 'Fächergruppe'", Integer.class));

		json(HttpMethod.DELETE, ADMIN + "/attribute-group?attribute_group_id=" + id, null);
		assertEquals(0, json(HttpMethod.GET, ADMIN + "/all-attribute-groups", null).size());
		// Deleting the group also drops its custom_ column from dim_fach.
		assertTrue(jt.queryForList("SELECT column_name FROM information_schema.columns WHERE table_name = 'dim_fach'", String.class)
				.stream().noneMatch(c -> c.startsWith("custom_")));
	}

	@Test
	public void genericAdminSavesListsAndDeletesMetadataEntitiesAndRefusesAMissingRequiredField() throws Exception {
		BiaRepositoryService brs = context.getBean(BiaRepositoryService.class);
		// A HashMap because isHidden is added later; Map.of would be immutable.
		Map<String, String> fields = new HashMap<>(Map.of("caption", "Neu", "factTableId", "bia:2", "tablename", "dim_fach",
				"joincolumn", "fach_id", "isCustom", "true"));
		// isHidden is left out, so the save is refused with a message naming that field.
		InvalidEntityException refused = assertThrows(InvalidEntityException.class, () -> brs.saveEntity("metadata.dimension", fields));
		assertTrue(refused.getMessage().contains("'isHidden' ist erforderlich"), refused.getMessage());

		fields.put("isHidden", "false");
		DimensionDto saved = (DimensionDto) brs.saveEntity("metadata.dimension", fields);
		// A new entity gets the namespace custom.
		assertEquals("custom", saved.id.namespace);
		assertTrue(brs.getAllEditableTables().stream().anyMatch(r -> r.cells.get("table_name").equals("metadata.dimension")));
		HisDynamicFieldConfig form = brs.getAdminDialogConfig("metadata.measure", "bia:41");
		// The columnname field of the measure form offers bestanden among its items.
		assertTrue(form.children.stream().filter(c -> c.name.equals("columnname")).findFirst().get().getItems().stream().anyMatch(i -> i.value.equals("bestanden")));
		brs.deleteEntity("metadata.dimension", saved.id.composedId);
		// Deletion by composed id leaves no row with caption Neu.
		assertEquals(0, jt.queryForObject("SELECT count(*) FROM metadata.dimension WHERE caption = 'Neu'", Integer.class));
	}
}
