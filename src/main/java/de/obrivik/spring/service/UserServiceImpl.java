/*
 * Reads the logged-in user from Spring Security's thread-bound SecurityContext and applies
 * permission checks to it, each throwing AccessDeniedException when a required right is missing.
 * Every check except checkRights casts the principal from currentUserDetails to SxUser and tests
 * isAdmin or its rights list against fixed right names. When no user is found, every check passes
 * without throwing and filterComponents returns its input unchanged.
 */
package de.obrivik.spring.service;

import de.obrivik.common.AccessDeniedException;
import de.obrivik.common.SxUser;
import de.obrivik.rest.model.job.Component;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class UserServiceImpl implements UserService
{


    /**
     * Returns the user (of type UserDetails) which is logged in, or null if there is none.
     */
    @Override
    public UserDetails currentUserDetails() 
    {
    	// look what user is connected with this frontend session 
    	SecurityContext securityContext = SecurityContextHolder.getContext();
    	// A missing authentication and a principal of another type both give null, which the
    	// checks below treat as no user.
    	Authentication authentication = securityContext.getAuthentication();
    	if (authentication != null) {
	    	Object principal = authentication.getPrincipal();
	    	
    		return principal instanceof UserDetails ? (UserDetails) principal : null;
    	} 
    	return null;
    }
    
	@Override
	public void checkRights(int reportTid, SxUser user) 
	{
		// A null user passes; only a known user lacking rights on the given report is rejected.
		if (user != null && !user.hasRightsOnReport(reportTid)) 
		{
			throw new AccessDeniedException("No right to access report "+reportTid);
		}
	}

	@Override
	public void checkAdminRights() {
    	// The cast requires the principal to be an SxUser whenever it is a UserDetails; a null
    	// passes through the cast.
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) {
	    	if (!user.isAdmin()) {
	    		throw new AccessDeniedException("No right to access administrative functions");
	    	}
    	}
	}

	@Override
	public void checkViewRights() 
	{
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) 
    	{
        	if (!user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_VIEW_ANALYSIS_TABLE")) 
        	{
        		throw new AccessDeniedException("No right to access View functions");
        	}
    	}
	}
	
	@Override
	public void checkEtlJobRights() 
	{
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) 
    	{
        	// Either right suffices; the call fails only when both are missing.
        	if (!user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_ADMIN") && !user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_START_CONNECTOR")) 
        	{
        		throw new AccessDeniedException("No right to execute etl jobs");
        	}
    	}
	}
	
	@Override
	public void checkLieferfreigabeRights() 
	{
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) 
    	{
        	if (!user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_MANAGE_REPORTDELIVERY")) 
        	{
        		throw new AccessDeniedException("No right to access to save or delete Lieferfreigaben");
        	}
    	}
	}
	
	@Override
	public void checkStichtageRights() 
	{
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) 
    	{
        	// Only the admin right is accepted here, unlike checkReportDeliveryRights, which also
        	// accepts the report delivery right.
        	if (!user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_ADMIN")) 
        	{
        		throw new AccessDeniedException("No right to access to save or delete Stichtage");
        	}
    	}
	}
	
	@Override
	public void checkReportDeliveryRights() 
	{
    	SxUser user = (SxUser) currentUserDetails();
    	if (user != null) 
    	{
        	// Either of the two rights is enough, so a user holding only the admin right passes
        	// too.
        	if (!user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_MANAGE_REPORTDELIVERY") && !user.getHis1Rights().contains("RIGHT_CS_BIA_STANDARDREPORTS_ADMIN")) 
        	{
        		throw new AccessDeniedException("No right of access");
        	}
    	}
	}

	@Override
	public List<Component> filterComponents(List<Component> components) {
        SxUser user = (SxUser) currentUserDetails();
		// Both maps stay null without a user, so the branch below is skipped and all components
		// are returned.
		Map<String, Map<String,String>> rightsMap=null;
		Map<String,String> startConnectorMap=null;
		if(user != null){
			rightsMap = user.getRightsMap();
            startConnectorMap = rightsMap.get("RIGHT_CS_BIA_STANDARDREPORTS_START_CONNECTOR");
		}
                  //wenn START_CONNECTOR recht nicht existiert, dann sind alle components sichtbar
                if(startConnectorMap != null && !startConnectorMap.isEmpty()) {
                	// The bi_component entry holds the allowed component abbreviations separated
                	// by commas; without that entry nothing is filtered.
                	String allowedComponentsList = startConnectorMap.get("bi_component");
                	if(allowedComponentsList != null) {
                		// StringUtils.split drops empty tokens but does not trim, so "a, b" gives
                		// "a" and " b", and a component with abbreviation "b" would not match. The
                		// filtered result is a new list; the input list is left as is.
                		List<String> allowedComponents = Arrays.asList(StringUtils.split(allowedComponentsList, ','));
                		return components.stream().filter(c -> allowedComponents.contains(c.getAbbreviation())).collect(Collectors.toList());
                	}
                }

		// Returns the same list instance, not a copy, when no filter applies.
		return components;
	}
  

}
