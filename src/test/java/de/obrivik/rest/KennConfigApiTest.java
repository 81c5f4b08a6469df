/*
 * Drives the Kennzahlen configuration REST endpoints end to end through MockMvc and the
 * application's security filter chain, and checks both the JSON answers and the rows left in the
 * database. Before each test, rows() builds the MockMvc, wipes rows left by earlier runs and
 * inserts a fixed set of Stichtagsarten, a report group, a report with its links, one filter and
 * one organigramm entry; cleanUp() removes all of them afterwards. call() sends each request with
 * the Basic header and asserts the status, read() and send() wrap it for GET and JSON POST, and
 * find() picks one entry out of a returned array.
 */
package de.obrivik.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.common.SxUser;

import jakarta.servlet.Filter;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * /api/kenn-config in the web application's root context, signed in as the example user by HTTP
 * Basic through the security filter chain. Test rows carry ids starting with T_.
 */
@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/applicationContext.xml")
public class KennConfigApiTest {
	/**
	 * Authorization header value for the example user: name and password joined by a colon,
	 * encoded in UTF-8 and then in Base64; call() adds it to every request.
	 */
	static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:obrivik".getBytes(StandardCharsets.UTF_8));
	/**
	 * Registers the Jackson modules found on the classpath; the tests rely on this when they
	 * convert date fields of the answers with convertValue(..., LocalDate.class).
	 */
	static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules();

	@Autowired
	WebApplicationContext wac;

	@Autowired
	DataSource dataSource;

	/**
	 * Set in rows() before rows() calls cleanUp(), which needs it.
	 */
	JdbcTemplate jt;
	MockMvc mvc;
	/**
	 * Id generated by the database for the test filter row and read back through RETURNING;
	 * lieferfreigabe() sends it as additional_filter_id, and one test moves that row to another
	 * report.
	 */
	int filterTid;

	@BeforeEach
	public void rows() {
		// The springSecurityFilterChain bean is added as a servlet filter, so the Basic header is
		// checked by the same chain the application uses.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("springSecurityFilterChain", Filter.class)).build();
		jt = new JdbcTemplate(dataSource);
		// Removes rows a run that stopped before its @AfterEach may have left, so the inserts
		// below start from no T_ rows.
		cleanUp();
		// Three Stichtagsarten: T_STUD with Bezugsart S, T_PERS and T_ALT with J; the tests expect
		// T_ALT to be refused both as a Stichtag and inside a Lieferfreigabe.
		jt.update("INSERT INTO kenn_stichtagsart VALUES ('T_STUD', 'Studierende', 'S', 0, '1'), ('T_PERS', 'Personal', 'J', 1, '1'), ('T_ALT', 'Alt', 'J', 0, '0')");
		// Report group T_G named Testbericht with Bezugsart J; /reports is expected to answer J as
		// its report_bezugsart.
		jt.update("INSERT INTO kenn_report_fuer_stichtagsarten VALUES ('T_G', 'Testbericht', 'J', '14')");
		jt.update("INSERT INTO kenn_report VALUES ('T_R', 'T_G')");
		// Links report T_R to T_STUD and T_PERS; /reportStichtagsartIds and /stichtagsarten are
		// expected to return exactly these two for T_G.
		jt.update("INSERT INTO kenn_report_stichtagsart VALUES ('T_R', 'T_STUD'), ('T_R', 'T_PERS')");
		filterTid = jt.queryForObject("INSERT INTO kennx_lieferfreigabe_filter (report_id, defaulttext) VALUES ('T_G', 'Nur Lehramt') RETURNING tid", Integer.class);
		// Key 94711 is the hs_nr that lieferfreigabe() sends; the name starts with T_ so cleanUp()
		// can find the row by name.
		jt.update("INSERT INTO organigramm (key_apnr, parent, name, drucktext, orgstruktur) VALUES ('94711', 'Wurzel_Org', 'T_Hochschule', 'T_Hochschule Druck', 10)");
	}

	@AfterEach
	public void cleanUp() {
		// Drops any authentication that aUserWithoutTheRightGetsTheErrorAnswer put into the
		// thread's context, so it does not carry over to the next test.
		SecurityContextHolder.clearContext();
		// Children are deleted before the rows they point to: Bezugszeiten before their
		// Lieferfreigabe-Stichtagsarten, and Hochschulen before their Lieferfreigaben. In LIKE an
		// underscore matches any single character; the Java "\\_" becomes \_ in SQL, which matches
		// only a literal underscore.
		jt.update("DELETE FROM kennx_lieferfreigabe_stichtagsart_bezugszeit WHERE lieferfreigabe_stichtagsart_id IN (SELECT tid FROM kennx_lieferfreigabe_stichtagsart WHERE stichtagsart_id LIKE 'T\\_%')");
		jt.update("DELETE FROM kennx_lieferfreigabe_stichtagsart WHERE stichtagsart_id LIKE 'T\\_%'");
		jt.update("DELETE FROM kennx_lieferfreigabe_hs WHERE lieferfreigabe_id IN (SELECT tid FROM kennx_lieferfreigabe WHERE report_id LIKE 'T\\_%')");
		jt.update("DELETE FROM kennx_lieferfreigabe WHERE report_id LIKE 'T\\_%'");
		jt.update("DELETE FROM kennx_lieferfreigabe_filter WHERE report_id LIKE 'T\\_%'");
		jt.update("DELETE FROM kenn_report_stichtagsart WHERE report_id LIKE 'T\\_%'");
		jt.update("DELETE FROM kenn_report_fuer_stichtagsarten WHERE apnr LIKE 'T\\_%'");
		jt.update("DELETE FROM kenn_report WHERE apnr LIKE 'T\\_%'");
		// Also removes the Stichtage the API stored during the tests.
		jt.update("DELETE FROM kenn_stichtag WHERE stichtagsart_id LIKE 'T\\_%'");
		jt.update("DELETE FROM kenn_stichtagsart WHERE apnr LIKE 'T\\_%'");
		jt.update("DELETE FROM organigramm WHERE name LIKE 'T\\_%'");
	}

	/**
	 * Fails with the response body as its message when the status differs, so a refused call shows
	 * the server's text; the body is then parsed as JSON for the caller.
	 */
	JsonNode call(MockHttpServletRequestBuilder request, int status) throws Exception {
		MvcResult result = mvc.perform(request.header("Authorization", BASIC)).andReturn();
		assertEquals(status, result.getResponse().getStatus(), result.getResponse().getContentAsString());
		return JSON.readTree(result.getResponse().getContentAsByteArray());
	}

	JsonNode read(String path) throws Exception {
		return call(get("/api/kenn-config" + path), 200);
	}

	JsonNode send(String path, Object body, int status) throws Exception {
		return call(post("/api/kenn-config" + path).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)), status);
	}

	/**
	 * Linear search that compares the trimmed text of the field and returns the first match, or
	 * null. Numbers compare by their text, so a value of 20232 matches "20232"; a missing field
	 * gives an empty text and never matches.
	 */
	static JsonNode find(JsonNode list, String field, String value) {
		for (JsonNode n : list)
			if (n.path(field).asText().trim().equals(value))
				return n;
		return null;
	}

	@Test
	public void stichtageAreSavedWithTheirBezugsartUpdatedAndDeleted() throws Exception {
		// a stored Stichtag without Bezugszeit does not stop the next ones
		send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_PERS", "stichtag", "2023-01-01")), 200);
		// Set.of with one map is sent as a JSON array of one object; the answer is expected to be
		// JSON true.
		assertTrue(send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_STUD", "bezugszeit", 20231, "stichtag", "2023-10-01")), 200).asBoolean());
		JsonNode saved = find(read("/stichtage"), "stichtagsart_id", "T_STUD");
		// No Bezugsart is sent, so the service is expected to fill in S from T_STUD's
		// Stichtagsart.
		assertEquals("S", saved.get("bezugsart").asText());
		assertEquals(LocalDate.of(2023, 10, 1), JSON.convertValue(saved.get("stichtag"), LocalDate.class));

		// the same Stichtagsart and Bezugszeit again replaces the row
		send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_STUD", "bezugszeit", 20231, "stichtag", "2023-11-15")), 200);
		// Sending the same Stichtagsart and Bezugszeit 20231 again must leave one row, now holding
		// the new date.
		assertEquals(1, jt.queryForObject("SELECT count(*) FROM kenn_stichtag WHERE stichtagsart_id = 'T_STUD'", Integer.class));
		assertEquals(LocalDate.of(2023, 11, 15), JSON.convertValue(find(read("/stichtage"), "stichtagsart_id", "T_STUD").get("stichtag"), LocalDate.class));

		// Uses the tid read before the replacing save; the row must be gone afterwards, so the
		// replacement has to keep the same tid.
		send("/deleteStichtage", new int[] { saved.get("tid").asInt() }, 200);
		assertEquals(null, find(read("/stichtage"), "stichtagsart_id", "T_STUD"));
	}

	@Test
	public void invalidStichtageAreRefusedAndNoneOfTheListIsSaved() throws Exception {
		// The valid entry comes first and T_ALT second; the 400 answer for T_ALT must leave no row
		// at all, which the count below checks.
		Map<String, Object> valid = Map.of("stichtagsart_id", "T_STUD", "bezugszeit", 20232);
		assertEquals("Konnte keine (eindeutige) Bezugsart für Stichtagsart 'T_ALT' finden",
				send("/stichtage", new Object[] { valid, Map.of("stichtagsart_id", "T_ALT", "bezugszeit", 2023) }, 400).get("message").asText());
		assertEquals(0, jt.queryForObject("SELECT count(*) FROM kenn_stichtag WHERE stichtagsart_id LIKE 'T\\_%'", Integer.class));

		assertEquals("Für die Stichtagsart 'T_PERS' ist ein Datum zwingend erforderlich.",
				send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_PERS", "bezugszeit", 2023)), 400).get("message").asText());
		// 2023 is a year-form Bezugszeit, but T_STUD has Bezugsart S; the call before it sends no
		// date for T_PERS, which that Stichtagsart requires.
		assertEquals("Bezugszeit '2023' passt nicht zur Bezugsart 'S' der Stichtagart 'T_STUD",
				send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_STUD", "bezugszeit", 2023)), 400).get("message").asText());
		assertEquals("Bezugsart 'J' ist ungültig für Stichtagsart 'T_STUD'",
				send("/stichtage", Set.of(Map.of("stichtagsart_id", "T_STUD", "bezugszeit", 20232, "bezugsart", "J")), 400).get("message").asText());
	}

	/**
	 * Each call sends the given Bezugszeit and the next one: 20231 gives 20231 and 20232, while
	 * 20232 gives 20232 and 20233. Hochschule 94711 is the organigramm row added in rows().
	 */
	Map<String, Object> lieferfreigabe(String stichtagsart, int bezugszeit, String von, String bis) {
		return Map.of("report_id", "T_G", "additional_filter_id", filterTid, "gueltig_von", von, "gueltig_bis", bis,
				"lieferfreigabeStichtagsart", Set.of(Map.of("stichtagsartId", stichtagsart,
						"kennxLieferfreigabeStichtagsartBezugszeit", Set.of(Map.of("value", bezugszeit), Map.of("value", bezugszeit + 1)))),
				"lieferfreigabeHs", Set.of(Map.of("hs_nr", 94711)));
	}

	@Test
	public void lieferfreigabenAreSavedListedWithTheirNamesAndDeleted() throws Exception {
		assertTrue(send("/lieferfreigaben", lieferfreigabe("T_STUD", 20231, "2024-01-01", "2024-12-31"), 200).asBoolean());

		JsonNode lfg = find(read("/lieferfreigaben"), "report_id", "T_G");
		assertEquals("Testbericht", lfg.get("report_name").asText());
		assertEquals("Nur Lehramt", lfg.get("additional_filter_name").asText());
		assertEquals(LocalDate.of(2024, 12, 31), JSON.convertValue(lfg.get("gueltig_bis"), LocalDate.class));
		// Only one Stichtagsart was sent, so index 0 is T_STUD.
		JsonNode sta = lfg.get("lieferfreigabeStichtagsart").get(0);
		assertEquals("Studierende", sta.get("stichtagsart_name").asText());
		JsonNode bezugszeiten = sta.get("kennxLieferfreigabeStichtagsartBezugszeit");
		assertEquals(2, bezugszeiten.size());
		// 20232 is the second Bezugszeit (20231 + 1); its Bezugsart S was not sent, so the service
		// is expected to fill it in.
		assertEquals("S", find(bezugszeiten, "value", "20232").get("bezugsartId").asText());
		assertEquals("T_Hochschule Druck", lfg.get("lieferfreigabeHs").get(0).get("hochschule_name").asText());

		send("/deleteLieferfreigaben", new int[] { lfg.get("tid").asInt() }, 200);
		assertEquals(null, find(read("/lieferfreigaben"), "report_id", "T_G"));
		// Deleting the Lieferfreigabe must also delete its Stichtagsart rows.
		assertEquals(0, jt.queryForObject("SELECT count(*) FROM kennx_lieferfreigabe_stichtagsart WHERE stichtagsart_id = 'T_STUD'", Integer.class));
	}

	@Test
	public void invalidLieferfreigabenAreRefused() throws Exception {
		assertEquals("'gueltig_von' darf nicht nach 'gueltig_bis' sein",
				send("/lieferfreigaben", lieferfreigabe("T_STUD", 20231, "2025-01-01", "2024-12-31"), 400).get("message").asText());
		assertEquals("Konnte Stichtage nicht speichern, da für Stichtagsart-ID 'T_ALT' keine (eindeutige) Stichtagsart gefunden wurde",
				send("/lieferfreigaben", lieferfreigabe("T_ALT", 2023, "2024-01-01", "2024-12-31"), 400).get("message").asText());
		// 20232 also sends 20233, and the message is expected to name 20233 as the value that does
		// not fit S.
		assertTrue(send("/lieferfreigaben", lieferfreigabe("T_STUD", 20232, "2024-01-01", "2024-12-31"), 400).get("message").asText()
				.startsWith("Bezugszeit '20233' passt nicht zur Bezugsart 'S'"));
		// After this move the filter no longer belongs to T_G, so a save that names it must be
		// refused.
		jt.update("UPDATE kennx_lieferfreigabe_filter SET report_id = 'T_OTHER' WHERE tid = ?", filterTid);
		assertTrue(send("/lieferfreigaben", lieferfreigabe("T_STUD", 20231, "2024-01-01", "2024-12-31"), 400).get("message").asText()
				.startsWith("Konnte keinen Unterbericht mit Id '" + filterTid + "'"));
		// None of the four refused requests may have stored a Lieferfreigabe for T_G.
		assertEquals(0, jt.queryForObject("SELECT count(*) FROM kennx_lieferfreigabe WHERE report_id = 'T_G'", Integer.class));
	}

	@Test
	public void lookupsAnswerFromTheTables() throws Exception {
		// Stichtage written directly: three with Bezugsart S for T_STUD and one with J for T_PERS.
		jt.update("INSERT INTO kenn_stichtag (stichtagsart_id, bezugszeit, bezugsart) VALUES ('T_STUD', 20231, 'S'), ('T_STUD', 20232, 'S'), ('T_STUD', 20241, 'S'), ('T_PERS', 2023, 'J')");

		JsonNode ids = find(read("/reportStichtagsartIds"), "report_name", "Testbericht").get("stichtagsart_ids");
		// The order of the ids in the answer is not fixed, so they are compared as a set.
		assertEquals(Set.of("T_STUD", "T_PERS"), Set.of(ids.get(0).asText(), ids.get(1).asText()));
		assertEquals("J", find(read("/reports"), "report_id", "T_G").get("report_bezugsart").asText());

		// Both linked Stichtagsarten are expected; the count of 2 for T_STUD fits 20231 and 20232
		// and leaves out 20241.
		JsonNode stichtagsarten = read("/stichtagsarten?report_id=T_G&bezugszeit_rpt=2023");
		assertEquals(2, stichtagsarten.size());
		JsonNode stud = find(stichtagsarten, "stichtagsartId", "T_STUD");
		assertEquals("Studierende", stud.get("stichtagsart_name").asText());
		assertEquals(2, stud.get("kennxLieferfreigabeStichtagsartBezugszeit").size());
		assertEquals("S", find(stud.get("kennxLieferfreigabeStichtagsartBezugszeit"), "value", "20232").get("bezugsartId").asText());

		assertEquals("Nur Lehramt", find(read("/lieferfreigabe_filter"), "report_id", "T_G").get("defaulttext").asText());
		assertEquals("T_Hochschule", find(read("/hochschulen"), "hs_nr", "94711").get("hochschule_name").asText());
	}

	@Test
	public void aUserWithoutTheRightGetsTheErrorAnswer() throws Exception {
		// Authentication is put straight into the SecurityContextHolder instead of using Basic.
		SxUser user = new SxUser("t_lieferung", "", 2, "role_user", null, Map.of("RIGHT_CS_BIA_STANDARDREPORTS_MANAGE_REPORTDELIVERY", Map.of()), Set.of());
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		// Built without the security filter, so the controller sees the authentication set above
		// on this thread.
		MockMvc plain = MockMvcBuilders.webAppContextSetup(wac).build();
		MvcResult refused = plain.perform(get("/api/kenn-config/stichtage")).andReturn();
		assertEquals(403, refused.getResponse().getStatus());
		assertEquals("No right to access to save or delete Stichtage", JSON.readTree(refused.getResponse().getContentAsByteArray()).get("message").asText());
		// /reports still answers 200 for this user, so this refusal does not apply to every
		// endpoint.
		assertEquals(200, plain.perform(get("/api/kenn-config/reports")).andReturn().getResponse().getStatus());
	}
}
