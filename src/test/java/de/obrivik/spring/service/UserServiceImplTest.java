/*
 * Checks that the user service decides access from the SxUser held in Spring Security's context.
 * signIn puts a user with a role and a rights map into that context. Each check method then
 * returns or throws AccessDeniedException. filterComponents keeps only the components listed in
 * the bi_component parameter of a right. The context is cleared after each test, so no signed-in
 * user carries over to later tests on the same thread.
 */
package de.obrivik.spring.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import de.obrivik.common.AccessDeniedException;
import de.obrivik.common.SxUser;
import de.obrivik.rest.model.job.Component;

class UserServiceImplTest
{
	private final UserService userService = new UserServiceImpl();

	@AfterEach
	void signOut()
	{
		SecurityContextHolder.clearContext();
	}

	private static SxUser signIn(String role, Map<String, Map<String, String>> rights)
	{
		SxUser user = new SxUser("anna", "secret", 12, role, 5, rights, Set.of(3));
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		return user;
	}

	@Test
	void checksPassOrThrowByTheRightsOfTheSignedInUser()
	{
		Map<String, Map<String, String>> rights = new HashMap<>();
		// A right may carry null parameters. With these two rights the release, delivery and ETL
		// job checks pass, while the key-date, view and admin checks throw.
		rights.put("RIGHT_CS_BIA_STANDARDREPORTS_MANAGE_REPORTDELIVERY", null);
		// The parameter holds comma-separated abbreviations; filterComponents answers sos and biad
		// in input order and drops kern.
		rights.put("RIGHT_CS_BIA_STANDARDREPORTS_START_CONNECTOR", Map.of("bi_component", "sos,biad"));
		SxUser user = signIn("ROLE_STAFF", rights);

		userService.checkLieferfreigabeRights();
		userService.checkReportDeliveryRights();
		userService.checkEtlJobRights();
		userService.checkRights(3, user);
		assertThrows(AccessDeniedException.class, () -> userService.checkStichtageRights());
		assertThrows(AccessDeniedException.class, () -> userService.checkViewRights());
		assertThrows(AccessDeniedException.class, () -> userService.checkAdminRights());
		assertThrows(AccessDeniedException.class, () -> userService.checkRights(4, user));
		List<Component> components = userService.filterComponents(
				List.of(new Component("sos"), new Component("kern"), new Component("biad")));
		assertEquals(List.of("sos", "biad"), components.stream().map(Component::getAbbreviation).toList());

		// Signing in again replaces the authentication. The lower-case admin role with no rights
		// passes the admin check and checkRights(4), but fails the ETL job check.
		SxUser admin = signIn("role_bi_admin", Map.of());
		userService.checkAdminRights();
		userService.checkRights(4, admin);
		assertThrows(AccessDeniedException.class, () -> userService.checkEtlJobRights());
	}
}
