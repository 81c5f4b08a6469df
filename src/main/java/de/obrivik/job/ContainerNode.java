/*
 * Models a job as a tree, in which a container keeps an ordered list of child actions that may
 * themselves be containers, along with string parameters, an ignore-errors flag, a job source and
 * a description. The three-argument constructor derives the job type from the suffix of the id.
 * Recursive helpers walk the tree to count leaf steps, find a node by id, and push the custom
 * value or the ignore-errors flag down to nested nodes.
 */
package de.obrivik.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ContainerNode extends ActionNode{

	public enum JobSource{
		FILE, DB
	}
	
	public enum JobType{
		/**
		 * Each constant pairs a name suffix with a numeric id; unknown has an id of 0 and its
		 * suffix is used only as a fallback.
		 */
		unload("_unload", 1), load_transform("_load_and_transform", 2), complete("_unload_load_transform", 3), special("_special", 4), install_upgrade("_install_upgrade", 5), uninstall("_uninstall", 6), unknown("_unknown", 0);
		
		private String namePattern;
		private int jobTypeId;
		private JobType(String namePattern, int jobTypeId) {
			this.namePattern = namePattern;
			this.jobTypeId = jobTypeId;
		}
		public String getNamePattern() {
			return namePattern;
		}
		
		public String createName(String componentAbbreviation) {
			return componentAbbreviation + namePattern;
		}
		
		public String createName(String componentAbbreviation, String additionalInfo) {
			// Inserts the extra info between the abbreviation and the suffix; for example, "abc"
			// and "x" with unload give "abc_x_unload".
			return componentAbbreviation + "_" + additionalInfo + namePattern;
		}
		
		public int getJobTypeId() {
			return jobTypeId;
		}
		
		//initial_MatrNrFamilyName_load_and_transform_1
		public static String getComponentAbbreviationFromJobName(String jobName) {
			// A null name yields "UNKNOWN", and a name with no underscore is returned unchanged.
			if (jobName == null) {
				return "UNKNOWN";
			}
			// Keeps everything before the first underscore, so "abc_unload" gives "abc".
			if (jobName.contains("_")) {
				return jobName.substring(0, jobName.indexOf('_'));
			}
			return jobName;
		}
		
		/**
		 * Checks the constants in declaration order and returns the first whose suffix ends the
		 * name, or unknown; name must not be null.
		 */
		public static JobType getJobTypeForName(String name) {
			
			for (JobType jobType : JobType.values()) {
				if (name.endsWith(jobType.namePattern)) {
					return jobType;
				}
			}
			
			return unknown;
		}
		
		public static boolean isIdJobType(String id, JobType type) {
			// The whole id must match: only lowercase letters and underscores, followed by the
			// suffix, so "abc_unload" matches unload but "ABC_unload" or "a1_unload" do not.
			return Pattern.matches("[a-z_]*" + type.namePattern, id);
		}
	}
	
	private List<ActionNode> actions = new ArrayList<>();
	
	private JobType jobType = JobType.unknown;
	
	private Map<String, String> parameters = new HashMap<>();
	
	private boolean ignoreErrors = false;
	
	private JobSource source = JobSource.FILE;
	
	private String description;
	
	/**
	 * Description starts as the display name; the type is taken from the id, so "abc_uninstall"
	 * gives uninstall.
	 */
	public ContainerNode(String name, String id, Integer systemInfoId) {
		super(name, id, systemInfoId, true, ActionType.CONTAINER);
		this.jobType = JobType.getJobTypeForName(id);
		this.description = name;
	}
	
	/**
	 * Leaves the job type unknown, the source FILE and the lists empty.
	 */
	public ContainerNode() {
	}

	public void add(ActionNode node) {
		actions.add(node);
	}
	
	public void add(int position, ActionNode node) {
		actions.add(position, node);
	}
	
	public void addAll(List<ActionNode> nodes) {
		actions.addAll(nodes);
	}
	
	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}
	
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}
	
	public boolean hasParameters() {
		return parameters.size() > 0;
	}
	
	public int size() {
		return actions.size();
	}

	public List<ActionNode> getActions() {
		// Returns the internal list itself, so callers that change it change this container.
		return actions;
	}
	
	/**
	 * Counts only leaf actions, recursing into nested containers, which add nothing themselves;
	 * two leaves plus a sub-container with three leaves give 5, and an empty container gives 0.
	 */
	public int stepCount() {
		int stepCount = 0;
		for (ActionNode node : actions) {
			if (node instanceof ContainerNode) {
				stepCount += ((ContainerNode)node).stepCount();
			}
			else {
				stepCount++;
			}
		}
		
		return stepCount;
	}
	
	public JobType getJobType() {
		return jobType;
	}
	
	/**
	 * Depth-first search in list order that never compares root itself; returns the first node
	 * whose id matches, or null.
	 */
	public static ActionNode getActionById(ContainerNode root, String id) {
		for (ActionNode actionNode : root.actions) {
			if(actionNode.id.equals(id)){
				return actionNode;
			}				
			else if(actionNode instanceof ContainerNode){
				ActionNode childAction =  getActionById((ContainerNode)actionNode, id); 
				if(childAction != null){
					return childAction;
				}
			}
		}
		return null;
	}
	
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}
	
	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public void setJobSource(JobSource jobSource) {
		this.source = jobSource;
	}

	public JobSource getJobSource() {
		return source;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the value on this node and on every descendant, recursing through nested containers.
	 */
	public void setCustom(int custom) {
		super.custom = custom;
		List<ActionNode> children = getActions();
		for (ActionNode child : children) {
			if (child instanceof ContainerNode) {
				((ContainerNode)child).setCustom(custom);
			}
			else {
				child.custom = custom;
			}
		}
	}
	
	/**
	 * Only containers carry this flag, so the recursion updates this node and nested containers
	 * while leaves are left as they are.
	 */
	public void setIgnoreErrorsAllChildren(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
		for (ActionNode node : actions) {
			if(node instanceof ContainerNode) {
				((ContainerNode)node).setIgnoreErrorsAllChildren(ignoreErrors);
			}
		}
	}
}
