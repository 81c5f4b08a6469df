/*
 * Stores job trees in two tables and reads them back. writeToDb flattens a tree into one etl_job
 * row and pre-order etl_step rows whose properties hold the node's JSON with an emptied actions
 * list. readJob rebuilds nested maps from those rows and lets JsonJobDescriptionAdapter turn them
 * into nodes. All lookups by id, job type or component go through readJobs, which reads jobs in
 * tid order.
 */
package de.obrivik.spring.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.rest.model.job.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job trees stored in the database: one etl_job row per job and one etl_step row per node of its
 * tree, in tree order (sortnr), holding the node's own fields as JSON. Where the database holds
 * nothing, the answer is null or an empty list, so that JobAdapter falls back to the files.
 */
@Service
public class DbJobDescriptionAdapter implements JobDescriptionSource {

	/**
	 * One shared mapper both writes and reads the step JSON, so both directions use the same
	 * settings.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	static Logger logger = Logger.getLogger(DbJobDescriptionAdapter.class);

	@Autowired
	DataSource dataSource;
	@Autowired
	JsonJobDescriptionAdapter jsonJobDescriptionAdapter;

	/**
	 * Writes the tree as the job named by the root's id, replacing a job of that id.
	 */
	public void writeToDb(ContainerNode root) {
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		// The delete and all inserts run in one transaction, so a failed write keeps the earlier
		// job of that id.
		new TransactionTemplate(new DataSourceTransactionManager(dataSource)).executeWithoutResult(status -> {
			jt.update("delete from etl_job where uniquename = ?", root.id);
			// The generated tid of the new job comes back through returning and is stored in every
			// step row.
			Integer jobId = jt.queryForObject("insert into etl_job (uniquename, name, component, job_type, systeminfo_id) values (?, ?, ?, ?, ?) returning tid",
					Integer.class, root.id, root.name, ContainerNode.JobType.getComponentAbbreviationFromJobName(root.id), root.getJobType().getJobTypeId(), root.systemInfoId);
			// The one-element array is a counter shared by all recursive calls, so sortnr rises by
			// one per node across the tree, e.g. root 0, first child 1, that child's first child
			// 2.
			writeStep(jt, jobId, null, new int[] {0}, root);
		});
		logger.info("Job " + root.id + " written with " + root.stepCount() + " steps");
	}

	/**
	 * Writes the node first, then its children in order, each with the node's new tid as
	 * parent_step_id; this gives pre-order.
	 */
	private static void writeStep(JdbcTemplate jt, Integer jobId, Integer parentStepId, int[] sortnr, ActionNode node) {
		// convertValue gives the node's JSON fields as a map, including a container's actions.
		Map<String, Object> properties = MAPPER.convertValue(node, new TypeReference<Map<String, Object>>() {});
		// The children get rows of their own; a container keeps an empty list to hang them on.
		properties.replace("actions", new ArrayList<>());
		Integer stepId;
		try {
			// sortnr[0]++ hands out the current number and advances it for the next node.
			stepId = jt.queryForObject("insert into etl_step (etl_job_id, parent_step_id, sortnr, properties) values (?, ?, ?, ?) returning tid",
					Integer.class, jobId, parentStepId, sortnr[0]++, MAPPER.writeValueAsString(properties));
		} catch (JsonProcessingException e) {
			// A node that can't be written as JSON aborts the write, and the surrounding
			// transaction rolls back.
			throw new IllegalStateException(e);
		}
		// Only containers have children to descend into.
		if (node instanceof ContainerNode) {
			for (ActionNode child : ((ContainerNode) node).getActions()) {
				writeStep(jt, jobId, stepId, sortnr, child);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ContainerNode readJob(Integer jobId) {
		// Maps each tid to its rebuilt map, so a child row can find its parent's actions list.
		Map<Integer, Map<String, Object>> nodes = new HashMap<>();
		// Stays null if the job has no step rows.
		Map<String, Object> root = null;
		// Tree order puts every parent before its children.
		for (Map<String, Object> row : new JdbcTemplate(dataSource).queryForList("select tid, parent_step_id, properties from etl_step where etl_job_id = ? order by sortnr", jobId)) {
			Map<String, Object> node;
			try {
				node = MAPPER.readValue((String) row.get("properties"), new TypeReference<Map<String, Object>>() {});
			} catch (JsonProcessingException e) {
				throw new IllegalStateException("Step " + row.get("tid") + " of job " + jobId, e);
			}
			nodes.put((Integer) row.get("tid"), node);
			// A step without a parent is the root; if several rows have no parent, the last one
			// read wins.
			if (row.get("parent_step_id") == null) {
				root = node;
			} else {
				((List<Object>) nodes.get(row.get("parent_step_id")).get("actions")).add(node);
			}
		}
		// The nested map is handed to the JSON adapter, which builds the node tree; the root is
		// cast to ContainerNode.
		ContainerNode job = (ContainerNode) jsonJobDescriptionAdapter.convert(root);
		// Marks the job as read from the database.
		job.setJobSource(ContainerNode.JobSource.DB);
		return job;
	}

	private List<ContainerNode> readJobs(String where, Object... args) {
		List<ContainerNode> jobs = new ArrayList<>();
		// The where clause comes from this class, and args fill its placeholders; an empty clause
		// reads every job.
		for (Integer jobId : new JdbcTemplate(dataSource).queryForList("select tid from etl_job " + where + " order by tid", Integer.class, args)) {
			// Each job takes one more query for its steps.
			jobs.add(readJob(jobId));
		}
		return jobs;
	}

	private ContainerNode getJob(String uniquename) {
		List<ContainerNode> jobs = readJobs("where uniquename = ?", uniquename);
		// If several rows share a uniquename, the one with the lowest tid is returned; no row
		// gives null.
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	@Override
	public ContainerNode getInstallUpgradeJob(String componentAbbreviation) {
		// The name is built by the job type from the component abbreviation, the same name
		// writeToDb stores as uniquename.
		return getJob(ContainerNode.JobType.install_upgrade.createName(componentAbbreviation));
	}

	@Override
	public ContainerNode getUninstallJob(String componentAbbreviation) {
		return getJob(ContainerNode.JobType.uninstall.createName(componentAbbreviation));
	}

	@Override
	public ContainerNode getUnloadJob(String componentAbbreviation) {
		return getJob(ContainerNode.JobType.unload.createName(componentAbbreviation));
	}

	@Override
	public ContainerNode getLoadAndTransformJob(String componentAbbreviation) {
		return getJob(ContainerNode.JobType.load_transform.createName(componentAbbreviation));
	}

	@Override
	public ContainerNode getCompleteJob(String componentAbbreviation) {
		return getJob(ContainerNode.JobType.complete.createName(componentAbbreviation));
	}

	@Override
	public ContainerNode getJobById(String searchId) {
		return getJob(searchId);
	}

	@Override
	public List<ContainerNode> getSpecialJobs(String componentAbbreviation) {
		// Special jobs are matched by the component column and the job type id, not by name.
		return readJobs("where component = ? and job_type = ?", componentAbbreviation, ContainerNode.JobType.special.getJobTypeId());
	}

	@Override
	public List<ContainerNode> readInstallJobs(List<String> components) {
		List<ContainerNode> jobs = readJobs("where job_type = ?", ContainerNode.JobType.install_upgrade.getJobTypeId());
		// A null component list keeps every install job; otherwise only jobs whose id names a
		// listed component remain.
		jobs.removeIf(job -> components != null && !components.contains(ContainerNode.JobType.getComponentAbbreviationFromJobName(job.id)));
		return jobs;
	}

	@Override
	public List<ContainerNode> readJobs() {
		return readJobs("");
	}

	@Override
	public List<ContainerNode> getJobsForComponent(String componentAbbreviation) {
		return readJobs("where component = ?", componentAbbreviation);
	}

	/**
	 * Null when the database holds no job of the component.
	 */
	@Override
	public Component getComponentWithLoadAndUnloadDetails(String abbreviation) {
		// One query of job types decides both flags: whether an unload job and whether a
		// load_transform job exists.
		List<Integer> jobTypes = new JdbcTemplate(dataSource).queryForList("select job_type from etl_job where component = ?", Integer.class, abbreviation);
		if (jobTypes.isEmpty()) {
			return null;
		}
		// E.g. the types install_upgrade and unload give a component with unload details but no
		// load details.
		return new Component(abbreviation, jobTypes.contains(ContainerNode.JobType.unload.getJobTypeId()), jobTypes.contains(ContainerNode.JobType.load_transform.getJobTypeId()));
	}

	/**
	 * The special jobs without their actions. They are named as in the file overview, by the
	 * etl-step name without the component prefix, so that JobAdapter lists each job once.
	 */
	@Override
	public List<ContainerNode> getSpecialJobsOverview(String abbreviation) {
		List<ContainerNode> result = new ArrayList<>();
		// E.g. abbreviation abc and job name "ABC Export" give "Export"; a name without the prefix
		// stays as it is.
		String prefix = abbreviation.toUpperCase() + " ";
		for (ContainerNode job : getSpecialJobs(abbreviation)) {
			// The overview node gets only name, id, system info and description; no actions are
			// copied.
			ContainerNode overview = new ContainerNode(job.name.startsWith(prefix) ? job.name.substring(prefix.length()) : job.name, job.id, job.systemInfoId);
			overview.setDescription(job.getDescription());
			overview.setJobSource(ContainerNode.JobSource.DB);
			result.add(overview);
		}
		return result;
	}
}
