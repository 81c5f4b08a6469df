/*
 * Shared base for the bianalysis web tests: before each test class it reloads the fixture rows,
 * and on the first call only it builds the web application context. The context, its two MockMvc
 * instances and a JdbcTemplate stay in static fields that the subclasses use. Before each test the
 * security context gets a user holding three BI rights, so requests through mvc run as that user.
 * The helpers send JSON, turn a 200 answer into a JsonNode, build report definitions as plain maps
 * and pick single rows out of a report answer.
 */
package de.obrivik.bianalysis;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.TestDb;
import de.obrivik.common.SxUser;

import jakarta.servlet.Filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The web application's root context on the test database with two small fact tables
 * (src/test/resources/bianalysis/fixture.sql); requests go through the DispatcherServlet's MVC set-up
 * as a signed-in user, or through the sign-in of the web application.
 */
public abstract class BiAnalysisWebTest {
	/**
	 * One mapper for request bodies, for answers and for converting maps into model classes such
	 * as ReportDefinition.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Built by the first test class that runs and not closed here, so later subclasses reuse the
	 * same beans and their state.
	 */
	static XmlWebApplicationContext context;
	/**
	 * Sends requests without the security filter chain, so the user comes from the
	 * SecurityContextHolder that signIn fills.
	 */
	static MockMvc mvc;
	/** with the sign-in (HTTP Basic, users of src/test/resources/bianalysis/users.yml) */
	static MockMvc securedMvc;
	static JdbcTemplate jt;

	@BeforeAll
	static void startWebContext() {
		// anew for each test class: other tests (the metadata import) replace the metadata rows
		new ResourceDatabasePopulator(new ClassPathResource("bianalysis/fixture.sql")).execute(TestDb.dataSource());
		// Once the context exists, the rest is skipped; the fixture above still runs on every
		// call.
		if (context != null) {
			return;
		}
		// The property is set only while the context is built, and the finally block removes it
		// even if startup fails, so it cannot leak into other tests.
		System.setProperty("users.file", "src/test/resources/bianalysis/users.yml");
		try {
			context = TestDb.webApplicationContext();
		} finally {
			System.clearProperty("users.file");
		}
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The same context with springSecurityFilterChain in front, so requests through securedMvc
		// go through the real sign-in.
		securedMvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
		jt = new JdbcTemplate(TestDb.dataSource());
	}

	/**
	 * A test may call signIn with other rights, and the next test starts again with these three.
	 */
	@BeforeEach
	void signInWithBiRights() {
		signIn(Map.of("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS", Map.of(), "RIGHT_CS_BIA_ANALYSIS_DELETE_ANALYSIS", Map.of(),
				"RIGHT_CS_BIA_ANALYSIS_MANAGE_METADATA", Map.of()));
	}

	static SxUser signIn(Map<String, Map<String, String>> rights) {
		// The user gets a mutable HashMap copy of the rights, which callers pass as an immutable
		// Map.of. The token carries no credentials and takes its authorities from the user.
		SxUser user = new SxUser("tester", "", 5, "role_bi", 1, new HashMap<>(rights), Set.of());
		SecurityContextHolder.getContext()
				.setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		return user;
	}

	@AfterAll
	static void signOut() {
		// Clears the thread's authentication after the class; the context and the MockMvc
		// instances stay for the next class.
		SecurityContextHolder.clearContext();
	}

	/** The answer's status and body (JSON, or null when empty). */
	static MvcResult call(HttpMethod method, String path, Object body) throws Exception {
		// With no body the request has no content type. A String body is sent as it is, and any
		// other object as Jackson JSON, e.g. List.of("bia:1") becomes ["bia:1"].
		var builder = request(method, path);
		if (body != null) {
			builder.contentType(MediaType.APPLICATION_JSON)
					.content(body instanceof String s ? s : MAPPER.writeValueAsString(body));
		}
		return mvc.perform(builder).andReturn();
	}

	static JsonNode json(HttpMethod method, String path, Object body) throws Exception {
		MvcResult result = call(method, path, body);
		// Any status but 200 fails the test, with the path, status, body and resolved exception in
		// the message.
		if (result.getResponse().getStatus() != 200) {
			throw new AssertionError(path + ": " + result.getResponse().getStatus() + " "
					+ result.getResponse().getContentAsString() + " " + result.getResolvedException());
		}
		String content = result.getResponse().getContentAsString();
		// An empty body, as from a route that returns nothing, gives null instead of a parse
		// error.
		return content.isEmpty() ? null : MAPPER.readTree(content);
	}

	static Map<String, Object> definition(String fact, String left, String top, String... measures) {
		Map<String, Object> def = new HashMap<>();
		def.put("factTableId", fact);
		// Comma-separated ids become arrays: "bia:111,bia:121" gives two row attributes and null
		// gives an empty array. The measures stay the varargs array.
		def.put("leftDimensionAttributeIds", left == null ? new String[0] : left.split(","));
		def.put("topDimensionAttributeIds", top == null ? new String[0] : top.split(","));
		def.put("measureIds", measures);
		return def;
	}

	/** The row of a report whose cells hold the given left-attribute value, or the total row for null. */
	static JsonNode row(JsonNode result, String attributeId, String value) {
		// Returns the cells object of the first matching row, not the row itself. With value null
		// the first row lacking that attribute's cell matches; with several left attributes that
		// is the first subtotal, not the grand total.
		for (JsonNode row : result.get("rows")) {
			JsonNode cell = row.get("cells").get(attributeId);
			// Compares the cell's text, so numeric cells match their string form.
			if (value == null ? cell == null : cell != null && cell.asText().equals(value)) {
				return row.get("cells");
			}
		}
		throw new AssertionError("no row " + value + " in " + result.get("rows"));
	}
}
