/*
 * Starts the web application's root context against the test database and checks sign-in: the
 * authentication manager must reject a wrong password and accept the example user. UserService
 * must then return that same principal, as an admin holding the metadata right. start() records
 * the WEB-INF path held by ObriVikManager, and stop() puts it back after clearing the security
 * context, closing the context and clearing ApplicationContextHolder, so later tests in the same
 * JVM are not affected.
 */
package de.obrivik.spring.config;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.TestDb;
import de.obrivik.common.SxUser;
import de.obrivik.servlet.ObriVikManager;
import de.obrivik.spring.service.ApplicationContextHolder;
import de.obrivik.spring.service.UserService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** The root context of web.xml against the CI database, with the sign-in stand-in's example user. */
class WebApplicationStartTest
{
	private static XmlWebApplicationContext ctx;
	private static String oldWebinf;

	@BeforeAll
	static void start()
	{
		// Recorded before the context starts so that stop() can restore it.
		oldWebinf = ObriVikManager.getWEB_INFPfad();
		ctx = TestDb.webApplicationContext();
	}

	@AfterAll
	static void stop()
	{
		SecurityContextHolder.clearContext();
		ctx.close();
		ApplicationContextHolder.clear();
		ObriVikManager.setWEB_INFPfad(oldWebinf);
	}

	@Test
	void signsInTheExampleUser()
	{
		AuthenticationManager am = ctx.getBean("authenticationManager", AuthenticationManager.class);
		assertThrows(BadCredentialsException.class,
				() -> am.authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong")));

		Authentication auth = am.authenticate(new UsernamePasswordAuthenticationToken("admin", "obrivik"));
		SecurityContextHolder.getContext().setAuthentication(auth);
		SxUser user = (SxUser) ctx.getBean(UserService.class).currentUserDetails();
		// The service must hand back the very principal object held by the authentication, not a
		// copy.
		assertSame(auth.getPrincipal(), user);
		assertTrue(user.isAdmin());
		assertTrue(user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_MANAGE_METADATA"));
	}
}
