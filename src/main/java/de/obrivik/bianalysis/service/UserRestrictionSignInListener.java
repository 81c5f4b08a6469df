package de.obrivik.bianalysis.service;

import de.obrivik.common.SxUser;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

/**
 * After each successful sign-in of an SxUser, its grants in user_dimension_grants are cleared and
 * computed anew from its rights (the sign-in gives no person id, so no project grants).
 */
@Component
public class UserRestrictionSignInListener implements ApplicationListener<AuthenticationSuccessEvent> {
	@Autowired
	DataSource dataSource;

	@Override
	public void onApplicationEvent(AuthenticationSuccessEvent event) {
		if (event.getAuthentication().getPrincipal() instanceof SxUser user) {
			UserRestrictionService restrictions = new UserRestrictionService(user, dataSource);
			try {
				restrictions.clearRestrictions();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			restrictions.applyMetadataRestrictions();
			restrictions.applyOrgunitRestrictions();
		}
	}
}
