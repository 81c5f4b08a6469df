/*
 * Calls each metadata GET route and the invalidIds POST through the shared MockMvc, checking
 * counts and ids against the fixture, then sorts a list with the comparator for special attribute
 * values.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import de.obrivik.bianalysis.models.DimensionAttribute;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The GET routes of /api/bianalysis that answer from the metadata. */
public class MetadataRoutesTest extends BiAnalysisWebTest {

	@Test
	public void listsAnswerFromTheMetadata() throws Exception {
		JsonNode facts = json(HttpMethod.GET, "/api/bianalysis/facttables", null);
		assertEquals(3, facts.size());

		// Dimensions come with their attributes and role-playing dimensions, and the first of each
		// is checked by id.
		JsonNode dims = json(HttpMethod.GET, "/api/bianalysis/dimensions?facttable_id=bia:1", null);
		assertEquals(2, dims.size());
		assertEquals("bia:111", dims.get(0).get("dimensionAttributes").get(0).get("id").asText());
		assertEquals("bia:21", dims.get(0).get("rolePlayingDimensions").get(0).get("id").asText());

		JsonNode measures = json(HttpMethod.GET, "/api/bianalysis/measures?facttable_id=bia:1", null);
		assertEquals(2, measures.size());

		JsonNode values = json(HttpMethod.GET, "/api/bianalysis/dimensionAttributeValues?attribute_id=bia:111&facts=bia:1", null);

		// Compared as JSON text, so the order of the values matters as well as which values are
		// there.
		assertEquals("[\"Mathe\",\"Physik\",\"Kunst\"]", values.toString());

		JsonNode rp = json(HttpMethod.GET, "/api/bianalysis/rolePlayingDimensions?primaryFactId=bia:1&secondaryFactId=bia:2", null);
		JsonNode rpf = json(HttpMethod.GET, "/api/bianalysis/rolePlayingDimensionsForFacttable?factId=bia:2", null);
		assertEquals(2, rp.size());
		assertEquals(2, rpf.size());
		// Of the posted ids, only those the metadata does not know come back; here that is bia:77
		// alone.
		JsonNode invalid = json(HttpMethod.POST, "/api/bianalysis/invalidIds", List.of("bia:1", "bia:77", "bia:111"));
		assertEquals("[\"bia:77\"]", invalid.toString());
	}

	@Test
	public void specialValuesSortFirstWhateverTheirOrder() {
		List<String> values = new ArrayList<>(List.of("k.A.", "n. v.", "b", "a"));
		// The two special values go first and the others follow in their natural order, so "b",
		// "a" come out as "a", "b".
		values.sort(DimensionAttribute.SPECIAL_VALUE_COMPARATOR);
		assertEquals(List.of("k.A.", "n. v.", "a", "b"), values);
	}
}
