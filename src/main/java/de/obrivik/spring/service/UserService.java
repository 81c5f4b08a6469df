/*
 * Declares lookup of the logged-in user, void permission checks for report access and several
 * functional areas, and filtering of a component list by the user's rights.
 */
package de.obrivik.spring.service;

import de.obrivik.common.SxUser;
import de.obrivik.rest.model.job.Component;

import java.util.List;

import org.springframework.security.core.userdetails.UserDetails;

public interface UserService 
{
    UserDetails currentUserDetails();
    void checkRights(int reportTid, SxUser user);
	void checkAdminRights();
	void checkViewRights();
	void checkEtlJobRights();
	void checkLieferfreigabeRights();
	void checkStichtageRights();
    void checkReportDeliveryRights();
	List<Component> filterComponents(List<Component> componentsToBeFiltered);
}
