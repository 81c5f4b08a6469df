/*
 * Drives the secured endpoints as user analyst with HTTP Basic credentials and checks fact table
 * lists, the stored grant row, report sums and status codes. The second test skips HTTP: it builds
 * UserRestrictionService for a user directly, calls clearRestrictions and then
 * applyMetadataRestrictions, and reads the grant row that results.
 */
package de.obrivik.bianalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import de.obrivik.TestDb;
import de.obrivik.bianalysis.service.UserRestrictionService;
import de.obrivik.common.SxUser;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A user whose right carries the topic bia:1 signs in: the grants written at sign-in limit the
 * metadata to that fact table and its rows to the user's orgunits (1 and its child 2).
 */
public class AccessRestrictionTest extends BiAnalysisWebTest {

	static MockHttpServletResponse asAnalyst(MockHttpServletRequestBuilder request) throws Exception {
		// The Basic header carries base64 of "user:password".
		String basic = Base64.getEncoder().encodeToString("analyst:pw".getBytes());
		// The header goes with every request, so each call authenticates on its own.
		return securedMvc.perform(request.header("Authorization", "Basic " + basic)).andReturn().getResponse();
	}

	@Test
	public void grantsWrittenAtSignInRestrictListsAndReports() throws Exception {
		JsonNode facts = MAPPER.readTree(asAnalyst(get("/api/bianalysis/facttables")).getContentAsString());
		// The admin list in AdminTest shows three fact tables; this user sees one.
		assertEquals(1, facts.size());
		assertEquals("bia:1", facts.get(0).get("id").asText());
		// Granted ids are stored as a quoted, comma-separated list of measure ids.
		assertEquals("'bia:31','bia:32'", jt.queryForObject("SELECT granted_ids FROM user_dimension_grants"
				+ " WHERE user_name = 'analyst' AND table_name = 'measure'", String.class));

		String def = MAPPER.writeValueAsString(definition("bia:1", "bia:111", null, "bia:31"));
		MockHttpServletResponse report = asAnalyst(post("/api/bianalysis/report").contentType(MediaType.APPLICATION_JSON).content(def));
		assertEquals(200, report.getStatus());
		JsonNode result = MAPPER.readTree(report.getContentAsString());
		// 33 is the Mathe sum of measure bia:31 over the user's orgunits only; AdminTest's
		// unrestricted MINT sum is 45.
		assertEquals(33, row(result, "bia:111", "Mathe").get("Kennzahl|bia:31").asInt());
		assertEquals(38, row(result, "bia:111", null).get("Kennzahl|bia:31").asInt());

		String other = MAPPER.writeValueAsString(definition("bia:2", "bia:211", null, "bia:41"));
		// Fact table bia:2 lies outside the user's topic, so the report is refused with 403.
		assertEquals(403, asAnalyst(post("/api/bianalysis/report").contentType(MediaType.APPLICATION_JSON).content(other)).getStatus());
		assertEquals(403, asAnalyst(get("/api/bianalysis/admin/facttables")).getStatus());
		// Without credentials the answer is 401, not the 403 of a signed-in user lacking rights.
		assertEquals(401, securedMvc.perform(get("/api/bianalysis/facttables")).andReturn().getResponse().getStatus());
	}

	@Test
	public void topicWithoutMetadataGrantsNoMetadata() throws Exception {
		SxUser user = new SxUser("topicless", "", 12, "role_bi", 1,
				new HashMap<>(Map.of("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS", Map.of("bianalysis.topic", "bia:99"))), Set.of());
		UserRestrictionService restrictions = new UserRestrictionService(user, TestDb.dataSource());
		restrictions.clearRestrictions();
		restrictions.applyMetadataRestrictions();
		// queryForObject throws when no row is found, so this also requires that a grant row was
		// written, with an empty id list.
		assertEquals("", jt.queryForObject("SELECT granted_ids FROM user_dimension_grants"
				+ " WHERE user_name = 'topicless' AND table_name = 'facttable'", String.class));
	}
}
