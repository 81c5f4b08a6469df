/*
 * Checks and reads the current user's BI analysis rights. The check methods throw
 * AccessDeniedException when the user holds none of the rights they list. isCreateRight is the
 * boolean form of the create check. When no current user is present, every check passes and
 * isCreateRight returns true. getRightParamValues reads the comma-separated parameter values of a
 * matching right; getSachgebiete and getFactTables turn these into topic areas and fact tables,
 * where an empty list means no restriction for checkSachgebiet and checkFactTable.
 */
package de.obrivik.bianalysis.service;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Right;
import de.obrivik.bianalysis.models.RightParam;
import de.obrivik.common.AccessDeniedException;
import de.obrivik.common.SxUser;
import de.obrivik.spring.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BiAnalysisRightService {
	
	@Autowired
	DbMetaAdapter dbAdapter;
	
	@Autowired
	UserService userService;
		
	/**
	 * Either the create right or the edit-table right suffices.
	 */
	public void checkCreateRights(){
		SxUser user = (SxUser) userService.currentUserDetails();
		if (user != null) {
			if (	
				!user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS")
				&& !user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_EDIT_ANALYSIS_TABLE")
			) {
				throw new AccessDeniedException("No right to access Create functions");
			}
		}
	}
	
	/**
	 * Uses the same condition as checkCreateRights but returns false instead of throwing.
	 */
	public boolean isCreateRight() {
		SxUser user = (SxUser) userService.currentUserDetails();
		if (user != null) {
			if (	
				!user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS")
				&& !user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_EDIT_ANALYSIS_TABLE")
			) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Any one of the four listed rights suffices.
	 */
	public void checkCreateOrViewRights() {
		SxUser user = (SxUser) userService.currentUserDetails();
		if (user != null) {
			if (
				!user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_CREATE_ANALYSIS")
				&& !user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_VIEW_ANALYSIS_TABLE")
				&& !user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_VIEW_ANALYSIS_EMBEDDED")
				&& !user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_EDIT_ANALYSIS_TABLE")
			) {
				throw new AccessDeniedException("No right to access Create and View functions");
			}
		}
	}
	
	/**
	 * Only the delete right is accepted.
	 */
	public void checkDeleteRights() {
		SxUser user = (SxUser) userService.currentUserDetails();
		if (user != null) {
			if (!user.getHis1Rights().contains("RIGHT_CS_BIA_ANALYSIS_DELETE_ANALYSIS") ) {
				throw new AccessDeniedException("No right to delete analysis");
			}
		}
	}

	/**
	 * Combines the topic areas from the TOPIC_AREA parameter with those the adapter returns for
	 * the fact tables in the TOPIC parameter. Each value is parsed as an integer, so a non-numeric
	 * value throws NumberFormatException. Either lookup throws AccessDeniedException if the user
	 * holds none of the given rights.
	 */
	public List<Integer> getSachgebiete(Right... rights) {
		List<String> values = getRightParamValues(RightParam.TOPIC_AREA, rights);
		List<String> valuesForTopics = dbAdapter.getSachgebieteForFactTables(getRightParamValues(RightParam.TOPIC, rights));
		values.addAll(valuesForTopics);
 
		if (values.isEmpty()) {
			return new ArrayList<Integer>();
		}
		return values.stream().map(Integer::parseInt).collect(Collectors.toList());
	}
	
	/**
	 * Wraps each TOPIC parameter value in an Identifier.
	 */
	public List<Identifier> getFactTables(Right... rights) {
		List<String> values = getRightParamValues(RightParam.TOPIC, rights);
		if (values.isEmpty()) {
			return new ArrayList<Identifier>();
		}
		return values.stream().map(value -> 
			new Identifier(value)
		).collect(Collectors.toList());
	}
	
	

	/**
	 * Double check the topic area rights as part of an analysis.
	 * 
	 * @param sachgebiet
	 * @param rights
	 */
	public void checkSachgebiet(int sachgebiet, Right... rights) {
		// An empty list means the rights carry no topic-area parameter, so any topic area is
		// allowed.
		List<Integer> sachgebiete = getSachgebiete(rights);
		if (sachgebiete.isEmpty()) {
			return;
		}
		if (!sachgebiete.contains(sachgebiet)) {
			throw new AccessDeniedException("No right to access Sachgebiet " + sachgebiet);
		}
	}
	
	/**
	 * As with topic areas, an empty list allows every fact table.
	 */
	public void checkFactTable(Identifier fact, Right... rights) {
		List<Identifier> factTables = getFactTables(rights);
		if (factTables.isEmpty()) {
			return;
		}
		if (!factTables.contains(fact)) {
			throw new AccessDeniedException("No right to access Fact Table " + fact.composedId);
		}
	}

	/**
	 * Scans the rights in order and stops at the first one the user holds with a non-null
	 * parameter map. Example: with rights R1 and R2, where the user maps R1 to null and R2 to
	 * TOPIC "a,b", asking for TOPIC returns [a, b].
	 */
	public List<String> getRightParamValues(RightParam param, Right... rights) {

		SxUser user = (SxUser) userService.currentUserDetails();
		if (user == null) {
			return new ArrayList<String>();
		}

		Map<String, Map<String, String>> rightsMap = user.getRightsMap();

		Map<String, String> rightParamMap = null;
		boolean noRights = true;
		for (Right right : rights) {
			if (rightsMap.containsKey(right.getString())) {
				rightParamMap = rightsMap.get(right.getString());
				noRights = false;
				if (rightParamMap != null) {
					break;
				}
			}
		}
		// The exception is raised only when none of the given rights appears in the user's rights
		// map.
		if (noRights) {
			throw new AccessDeniedException("Missing rights: " + Right.getPrintableRights(rights));
		}
		// Ein gültiges Recht, aber ohne Parameter -> hier Uneinheitlichkeit -->
		// Ergebnis: leere Liste
		if (rightParamMap == null || rightParamMap.isEmpty()) {
			return new ArrayList<String>();
		}
		String paramValues = rightParamMap.get(param.getString());
		if (paramValues != null) {
			List<String> paramValuesResult = new ArrayList<String>();
			// StringUtils.split skips empty tokens, so "3,,5" yields [3, 5].
			for (String value : StringUtils.split(paramValues, ',')) {
				paramValuesResult.add(value);
			}
			return paramValuesResult;
		}
		return new ArrayList<String>();
	}
}
