package de.obrivik.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user. The rights map holds each right of the user with its parameters
 * (parameter name to comma separated values; the parameter map may be null). The rights and the
 * role are the user's granted authorities. A user with the role role_bi_admin is admin and may
 * open every report; other users the reports whose tid is in reportTids.
 */
public class SxUser implements UserDetails {
	private static final long serialVersionUID = 1L;
	public static final String ADMIN_ROLE = "role_bi_admin";

	private final String name;
	private final String password;
	private final int userId;
	private final String role;
	private final Integer hisInOneOrgUnitLidOfRole;
	private final Map<String, Map<String, String>> rightsMap;
	private final Set<Integer> reportTids;

	public SxUser(String name, String password, int userId, String role, Integer hisInOneOrgUnitLidOfRole,
			Map<String, Map<String, String>> rightsMap, Set<Integer> reportTids) {
		this.name = name;
		this.password = password;
		this.userId = userId;
		this.role = role;
		this.hisInOneOrgUnitLidOfRole = hisInOneOrgUnitLidOfRole;
		this.rightsMap = rightsMap;
		this.reportTids = reportTids;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getUsername() {
		return name;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public int getUserIdAsInt() {
		return userId;
	}

	public String getRole() {
		return role;
	}

	public Integer getHisInOneOrgUnitLidOfRole() {
		return hisInOneOrgUnitLidOfRole;
	}

	public Map<String, Map<String, String>> getRightsMap() {
		return rightsMap;
	}

	public Collection<String> getHis1Rights() {
		return rightsMap.keySet();
	}

	public boolean isAdmin() {
		return ADMIN_ROLE.equalsIgnoreCase(role);
	}

	public boolean hasRightsOnReport(int reportTid) {
		return isAdmin() || reportTids.contains(reportTid);
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		List<GrantedAuthority> authorities = new ArrayList<>();
		authorities.add(new SimpleGrantedAuthority(role));
		for (String right : rightsMap.keySet()) {
			authorities.add(new SimpleGrantedAuthority(right));
		}
		return authorities;
	}
}
