/*
 * Builds executable job trees for each module: ContainerNode roots holding nested containers and
 * ActionNode steps, derived from the module XML, its optional unload XML, the hisinone sources.yml
 * file and DBI drop files transformed with dbi_ulr.xsl. There is one builder per job kind:
 * install/upgrade, uninstall, unload, load-and-transform, complete and manual "special" steps.
 * getJobById chooses among them by the job type parsed from an id, and getJobsForComponent calls
 * them all. The builders share one path: filterElements keeps only element children, createActions
 * turns each action tag into an ActionNode, and createContainerNode marks containers as
 * file-sourced. The complete job is put together from the unload and load-and-transform builders,
 * so it exists only when both of them produce a job. The only instance state is the injected dbt
 * wrapper, which is consulted while building evaluate-dbt-json steps that carry a select filter.
 */
package de.obrivik.spring.service;

import de.memtext.util.StringUtils;
import de.memtext.util.XMLUtils;
import de.obrivik.dbt.DbtAction;
import de.obrivik.dbt.DbtExecutionState;
import de.obrivik.dbt.DbtRunRequest;
import de.obrivik.dbt.DbtRunResult;
import de.obrivik.dbt.DbtWrapper;
import de.obrivik.etl.biad.DBSource;
import de.obrivik.etl.biad.SourceTable;
import de.obrivik.etl.biad.SourcesYML;
import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;
import de.obrivik.job.ExecuteActionGroupAction;
import de.obrivik.job.ExecuteDbtAction;
import de.obrivik.job.ExecuteSQLFluffAction;
import de.obrivik.job.ExtractAction;
import de.obrivik.job.KettleAction;
import de.obrivik.job.LoadAction;
import de.obrivik.job.LoadMondrianSchemaAction;
import de.obrivik.job.RemoveSpringBatchHistoryAction;
import de.obrivik.job.SqlAction;
import de.obrivik.job.SqlActionNoSxPool;
import de.obrivik.job.SqlScriptAction;
import de.obrivik.job.Timestamp;
import de.obrivik.job.TransferAction;
import de.obrivik.job.UnloadAction;
import de.obrivik.job.UnloadParams;
import de.obrivik.job.UpdateMetadataAction;
import de.obrivik.job.UpgradeDbFormsConfigAction;
import de.obrivik.rest.model.job.Component;
import de.obrivik.util.PathAndFileUtils;
import de.obrivik.util.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring service implementing JobDescriptionSource by parsing module files on every call. No
 * parsed result is cached, so each getter re-reads the files from disk.
 */
@Service
public class EntityJobDescriptionSource implements JobDescriptionSource {

    /**
     * Abbreviation that sends getUnloadJob down its sources.yml branch instead of reading an
     * unload XML. It also fixes the unl file paths used by the extract and load helpers.
     */
    public static final String BIAD_COMPONENT_ABBREVIATION = "biad";
    /**
     * Passed to the SQLFluff lint action and to the load-after-extract step of
     * biad_unload_and_load, whatever system info id the calling module has.
     */
    public static final int SYSTEMINFO_ID_BIAD = 440;
    /**
     * Added as a second Timestamp only when a load-and-transform root carries SYSTEMINFO_ID_SOS.
     */
    public static final int SYSTEMINFO_ID_ASTAT = 280;
    /**
     * A load-and-transform root with this id gets an extra ASTAT timestamp besides its own.
     */
    public static final int SYSTEMINFO_ID_SOS = 7;

    static Logger logger = LoggerFactory.getLogger(EntityJobDescriptionSource.class);

    /**
     * Used only by createDbtExecutionStep, which calls dbt while the job description is being
     * built, not when the job runs.
     */
    @Autowired
    DbtWrapper dbtWrapper;

    /**
     * Read all job descriptions written in xmls
     */
    @Override
    public List<ContainerNode> readJobs() {
        // Jobs are appended module by module in the order getModules returns. A RuntimeException
        // from readModuleXml (through getSpecialJobs) aborts the whole read rather than skipping
        // that module.
        List<ContainerNode> jobs = new ArrayList<>();
        for (String componentAbbreviation : PathAndFileUtils.getModules()) {
            jobs.addAll(getJobsForComponent(componentAbbreviation));
        }
        return jobs;
    }


    /**
     * liest load- und unload-details pro abbreviation in components ein.
     */
    @Override
    public Component getComponentWithLoadAndUnloadDetails(String abbreviation){
        // hasLoad becomes true when the document read with flag true has at least one etl-step
        // whose type is exactly "load". hasUnload becomes true when the document read with flag
        // false has at least one unload-job element. A document that comes back null leaves its
        // flag false.
        Component component = new Component(abbreviation);
        boolean hasLoad = false;
        Document document = PathAndFileUtils.readXml(abbreviation, true);
        if (document != null) {
            NodeList etlSteps = document.getElementsByTagName("etl-step");
            for (int i = 0; i < etlSteps.getLength(); i++) {
                Node etlStep = etlSteps.item(i);
                String type = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "type");
                if (type.equals("load")){
                    hasLoad = true;
                    // One load step is enough, so the scan stops at the first match.
                    break;
                }
            }
        }
        boolean hasUnload = false;
        Document unloadXml = PathAndFileUtils.readXml(abbreviation, false);
        if (unloadXml != null){
            NodeList unloadJobs = unloadXml.getElementsByTagName("unload-job");
            if (unloadJobs != null && unloadJobs.getLength()>0){
                hasUnload = true;
            }
        }
        component.setLoad(hasLoad);
        component.setUnload(hasUnload);
        return component;
    }

    /**
     * Builds the unload job. biad is special-cased and always returns a root, which may hold no
     * actions. Every other module needs an unload XML with at least one unload-job, and returns
     * null otherwise. A null result here also makes getCompleteJob return null.
     */
    @Override
    public ContainerNode getUnloadJob(String componentAbbreviation){
        // The biad branch prepends no UnloadParams action, unlike the XML branch below.
        if(componentAbbreviation.equals(BIAD_COMPONENT_ABBREVIATION)){
            ContainerNode root = createContainerNode(componentAbbreviation.toUpperCase() + " Unload", ContainerNode.JobType.unload.createName(componentAbbreviation), SYSTEMINFO_ID_BIAD);

            File file = new File(PathAndFileUtils.getSourcesYML("hisinone"));
            // When sources.yml is missing, an error is logged and the empty root is still
            // returned, not null.
            if (!file.exists()) {
                logger.error("No sources.yml for " + componentAbbreviation);
            } else {
                SourcesYML sourcesYML = SourcesYML.fromJson(file);

                for (DBSource source : sourcesYML.getSources()) {
                    // Only sources whose name begins with "staging" are extracted. All other
                    // sources are skipped.
                    if (!source.getName().startsWith("staging"))
                        continue;
                    for (SourceTable table : source.getTables()) {
                        String unlFile = PathAndFileUtils.buildUnlFile(BIAD_COMPONENT_ABBREVIATION, table.getName());
                        // Each staging table yields exactly one ExtractAction. This branch passes
                        // the source name and its source database, while createExtractAndLoadStep
                        // passes the schema and a source system.
                        ExtractAction action = ExtractAction.createFromSourceTable(table, unlFile, source.getName(), source.getSrcDatabase());
                        root.add(action);
                    }
                }

            }
            return root;
        }
        File xmlFile = PathAndFileUtils.getUnloadXmlFile(componentAbbreviation);
        // A missing unload.xml returns null, so for non-biad modules getCompleteJob also yields
        // null.
        if(!xmlFile.exists()){
            logger.warn("No unload.xml for " + componentAbbreviation);
            return null;
        }

        Document unloadXml = null;
        try {
            // An IOException is logged and returns null. Other exceptions from reading propagate
            // to the caller.
            unloadXml = PathAndFileUtils.readXmlFile(xmlFile);
        } catch (IOException e) {
            logger.error("Couldn't read " + xmlFile.getAbsolutePath(), e);
            return null;
        }
        String defaultSourcesystem=getDefaultSourcesystem(unloadXml);
        Integer systemInfoId = PathAndFileUtils.getSystemInfoId(unloadXml);
        // The root is created before the unload-job count is checked, so it is simply dropped when
        // the count is zero.
        ContainerNode root = createContainerNode(componentAbbreviation.toUpperCase() + " Unload", ContainerNode.JobType.unload.createName(componentAbbreviation), systemInfoId);
        NodeList unloadJobs = unloadXml.getElementsByTagName("unload-job");
        int unloadJobCount = unloadJobs.getLength();
        if (unloadJobCount == 0) {
            return null;
        }

        for (int i = 0; i < unloadJobCount; i++) {
            Node unloadJob = unloadJobs.item(i);
            // A single unload-job can add several actions, one per SQL child element.
            root.addAll(createUnloadStep(unloadJob, systemInfoId, componentAbbreviation));
        }
        // Inserted at index 0 after all steps have been added, so the unload parameters come first
        // in the action list.
        root.getActions().add(0, new UnloadParams(systemInfoId));
        return root;
    }

    /**
     * Turns one unload-job element into actions, one for each element child other than the first
     * comment or description. Each child's text is the SQL. With no transfer-unload-file attribute
     * a plain SqlAction is built; otherwise an UnloadAction writes to the file. It is also reached
     * from createActions for unload-job tags nested inside etl-steps.
     */
    public List<ActionNode> createUnloadStep(Node unloadStep, Integer systemInfoId, String componentAbbreviation) {
        List<ActionNode> result = new ArrayList<>();
        String id = PathAndFileUtils.getAttribute(unloadStep.getAttributes(), "id");
        String unloadFile = PathAndFileUtils.getAttribute(unloadStep.getAttributes(), "transfer-unload-file");
        String commentString = null;
        // Logs the step id and whether the step writes an unload file.
        logger.info(id + " (" + !unloadFile.isEmpty() + ")");

        // filterElements returns a fresh mutable list, which the remove call below relies on.
        List<Node> sqlNodes = filterElements(unloadStep.getChildNodes());
        // The tag match ignores case. Only the first comment or description is found and removed;
        // any later ones are treated as SQL nodes.
        Optional<Node> comment = sqlNodes.stream().filter(node -> (node.getNodeName().equalsIgnoreCase("comment") || node.getNodeName().equalsIgnoreCase("description"))).findFirst();
        if (comment.isPresent()) {
            commentString = comment.get().getTextContent();
            sqlNodes.remove(comment.get());
        }
        sqlNodes.forEach(sqlNode -> {
            String sourcesystem = PathAndFileUtils.getAttribute(sqlNode.getAttributes(), "sourcesystem");
            // database and sqlVarDatabase are lowercased, while sourcesystem and version are
            // passed through unchanged.
            String database = PathAndFileUtils.getAttribute(sqlNode.getAttributes(), "database").toLowerCase();
            String sqlvarsourcesystem = PathAndFileUtils.getAttribute(sqlNode.getAttributes(), "sqlVarDatabase").toLowerCase();
            String version = PathAndFileUtils.getAttribute(sqlNode.getAttributes(), "version");
            String sql = sqlNode.getTextContent();
            // Only text that contains a literal "<sqlvars>" marker goes through removeSqlVars.
            if (sql.indexOf("<sqlvars>") > -1) {
                sql = StringUtils.removeSqlVars(sql);
            }

            if (unloadFile.isEmpty()) {
                // A step without file name to store unloaded data
                result.add(new SqlAction(id, systemInfoId, database, sourcesystem, sqlvarsourcesystem, version, sql));
            } else {
                // A relative file name is placed under the component's load path variable. For
                // component "sos" and file "foo.unl" the path becomes "$SOS_LOAD_PATH/foo.unl". A
                // name already starting with "$" is kept unchanged.
                result.add(new UnloadAction(id, sql, unloadFile.startsWith("$") ? unloadFile : "$" + componentAbbreviation.toUpperCase() + "_LOAD_PATH/" + unloadFile, sourcesystem, sqlvarsourcesystem, systemInfoId, version, database));
            }

        });
        return result;
    }

    @Override
    public ContainerNode getLoadAndTransformJob(String componentAbbreviation) {
        // Builds one container per non-manual etl-step and adds module-specific custom scripts by
        // step-name prefix. It returns null when no step produced an action.
        File xmlFile = PathAndFileUtils.getXmlFile(componentAbbreviation);
        Document document = null;
        try {
            // An IOException here returns null. Other exceptions from reading propagate.
            document = PathAndFileUtils.readXmlFile(xmlFile);
        } catch (IOException e) {
            logger.error("Couldn't read " + xmlFile.getAbsolutePath(), e);
            return null;
        }

        NodeList etlSteps = document.getElementsByTagName("etl-step");

        Integer systemInfoId = PathAndFileUtils.getSystemInfoId(document);
        ContainerNode root = createContainerNode(componentAbbreviation.toUpperCase() + " Load And Transform", ContainerNode.JobType.load_transform.createName(componentAbbreviation), systemInfoId);
        for (int i = 0; i < etlSteps.getLength(); i++) {
            Node etlStep = etlSteps.item(i);
            String name = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "name");
            String type = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "type");
            String id = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "id");
            // Manual steps are left out here; convertToContainers turns them into special jobs
            // instead.
            if ("manual".equals(type)) {
                logger.info("etl-step " + name + " type manual. Skipping.");
                continue;
            }

            // An empty name falls back to the type. The fallback affects both the container name
            // and the prefix checks below; for example, type "load" gives a container named
            // "load", which matches no prefix.
            if (name.isEmpty())
                name = type;
            logger.info("etl-step: " + name);
            // The step container takes the etl-step id, not a generated job name.
            ContainerNode container = createContainerNode(name, id, systemInfoId);

            List<ActionNode> stepList = createActions(filterElements(etlStep.getChildNodes()), systemInfoId, componentAbbreviation);
            if (stepList.size() > 0) {
                container.addAll(stepList);
            }

            // The prefix tests are case-sensitive. For component "sos", an "Upload..." step ends
            // with "$SOS_PFAD/sos_load_custom.sql" followed by "$SOS_PFAD/preparation.sql".
            if (container.name.startsWith("Upload")) {
                container.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/%s_load_custom.sql", componentAbbreviation.toUpperCase(), componentAbbreviation)));
                container.add(new SqlScriptAction("postgres", systemInfoId, "$" + componentAbbreviation.toUpperCase() + "_PFAD/preparation.sql"));
            }

            // Transformation steps end with the module's trans_custom script and then
            // finalize.sql, in that order.
            if (container.name.startsWith("Transformation")) {
                container.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/%s_trans_custom.sql", componentAbbreviation.toUpperCase(), componentAbbreviation)));
                container.add(new SqlScriptAction("postgres", systemInfoId, "$" + componentAbbreviation.toUpperCase() + "_PFAD/finalize.sql"));
            }
            // Aggregation steps get only the aggr_custom script, with no fixed script after it.
            if (container.name.startsWith("Aggregation")) {
                container.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/%s_aggr_custom.sql", componentAbbreviation.toUpperCase(), componentAbbreviation)));
            }

            // A step that gained no actions, even from the prefix rules, is dropped so the job
            // never holds an empty container.
            if (container.getActions().size() > 0) {
                root.add(container);
            }
        }
        // now for the timestamp container
        int childrenCount = root.size();
        // The Timestamp container is always appended last, and only when at least one step
        // container exists. Otherwise the whole job is null.
        if (childrenCount > 0) {

            // Built with the constructor instead of createContainerNode, so no JobSource is set on
            // it.
            ContainerNode timestampContainer = new ContainerNode("Timestamp", "Timestamp", systemInfoId);
            // root.systemInfoId comes from the same module XML value as systemInfoId above.
            timestampContainer.add(new Timestamp(root.systemInfoId));
            if(root.systemInfoId == SYSTEMINFO_ID_SOS){
                // add Timestamp for Astat
                timestampContainer.add(new Timestamp(SYSTEMINFO_ID_ASTAT));
            }
            root.add(timestampContainer);

            return root;

        } else {
            return null;
        }

    }

    @Override
    public ContainerNode getCompleteJob(String componentAbbreviation) {

        // Both builders always run, even if the first returns null, because both results are
        // computed before the null check.
        ContainerNode loadAndTransform = getLoadAndTransformJob(componentAbbreviation);
        ContainerNode unload = getUnloadJob(componentAbbreviation);
        if (loadAndTransform == null || unload == null) {
            return null;
        } else {
            // The complete job takes its system info id from the load-and-transform job. Unload is
            // added before load-and-transform, so extraction precedes loading.
            ContainerNode complete = createContainerNode(componentAbbreviation.toUpperCase() + " Unload, Load And Transform", ContainerNode.JobType.complete.createName(componentAbbreviation), loadAndTransform.systemInfoId);
            complete.add(unload);
            complete.add(loadAndTransform);
            return complete;
        }
    }


    @Override
    public ContainerNode getJobById(String id) {
        ContainerNode root = null;
        // The component and the job type are both parsed from the same id by
        // ContainerNode.JobType.
        String componentAbbreviation = ContainerNode.JobType.getComponentAbbreviationFromJobName(id);

        ContainerNode.JobType type = ContainerNode.JobType.getJobTypeForName(id);
        switch (type) {
            case install_upgrade:
                root = getInstallUpgradeJob(componentAbbreviation);
                break;
            case uninstall:
                // The kern module has no uninstall job; this check is case-sensitive, while
                // getUninstallJob also checks ignoring case.
                root = "kern".equals(componentAbbreviation) ? null : getUninstallJob(componentAbbreviation);
                break;
            case unload:
                root = getUnloadJob(componentAbbreviation);
                break;
            case load_transform:
                root = getLoadAndTransformJob(componentAbbreviation);
                break;
            case complete:
                root = getCompleteJob(componentAbbreviation);
                break;
            case special:
                // The etl-step id is the text between the first and the last underscore; for an id
                // like a_b_c_d it is "b_c". With a single underscore the substring is empty, and
                // with no underscore substring(0, -1) throws.
                int first = id.indexOf('_');
                int last = id.lastIndexOf('_');
                root = getSpecialJob(componentAbbreviation, id.substring(first + 1, last));
                break;
            // An unknown type leaves root null.
            case unknown:
                break;
            default:
                // Any other type treats the whole id as a component abbreviation.
                root = getCompleteJob(id);
        }

        return root;
    }

    @Override
    public List<ContainerNode> getSpecialJobs(String componentAbbreviation) {

        // readModuleXml throws instead of returning null, so an unreadable module XML fails this
        // call.
        Document modulDoc = readModuleXml(componentAbbreviation);
        List<ContainerNode> result;
        try {
            NodeList nodes = modulDoc.getElementsByTagName("etl-step");
            result = convertToContainers(componentAbbreviation, XmlUtil.fromNodeList(nodes), PathAndFileUtils.getSystemInfoId(modulDoc));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Every special job gets UnloadParams at index 0 unconditionally. getSpecialJob, by
        // contrast, adds it only when an unload XML exists.
        for (ContainerNode ulr : result) {
            //add unload-specific actions here:
            ulr.getActions().add(0, new UnloadParams(ulr.systemInfoId));
        }
        return result;
    }

    /**
     * Returns the special job for the first etl-step whose id equals jobId, or null when none
     * matches. Every non-matching step is logged at info level.
     */
    protected ContainerNode getSpecialJob(String componentAbbreviation, String jobId) {
        Document modulDoc = readModuleXml(componentAbbreviation);
        ContainerNode result = null;
        List<Node> etlSteps = XmlUtil.fromNodeList(modulDoc.getElementsByTagName("etl-step"));
        for (Node etlStep : etlSteps) {
            String id = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "id");
            if (!jobId.equals(id)) {
                logger.info(id + " id != " + jobId);
                continue;
            }
            Integer systemInfoId = PathAndFileUtils.getSystemInfoId(modulDoc);
            List<ContainerNode> containers = convertToContainers(componentAbbreviation, List.of(etlStep), systemInfoId);
            // get(0) throws when conversion yields nothing, for example when the matching step is
            // not an active, visible manual step.
            result = containers.get(0);
            // We need to get the unload parameters here...
            if (PathAndFileUtils.getUnloadXmlFile(componentAbbreviation).exists()) {
                // UnloadParams is added only when the module has an unload XML, and it is placed
                // first.
                result.getActions().add(0, new UnloadParams(systemInfoId));
            }
            break;
        }
        return result;
    }

    /**
     * Converts manual etl-steps into special-job containers, recursing through XSL output for
     * steps that are not generated from their own XML. A step is kept only when its type is
     * "manual" and its active and visible attributes are both "true", all compared ignoring case.
     * Every other step is skipped without logging.
     */
    public List<ContainerNode> convertToContainers(String componentAbbreviation, List<Node> etlSteps, Integer systemInfoId) {
        List<ContainerNode> result = new ArrayList<>();
        for (Node etlStep : etlSteps) {
            String id = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "id");
            String name = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "name");
            String type = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "type");
            String active = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "active");
            String visible = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "visible");
            String generatedStr = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "generateExecutable");
            // A missing or empty generateExecutable counts as generated. "TRUE" also counts, while
            // "false" or any other value selects the DBI/XSL branch.
            boolean generated = generatedStr.isEmpty() || "true".equalsIgnoreCase(generatedStr);
            if ("manual".equalsIgnoreCase(type) && "true".equalsIgnoreCase(active) && "true".equalsIgnoreCase(visible)) {
                if (generated) {
                    List<Node> childNodes = filterElements(etlStep.getChildNodes());
                    // Only the first description element sets the container description, after
                    // trimming.
                    List<Node> desc = childNodes.stream().filter(el -> el.getNodeName().equals("description")).collect(Collectors.toList());
                    // The job name comes from JobType.special.createName, and the display name is
                    // the uppercase abbreviation followed by the step name.
                    ContainerNode root = createContainerNode(componentAbbreviation.toUpperCase() + " " + name, ContainerNode.JobType.special.createName(componentAbbreviation, id), systemInfoId);
                    if (desc.size() > 0) {
                        root.setDescription(desc.get(0).getTextContent().trim());
                    }
                    List<ActionNode> stepList = createActions(childNodes, systemInfoId, componentAbbreviation);
                    if (stepList.size() > 0) {
                        root.addAll(stepList);
                    }
                    //add the custom script unless the last node already is one
                    if(stepList.isEmpty() || !stepList.get(stepList.size()-1).id.contains("_custom")) {
                        root.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/%s_man_%s_custom.sql", componentAbbreviation.toUpperCase(), componentAbbreviation, id)));
                    }
                    result.add(root);
                } else {
                    // Non-generated steps are built from the step's postgres DBI file, transformed
                    // with dbi_ulr.xsl.
                    File dbiFile = PathAndFileUtils.getDbiFileForManualEtlStep(componentAbbreviation, id, "pg");
                    File xslFile = PathAndFileUtils.getXslFile("dbi_ulr.xsl");
                    // Map.entry rejects null keys and values, so id, name and systemInfoId must
                    // all be non-null here.
                    Map<String, Object> parameters = Map.ofEntries(Map.entry("id", id), Map.entry("name", name), Map.entry("systemInfoId", systemInfoId));
                    Document doc = XmlUtil.xmlTransformWithXsl(new StreamSource(dbiFile), new StreamSource(xslFile), parameters);
                    NodeList nodes = doc.getElementsByTagName("etl-step");
                    // The transformed etl-steps go back through this method. A transformed step
                    // that again has generateExecutable set to something other than true would
                    // recurse once more.
                    result.addAll(convertToContainers(componentAbbreviation, XmlUtil.fromNodeList(nodes), systemInfoId));
                }
            }
        }
        return result;
    }

    /**
     * Builds the install/upgrade job from install-upgrade-step elements. Container-typed steps
     * become sub-containers; script steps are sorted into a schema-upgrade container or a general
     * scripts container by file suffix. Fixed metadata, forms, customize and version steps are
     * then appended. The result is null when the file is unreadable, has no steps, or yields no
     * non-empty container.
     */
    @Override
    public ContainerNode getInstallUpgradeJob(String componentAbbreviation) {
        Document document;
        try {
            File xmlFile = PathAndFileUtils.getXmlFile(componentAbbreviation);
            // An unreadable file returns null quietly. Any exception while locating or reading the
            // file is logged at info level and also returns null.
            if (!xmlFile.canRead())
                return null;
            document = PathAndFileUtils.readXmlFile(xmlFile);
        } catch (Exception e) {
            logger.info("Could not get xml file for " + componentAbbreviation + " module. Skipping!");
            return null;
        }

        NodeList installSteps = document.getElementsByTagName("install-upgrade-step");
        int stepCount = installSteps.getLength();
        if (stepCount == 0) {
            logger.warn("No install-upgrade-steps found for component " + componentAbbreviation + " Please check " + componentAbbreviation + ".xml!");
            return null;
        }

        Integer systemInfoId = PathAndFileUtils.getSystemInfoId(document);

        ContainerNode root = createContainerNode(componentAbbreviation.toUpperCase() + " Install/ Upgrade", ContainerNode.JobType.install_upgrade.createName(componentAbbreviation), systemInfoId);

        // Collects the upgrade_tables, upgrade_views, upgrade_fields and upgrade_indexes scripts
        // and sx_tables_fuellen from non-container steps, in document order.
        ContainerNode upgradeSchema = createContainerNode(componentAbbreviation.toUpperCase() + " Upgrade DB Schema", componentAbbreviation + "_upgrade_db_schema", systemInfoId);

        // Used as the metadata container unless an install step supplies one whose id contains
        // update_module_metadata.
        ContainerNode updateMetadata = createContainerNode(componentAbbreviation.toUpperCase()+ "Update Module Metadata", componentAbbreviation + "_update_module_metadata", systemInfoId);
        ContainerNode scriptStepsContainer = createContainerNode(componentAbbreviation.toUpperCase() + " Upgrade-Scripts", componentAbbreviation + "_upgrade_scripts", systemInfoId);

        logger.debug("In module: " + componentAbbreviation + " there were: " + stepCount + " Install/ Upgrade Steps found!");
        List<ActionNode> scriptSteps = new ArrayList<>();
        for (int i = 0; i < stepCount; i++) {
            Node installStep = installSteps.item(i);
            String name = PathAndFileUtils.getAttribute(installStep.getAttributes(), "name");
            String type = PathAndFileUtils.getAttribute(installStep.getAttributes(), "type");
            String id = PathAndFileUtils.getAttribute(installStep.getAttributes(), "id");

            // Only type "container" builds a nested container. Every other type contributes loose
            // actions sorted below.
            if ("container".equals(type)) {
                ContainerNode container;
                try {
                    container = fillInstallUpgradeContainers(componentAbbreviation, name, id, systemInfoId, installStep);
                    // Empty containers are skipped, so they neither appear nor replace the default
                    // metadata container.
                    if (container.size() == 0) {
                        continue;
                    }
                    // A metadata container is not added here; it replaces the default and is
                    // appended near the end, after the scripts. When several such containers
                    // exist, the last one wins.
                    if(container.id.contains("update_module_metadata")) {
                        updateMetadata = container;
                    } else {
                        root.add(container);
                    }
                } catch (IOException e) {
                    logger.error("couldn't read install/ upgrade job for module: " + componentAbbreviation);
                    e.printStackTrace();
                }
            } else {
                List<ActionNode> stepList = createActions(filterElements(installStep.getChildNodes()), systemInfoId, componentAbbreviation);
                for(ActionNode node : stepList){
                    // The routing uses suffix matching on the action id, so a script id such as
                    // "$SOS_PFAD/upgrade/upgrade_tables_pg.sql" lands in upgradeSchema.
                    if(node.id.endsWith("upgrade_tables_pg.sql") ||
                            node.id.endsWith("upgrade_views_pg.sql") ||
                            node.id.endsWith("upgrade_fields_pg.sql") ||
                            node.id.endsWith("upgrade_indexes_pg.sql") ||
                            node.id.endsWith("sx_tables_fuellen.sql")){
                        upgradeSchema.add(node);
                    } else {
                        scriptSteps.add(node);
                    }
                }
            }
        }

        // root holds only the non-empty containers, so a file with only non-container steps still
        // returns null.
        if (root.size() == 0) {
            logger.warn("No pre_upgrade container found in install-upgrade-steps for component " + componentAbbreviation + " Please check " + componentAbbreviation + ".xml!");
            return null;
        } else {
            // upgradeSchema goes right after the first container (index 1), whichever container
            // that is. The index is valid because root has at least one child here.
            root.add(1, upgradeSchema);
            scriptStepsContainer.addAll(scriptSteps);
            // The upgrade-step element is used only when exactly one exists. Zero or several are
            // ignored.
            installSteps = document.getElementsByTagName("upgrade-step");
            if (installSteps.getLength() == 1) {
                List<ActionNode> stepList = createActions(filterElements(installSteps.item(0).getChildNodes()), systemInfoId, componentAbbreviation);
                if (stepList.size() > 0) {
                    scriptStepsContainer.addAll(stepList);
                }
            }
            // The module's install_custom script is always the last action in the scripts
            // container.
            scriptStepsContainer.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/%s_install_custom.sql", componentAbbreviation.toUpperCase(), componentAbbreviation)));

            root.add(scriptStepsContainer);
            // The mondrian schema load is appended to whichever metadata container was chosen
            // above.
            updateMetadata.addAll(additionalInstallActions(componentAbbreviation, systemInfoId));

            root.add(updateMetadata);
            // Root order after the containers is: scripts, metadata, dbforms config upgrade,
            // customize.sql, then the db_version upsert.
            root.add(new UpgradeDbFormsConfigAction(systemInfoId, true, componentAbbreviation));
            root.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/conf/customize.sql", componentAbbreviation.toUpperCase())));

            // store the module version in db_version
            root.add(new SqlAction("Update DB version", systemInfoId, "postgres", "eduetl", null, "insert into db_version (his_system, version, version_hash, systeminfo_id) values ('"
                    + componentAbbreviation + "', '${version}', '${version_hash}', " + systemInfoId + ")\n" +
                    "on conflict (his_system) do\n" +
                    "update set version='${version}', version_hash='${version_hash}'"));
        }
        // stepCount is never 0 here, because that case returned earlier, so root is returned.
        return stepCount != 0 ? root : null;
    }

    /**
     * Builds the uninstall job from the module's postgres drop DBI file, transformed with
     * dbi_ulr.xsl. The actions of the first resulting container are used, followed by a mondrian
     * schema load. kern has no uninstall job, compared ignoring case.
     */
    @Override
    public ContainerNode getUninstallJob(String componentAbbreviation) {
        if ("kern".equalsIgnoreCase(componentAbbreviation)) {
            return null;
        }
        // If the id lookup fails, the error is logged and the job is still built with -1.
        Integer systemInfoId = -1;
        try {
            systemInfoId = Integer.valueOf(PathAndFileUtils.getSystemInfoId(componentAbbreviation));
        } catch (Exception e) {
            logger.error("Couldn't get systemInfoId for " + componentAbbreviation, e);
        }
        // For module "sos" the path is "<module
        // path>/conf/his1/edustore_install/edustore_sos_drop_pg.xml".
        File uninstallFile = new File(String.format("%s/conf/his1/edustore_install/edustore_%s_drop_pg.xml", PathAndFileUtils.getModulePath(componentAbbreviation), componentAbbreviation));
        File xslFile = PathAndFileUtils.getXslFile("dbi_ulr.xsl");
        // The XSL receives id "uninstall" and name "<abbreviation>_uninstall", e.g.
        // "sos_uninstall".
        Map<String, Object> parameters = Map.ofEntries(Map.entry("id", "uninstall"), Map.entry("name", componentAbbreviation+"_uninstall"),
                Map.entry("systemInfoId", systemInfoId));
        Document doc = XmlUtil.xmlTransformWithXsl(new StreamSource(uninstallFile), new StreamSource(xslFile), parameters);
        ContainerNode uninstall = new ContainerNode("Uninstall_"+componentAbbreviation.toLowerCase(), ContainerNode.JobType.uninstall.createName(componentAbbreviation.toLowerCase()), systemInfoId);
        // now create actions based on doc
        NodeList nodes = doc.getElementsByTagName("etl-step");
        // The XSL output goes through convertToContainers, so it must contain an active, visible
        // manual etl-step, or get(0) throws.
        List<ContainerNode> converted = convertToContainers(componentAbbreviation, XmlUtil.fromNodeList(nodes), systemInfoId);
        // Only the actions are copied; the converted container itself, with its name and any
        // description, is discarded.
        uninstall.addAll(converted.get(0).getActions());
        // The display name is replaced after construction. The job id keeps the lowercased
        // abbreviation from createName.
        uninstall.name = componentAbbreviation.toUpperCase() + " Uninstall";
        uninstall.addAll(additionalInstallActions(componentAbbreviation, systemInfoId));
        return uninstall;
    }

    /**
     * Returns a single-element list holding the mondrian schema load. It is shared by the install
     * and uninstall jobs.
     */
    private static List<ActionNode> additionalInstallActions(String componentAbbreviation, Integer systemInfoId) {
        List<ActionNode> result = new ArrayList<>();
        //load mondrian schema
        result.add(new LoadMondrianSchemaAction("load_mondrian_schema", null, systemInfoId, true, 0, componentAbbreviation));
        return result;
    }

    /**
     * Picks how a container step is filled by exact name match: pre_upgrade scans the upgrade
     * directory, install_functions and install_masks re-read the module XML, and any other name
     * maps the step's children through createActions. An IOException from those reads propagates
     * to getInstallUpgradeJob.
     */
    private ContainerNode fillInstallUpgradeContainers(String componentAbbreviation, String containerName, String containerId, Integer systemInfoId, Node installStep) throws IOException {
        ContainerNode container = createContainerNode(componentAbbreviation.toUpperCase() + " " + containerName, containerId, systemInfoId);

        if ("pre_upgrade".equals(containerName)) {
            container.addAll(checkForPreUpgrade(componentAbbreviation, systemInfoId));
        } else if ("install_functions".equals(containerName)) {
            container.addAll(installFunctions(componentAbbreviation, systemInfoId));
        } else if ("install_masks".equals(containerName)) {
            container.addAll(installMasks(componentAbbreviation, systemInfoId));
        } else if ("Update Module Metadata".equals(containerName)){
            // This branch gives the same result as the default branch, because metadaten only
            // calls createActions.
            List<ActionNode> actionNodes = metadaten(componentAbbreviation, systemInfoId, installStep);
            container.addAll(actionNodes);
        } else {
            container.addAll(createActions(filterElements(installStep.getChildNodes()), systemInfoId, componentAbbreviation));
        }
        return container;
    }

    private List<ActionNode> metadaten(String componentAbbreviation, Integer systemInfoId, Node installStep) {
        return createActions(filterElements(installStep.getChildNodes()), systemInfoId, componentAbbreviation);
    }

    /**
     * Builds one nested container per maske element. Each container deletes the mask's rows from
     * five eduetl tables and reloads them from "^"-delimited unl files named after the mask tid.
     */
    private List<ActionNode> installMasks(String componentAbbreviation, Integer systemInfoId) throws IOException {
        List<ActionNode> actions = new ArrayList<>();
        File xmlFile = PathAndFileUtils.getXmlFile(componentAbbreviation);
        Document document = PathAndFileUtils.readXmlFile(xmlFile);
        NodeList masks = document.getElementsByTagName("maske");
        int maskCount = masks.getLength();
        for (int i = 0; i < maskCount; i++) {
            Node mask = masks.item(i);
            String id = PathAndFileUtils.getAttribute(mask.getAttributes(), "tid");
            String name = PathAndFileUtils.getAttribute(mask.getAttributes(), "name");
            String path = null;
            NodeList srcTags = ((Element) mask).getElementsByTagName("src");
            for (int x = 0; x < srcTags.getLength(); x++) {
                Element src = (Element) srcTags.item(x);
                // Each src element must have a path child, because item(0) is read without a
                // check.
                String pathText = src.getElementsByTagName("path").item(0).getTextContent();
                String dbSystemText = null;
                NodeList dbSystemNode = src.getElementsByTagName("dbsystem");
                if (dbSystemNode.getLength() > 0) {
                    dbSystemText = dbSystemNode.item(0).getTextContent();
                }
                // the last "src" without dbsystem or for postgres wins
                if (dbSystemText == null || dbSystemText.isBlank() || "POSTGRES".equals(dbSystemText)) {
                    path = pathText;
                }
            }
            ContainerNode container = createContainerNode("Install mask: (" + id + ") " + name, "install_mask_tid_" + id, systemInfoId);
            // The felderinfo delete must run before the masken_felder_bez delete, because its
            // subquery finds the fields through masken_felder_bez.
            container.add(new SqlAction("sql_del_maskeninfo_" + id, systemInfoId, "postgres", "eduetl", null, String.format("delete from maskeninfo where tid = %s;", id)));
            container.add(new SqlAction("sql_del_felderinfo_" + id, systemInfoId, "postgres", "eduetl", null, String.format("delete from felderinfo where tid in (select felderinfo_id from masken_felder_bez where maskeninfo_id = %s);", id)));
            container.add(new SqlAction("sql_del_masken_felder_bez_" + id, systemInfoId, "postgres", "eduetl", null, String.format("delete from masken_felder_bez where maskeninfo_id = %s;", id)));
            container.add(new SqlAction("sql_del_sachgeb_maske_bez_" + id, systemInfoId, "postgres", "eduetl", null, String.format("delete from sachgeb_maske_bez where maskeninfo_id = %s;", id)));
            container.add(new SqlAction("sql_del_maske_sys_bez_" + id, systemInfoId, "postgres", "eduetl", null, String.format("delete from maske_system_bez where maskeninfo_id = %s;", id)));
            // For path "/m" and tid 123, the first file becomes "/m/123_maskeninfo.unl".
            String filePath = path + "/" + id + "_";
            // Following the LoadAction argument order used in createLoadStep, these loads run with
            // refresh false and header false into the eduetl database.
            container.add(new LoadAction(systemInfoId, false, "^", false, "eduetl", "maskeninfo", filePath + "maskeninfo.unl"));
            container.add(new LoadAction(systemInfoId, false, "^", false, "eduetl", "felderinfo", filePath + "felderinfo.unl"));
            container.add(new LoadAction(systemInfoId, false, "^", false, "eduetl", "masken_felder_bez", filePath + "masken_felder_bez.unl"));
            container.add(new LoadAction(systemInfoId, false, "^", false, "eduetl", "sachgeb_maske_bez", filePath + "sachgeb_maske_bez.unl"));
            container.add(new LoadAction(systemInfoId, false, "^", false, "eduetl", "maske_system_bez", filePath + "maske_system_bez.unl"));
            actions.add(container);
        }
        return actions;
    }

    /**
     * Every file-derived container is tagged with JobSource.FILE. Containers built directly with
     * the constructor, such as Timestamp and uninstall, are not tagged.
     */
    private static ContainerNode createContainerNode(String name, String id, Integer systemInfoId) {
        ContainerNode node = new ContainerNode(name, id, systemInfoId);
        node.setJobSource(ContainerNode.JobSource.FILE);
        return node;
    }

    /**
     * For each src under every function element: a file child yields a script action, otherwise a
     * body child yields an inline SQL action, and a src with neither adds nothing. Each src needs
     * a dbsystem child, because item(0) is read without a check.
     */
    private List<ActionNode> installFunctions(String componentAbbreviation, Integer systemInfoId) throws IOException {
        File xmlFile = PathAndFileUtils.getXmlFile(componentAbbreviation);
        Document document = PathAndFileUtils.readXmlFile(xmlFile);
        List<ActionNode> functionActions = new ArrayList<>();
        NodeList functions = document.getElementsByTagName("function");
        int functionsCount = functions.getLength();
        for (int i = 0; i < functionsCount; i++) {
            Element function = (Element) functions.item(i);
            NodeList srcTags = function.getElementsByTagName("src");
            int srcTagsCount = srcTags.getLength();
            for (int k = 0; k < srcTagsCount; k++) {
                Element src = (Element) srcTags.item(k);
                NodeList file = src.getElementsByTagName("file");
                NodeList body = src.getElementsByTagName("body");
                String dbsystem = src.getElementsByTagName("dbsystem").item(0).getTextContent();
                if (file.getLength() > 0) {
                    functionActions.add(installFunctionFileTag(file, dbsystem, systemInfoId));
                } else if (body.getLength() > 0) {
                    functionActions.add(installFunctionBodyTag(body, dbsystem, systemInfoId));
                }
            }
        }
        return functionActions;
    }

    /**
     * Builds the action id from the first ten characters of the body. "CREATE OR REPLACE FUNCTION"
     * with id 280 gives "create or ", then "create_or_", then "create_or__function_from_280". A
     * body shorter than ten characters makes substring throw. Leading whitespace counts toward the
     * ten.
     */
    private static ActionNode installFunctionBodyTag(NodeList body, String dbsystem, Integer systemInfoId) {
        Node cdata = body.item(0).getFirstChild();
        // A CDATA section or a text node both match, since both are CharacterData.
        if (cdata instanceof CharacterData cd) {
            return new SqlAction(cd.getData().toLowerCase().substring(0, 10).replace(" ", "_") + "_function_from_" + systemInfoId.toString(),
                    systemInfoId, dbsystem, "eduetl", null, cd.getData());
        }
        return null;
    }

    private static ActionNode installFunctionFileTag(NodeList file, String dbsystem, Integer systemInfoId) {
        String scriptPath = file.item(0).getTextContent();
        // Only the exact, case-sensitive value "INFORMIX" selects the informix connection.
        // Everything else runs against postgres.
        if (dbsystem.equals("INFORMIX")) {
            return new SqlScriptAction("informix", systemInfoId, scriptPath);
        } else {
            return new SqlScriptAction("postgres", systemInfoId, scriptPath);
        }
    }


    /**
     * Adds one postgres script action for each file in the module's upgrade directory whose
     * stripped, lowercased name contains pre_upgrade_pg, ends with sql and does not contain tmp.
     * listFiles returns null when the directory is missing, so the directory must exist. Script
     * order follows listFiles, which does not guarantee any order.
     */
    private static List<ActionNode> checkForPreUpgrade(String componentAbbreviation, Integer systemInfoId) throws IOException {
        List<ActionNode> actions = new ArrayList<>();

        String moduleUpgradeDirPath = PathAndFileUtils.getModulePath(componentAbbreviation) + "/upgrade";
        File moduleUpgradeDir = new File(moduleUpgradeDirPath);

        File[] preUpgradeFiles = moduleUpgradeDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String filename = name.strip().toLowerCase();
                if (filename.contains("pre_upgrade_pg") && filename.endsWith("sql") && !filename.contains("tmp"))
                    return true;
                return false;
            }
        });
        for (int i = 0; i < preUpgradeFiles.length; i++) {
            // The real file name is kept, so "x_pre_upgrade_pg.sql" for sos becomes
            // "$SOS_PFAD/upgrade/x_pre_upgrade_pg.sql".
            actions.add(new SqlScriptAction("postgres", systemInfoId, String.format("$%s_PFAD/upgrade/%s", componentAbbreviation.toUpperCase(), preUpgradeFiles[i].getName())));
        }
        return actions;
    }

    /**
     * Each node passed in is a wrapper, and its element children are the action tags, so this
     * reads two levels below an etl-step or install step. Tags are matched by exact name. Known
     * tags add one or more actions in document order, loadtableinfo is ignored, and any other tag
     * is logged as an error and skipped.
     */
    private List<ActionNode> createActions(List<Node> actionNodes, Integer systemInfoId, String componentAbbreviation) {
        List<ActionNode> result = new ArrayList<>();
        actionNodes.forEach(node -> {
            logger.info("action :");
            List<Node> actions = filterElements(node.getChildNodes());
            for (Node action : actions) {
                String name = action.getNodeName();
                NamedNodeMap attributes = action.getAttributes();
                if ("nativeaction".equals(name)) {
                    String database = PathAndFileUtils.getAttribute(attributes, "database");
                    String container = PathAndFileUtils.getAttribute(attributes, "container");
                    // A null from createActionStep drops the tag without adding anything.
                    ActionNode actionStep = createActionStep(attributes, systemInfoId);
                    if (actionStep != null) {
                        // container="true", compared ignoring case, wraps the single action in its
                        // own container, whose id is the action id plus "_container".
                        if (container != null && container.equalsIgnoreCase("true")) {
                            ContainerNode containerNode = createContainerNode(name + " Container", actionStep.id + "_container", systemInfoId);
                            containerNode.add(actionStep);
                            result.add(containerNode);
                        } else {
                            result.add(actionStep);
                        }
                    }
                } else if ("loadtable".equals(name)) {
                    ActionNode loadStep = createLoadStep(action, attributes, systemInfoId);
                    result.add(loadStep);
                } else if ("transferTable".equals(name)) {
                    ActionNode transferStep = createTransferStep(attributes, systemInfoId);
                    result.add(transferStep);
                } else if ("kettle-job-embedded".equals(name)) {
                    ActionNode kettleStep = createKettleStep(attributes, systemInfoId);
                    result.add(kettleStep);
                } else if ("unload-job".equals(name)) {
                    result.addAll(createUnloadStep(action, systemInfoId, componentAbbreviation));
                } else if("execute-unload-scripts".equals(name)) {
                    result.addAll(createLoadAfterExtract(componentAbbreviation, systemInfoId));
                } else if ("biad_unload_and_load".equals(name)) {
                    // getUnloadJob always returns a root for biad, possibly with no actions. The
                    // load steps that follow use the biad system info id, not the module's own.
                    result.add(getUnloadJob(BIAD_COMPONENT_ABBREVIATION));
                    List<ActionNode> nodes = createLoadAfterExtract(componentAbbreviation, SYSTEMINFO_ID_BIAD);
                    result.addAll(nodes);
                } else if("evaluate-dbt-json".equals(name)) {
                    String noGroupActionAttr = PathAndFileUtils.getAttribute(attributes, "noGroupAction");
                    // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or
                    // other value keeps the group action.
                    boolean groupAction = !Boolean.parseBoolean(noGroupActionAttr);
                    // Order is: dbt execution (preceded by any extract/load container), metadata
                    // update, then the optional group action.
                    result.addAll(createDbtExecutionStep(attributes, systemInfoId));
                    result.add(createMetaimportJsonStep(attributes, systemInfoId));
                    if(groupAction){
                        result.add(new ExecuteActionGroupAction(systemInfoId));
                    }
                } else if("evaluate-metadata".equals(name)) {
                    result.add(createMetaimportJsonStep(attributes, systemInfoId));
                } else if("evaluate-dbt-test".equals(name)) {
                    result.addAll(createDbtTestStep(attributes, systemInfoId));
                } else if ("remove-spring-batch-history".equals(name)) {
                    result.add(new RemoveSpringBatchHistoryAction(systemInfoId));
                }
                else if ("loadtableinfo".equals(name)) {
                    //loadtableinfo tags are ignored
                } else {
                    logger.error("Unknown action type: " + name);
                }
            }
        });
        return result;
    }

    /**
     * Runs the dbt project with the selection, passing the extra true flag. Linting with SQLFluff
     * always follows, under the biad system info id.
     */
    private List<ActionNode> createDbtTestStep(NamedNodeMap attributes, Integer systemInfoId) {
        List<ActionNode> nodes = new ArrayList<>();
        String dbtProject = PathAndFileUtils.getAttribute(attributes, "project");
        String dbtSelect = PathAndFileUtils.getAttribute(attributes, "select");
        nodes.add(new ExecuteDbtAction(dbtProject, dbtSelect, systemInfoId, true));
        // finally lint the models
        nodes.add(new ExecuteSQLFluffAction(dbtProject, "Lint DBT Models using SQLFluff", "sqlfluff_action", SYSTEMINFO_ID_BIAD, true, 0));
        return nodes;
    }

    /**
     * When select is non-blank, dbt is asked which staging tables the selection needs, and an
     * extract-and-load container for exactly those tables is placed before the dbt run. A blank or
     * missing select skips the query, and only the dbt action is returned.
     */
    private List<ActionNode> createDbtExecutionStep(NamedNodeMap attributes, Integer systemInfoId) {
        List<ActionNode> nodes = new ArrayList<>();
        String dbtProject = PathAndFileUtils.getAttribute(attributes, "project");
        String dbtSelect = PathAndFileUtils.getAttribute(attributes, "select");

        String sourceSystem = PathAndFileUtils.getAttribute(attributes, "sourcesystem");
        // A missing or blank sourcesystem falls back to "hisinone". That value is passed to the
        // extract actions.
        if(sourceSystem == null || sourceSystem.isBlank())
            sourceSystem = "hisinone";

        if(dbtSelect != null && !dbtSelect.isBlank()) {
            String id = PathAndFileUtils.getAttribute(attributes, "id");
            ContainerNode extractLoad = createContainerNode("Extract and Load", "extract_load_" + id, systemInfoId);
            //check specific staging tables
            DbtRunRequest request = new DbtRunRequest(DbtAction.STAGING_TABLES, dbtProject, dbtSelect);
            DbtRunResult result = dbtWrapper.execute(request);
            // A failed dbt query is only logged. The output messages are still read, and an empty
            // or null list just omits the container.
            if(!result.getState().equals(DbtExecutionState.SUCCESS)) {
                logger.error("Could not get specific Staging Tables. {}", String.join("\n", result.getErrorMessages()));
            }
            List<String> stagingTables = result.getOutputMessages();

            if (stagingTables != null && !stagingTables.isEmpty()) {
                extractLoad.addAll(createExtractAndLoadStep(stagingTables, systemInfoId, sourceSystem));
                nodes.add(extractLoad);
            }
        }
        nodes.add(new ExecuteDbtAction(dbtProject, dbtSelect, systemInfoId));
        return nodes;
    }

    private static ActionNode createMetaimportJsonStep(NamedNodeMap attributes, Integer systemInfoId){
        String dbtProject = PathAndFileUtils.getAttribute(attributes, "project");
        return new UpdateMetadataAction(dbtProject, systemInfoId);
    }

    /**
     * Reads the hisinone sources.yml on each call and, for staging sources, handles only the
     * tables named in the list. Each match yields three actions in order: extract to the unl file,
     * run the table's create script, then load the file with loading of empty files enabled. Table
     * "foo" in schema "stg" loads into "stg.foo" using "<biad unload path>/tables/foo.sql".
     */
    private static List<ActionNode> createExtractAndLoadStep(List<String> tables, Integer systemInfoId, String sourceSystem) {
        List<ActionNode> result = new ArrayList<>();
        SourcesYML sourcesYML = SourcesYML.fromJson(new File(PathAndFileUtils.getSourcesYML("hisinone")));
        List<DBSource> sources = sourcesYML.getSources();
        for (DBSource source : sources) {
            if (!source.getName().startsWith("staging"))
                continue;
            for (SourceTable table : source.getTables()) {
                if (!tables.contains(table.getName()))
                    continue;
                String unlFile = PathAndFileUtils.buildUnlFile(BIAD_COMPONENT_ABBREVIATION, table.getName());
                ExtractAction action = ExtractAction.createFromSourceTable(table, unlFile, source.getSchema(), sourceSystem);
                // add action to result before adding SqlScriptAction or LoadAction
                result.add(action);
                String unloadPath = PathAndFileUtils.getUnloadPath(BIAD_COMPONENT_ABBREVIATION) + File.separator + "tables" + File.separator + table.getName() + ".sql";
                SqlScriptAction createTableAction = new SqlScriptAction("postgres", systemInfoId, unloadPath);
                result.add(createTableAction);
                //enable loadempty here
                LoadAction loadAction = new LoadAction(systemInfoId, false, ",", false, "eduetl", source.getSchema()+ "." +table.getName(), unlFile, true);
                result.add(loadAction);
                logger.info("\tloadtable: tabname=" + action.sourceTable + " path=" + action.unlFile);
            }

        }
        return result;
    }

    /**
     * Like createExtractAndLoadStep, but covers every staging table and adds only the
     * create-script and load actions. The unl paths come from buildUnlFile with the biad
     * abbreviation, the same paths the biad unload job writes.
     */
    private List<ActionNode> createLoadAfterExtract(String componentAbbreviation, Integer systemInfoId) {
        List<ActionNode> result = new ArrayList<>();
        SourcesYML sourcesYML = SourcesYML.fromJson(new File(PathAndFileUtils.getSourcesYML("hisinone")));

        for (DBSource source : sourcesYML.getSources()) {
            if(!source.getName().startsWith("staging"))
                continue;
            for (SourceTable table : source.getTables()) {
                String unlFile = PathAndFileUtils.buildUnlFile(BIAD_COMPONENT_ABBREVIATION, table.getName());
                // The ExtractAction is built only to supply the table name and file path for the
                // log line; it is never added to the result.
                ExtractAction action = ExtractAction.createFromSourceTable(table, unlFile, source.getSchema(), source.getSrcDatabase());
                String unloadPath = PathAndFileUtils.getUnloadPath(BIAD_COMPONENT_ABBREVIATION) + File.separator + "tables" + File.separator + table.getName() + ".sql";
                SqlScriptAction createTableAction = new SqlScriptAction("postgres", systemInfoId, unloadPath);
                LoadAction loadAction = new LoadAction(systemInfoId, false, ",", false, "eduetl", source.getSchema()+ "." +table.getName(), unlFile, true);
                result.add(createTableAction);
                result.add(loadAction);
                logger.info("\tloadtable: tabname=" + action.sourceTable + " path=" + action.unlFile);

            }

        }
        return result;
    }

    private ActionNode createKettleStep(NamedNodeMap attributes, Integer systemInfoId) {
        String name = PathAndFileUtils.getAttribute(attributes, "name");
        String file = PathAndFileUtils.getAttribute(attributes, "file");
        logger.info("\tcreating kettle job " + name + " in path " + file);
        return new KettleAction(name, systemInfoId, file);
    }

    private ActionNode createTransferStep(NamedNodeMap attributes, Integer systemInfoId) {
        String fromTable = PathAndFileUtils.getAttribute(attributes, "src");
        String toTable = PathAndFileUtils.getAttribute(attributes, "target");
        logger.info("\ttransfer table " + fromTable + " to " + toTable);
        return new TransferAction(systemInfoId, fromTable, toTable);
    }

    /**
     * Builds a LoadAction from a loadtable tag. The file path comes from the path attribute of the
     * first element child, so get(0) throws when the tag has no child element.
     */
    private ActionNode createLoadStep(Node action, NamedNodeMap attributes, Integer systemInfoId) {
        String refresh = PathAndFileUtils.getAttribute(attributes, "refresh");
        String checkEmpty = PathAndFileUtils.getAttribute(attributes, "checkEmpty");
        String tabName = PathAndFileUtils.getAttribute(attributes, "tabname");
        String delimiter = PathAndFileUtils.getAttribute(attributes, "delimiter");
        String header = PathAndFileUtils.getAttribute(attributes, "header");
        String database = PathAndFileUtils.getAttribute(attributes, "database");
        // the path is taken from the first child element
        Node fileNode = filterElements(action.getChildNodes()).get(0);
        String unloadFileAttribute = PathAndFileUtils.getAttribute(fileNode.getAttributes(), "path");
        logger.info("\tloadtable: tabname=" + tabName + " path=" + unloadFileAttribute);
        // refresh and header are true only for "true", ignoring case. A blank database falls back
        // to eduetl.
        LoadAction loadAction = new LoadAction(systemInfoId, Boolean.parseBoolean(refresh), delimiter, Boolean.parseBoolean(header), database.trim().isEmpty() ? "eduetl" : database, tabName, unloadFileAttribute);
        // checkEmpty overrides the LoadAction default only when the attribute is non-empty.
        if(!checkEmpty.isEmpty()){
            loadAction.checkEmpty = Boolean.parseBoolean(checkEmpty);
        }
        return loadAction;
    }

    /**
     * A non-empty sql attribute gives an inline SqlAction; otherwise a script action is built from
     * scriptfile. dataSource and sqlVarDatabase default to eduetl and are used only by the script
     * action. The database attribute is the database system in both cases.
     */
    private ActionNode createActionStep(NamedNodeMap attributes, Integer systemInfoId) {
        ActionNode step = null;
        String sql = PathAndFileUtils.getAttribute(attributes, "sql");
        String scriptfile = PathAndFileUtils.getAttribute(attributes, "scriptfile");
        String dataSource = PathAndFileUtils.getAttribute(attributes, "dataSource");
        String databaseSystem = PathAndFileUtils.getAttribute(attributes, "database");
        if (dataSource.isEmpty()) {
            dataSource = "eduetl";
        }
        String sqlVardataSource = PathAndFileUtils.getAttribute(attributes, "sqlVarDatabase");
        if (sqlVardataSource.isEmpty()) {
            sqlVardataSource = "eduetl";
        }

        if (!sql.isEmpty()) {
            logger.info("\tnativeaction: " + sql);
            // An optional database prefix is split off at the first colon: "pg:select 1" gives
            // database "pg" and SQL "select 1", while text without a colon keeps database eduetl.
            String[] parts = sql.split(":", 2);
            String database = "eduetl";
            if (parts.length == 2) {
                database = parts[0];
                sql = parts[1].trim();
            } else if (parts.length != 1) {
                logger.error("Expecting format '<database>:<sql-code> or '<sql-code>', but got '" + sql + "'");
                return null;
            }
            if (sql.indexOf("<sqlvars>") > -1) {
                sql = StringUtils.removeSqlVars(sql);
            }
            step = new SqlAction(null, systemInfoId, databaseSystem, database, null, sql);
        } else {
            logger.info("\tnativeaction: file=" + scriptfile);
            step = new SqlScriptAction(databaseSystem, dataSource, sqlVardataSource, systemInfoId, scriptfile);
        }
        return step;
    }

    /**
     * finds the default Sourcesystem in the unload.xml via the default attribute
     */
    private static String getDefaultSourcesystem(Document unloadXml) {
        // Returns the name of the first sourcesystem element whose default attribute is non-empty,
        // whatever its value, even "false". "hisinone" is returned when no element has it.
        String result = "hisinone";
        NodeList sourcesystems = unloadXml.getElementsByTagName("sourcesystem");
        int count = sourcesystems.getLength();
        for (int i = 0; i < count; i++) {
            Node sourcesystem = sourcesystems.item(i);
            String def = PathAndFileUtils.getAttribute(sourcesystem.getAttributes(), "default");
            if (!def.isEmpty()) {
                result = PathAndFileUtils.getAttribute(sourcesystem.getAttributes(), "name");
                break;
            }
        }
        return result;
    }

    /**
     * Keeps only Element nodes, dropping text, whitespace and comment nodes. It returns a new
     * mutable ArrayList that callers may change.
     */
    public static List<Node> filterElements(NodeList nodeList) {
        List<Node> nodes = new ArrayList<>();
        int count = nodeList.getLength();
        for (int i = 0; i < count; i++) {
            if (nodeList.item(i) instanceof Element) {
                nodes.add(nodeList.item(i));
            }
        }
        return nodes;
    }

    @Override
    public List<ContainerNode> readInstallJobs(List<String> components) {
        logger.debug("Reading install jobs from file system");
        List<ContainerNode> jobs = new ArrayList<>();
        // A null components list includes every module; otherwise only the listed ones are read,
        // in getModules order.
        for (String componentAbbreviation : PathAndFileUtils.getModules()) {
            // null components: every module
            if (components != null && !components.contains(componentAbbreviation)) {
                continue;
            }
            ContainerNode job = getInstallUpgradeJob(componentAbbreviation);
            // Modules with no install/upgrade job are left out instead of being added as null.
            if (job != null) {
                jobs.add(job);
            }
        }
        logger.debug("Count of jobs: " + jobs.size());
        return jobs;
    }

    /**
     * A fixed kern bootstrap job, all under system info id 9. For each table in the list, the
     * table's .tab file runs without the sx pool before the table's "^"-delimited release unload
     * is loaded. Each table must exist before its data is loaded.
     */
    public static ContainerNode getPreKernInstallJob() {
        ContainerNode root = createContainerNode("kern_pre_install", "kern_pre_install", 9);
        List<String> tables = Arrays.asList("db_version",
                "xdummy",
                "felderinfo",
                "hochschulinfo",
                "konstanten",
                "userinfo",
                "groupinfo",
                "aggregierung",
                "user_group_bez",
                "db_tabellen",
                "sx_repository",
                "fm_templates",
                "sichten",
                "etl_job",
                "etl_job_param",
                "etl_step",
                "etl_step_property",
                "etl_step_relation",
                "etl_step_type",
                "etl_step_type_param",
                "orgunit_mapping",
                "sx_captions",
                "macro_feld_wert",
                "graphicformat",
                "dbconnections",
                "themenbaum"
        );
        ActionNode action;
        for (String table : tables) {
            String unlFile = "$OBRIVIK_DIR/db/install/schluesseltabellen/release_unloads/" + table + ".unl";
            String tabFile = "$OBRIVIK_DIR/db/install/conf/his1_cli/dbconv/sch.eduetl/" + table + ".tab";
            action = new SqlActionNoSxPool(tabFile, "eduetl", 9);
            root.add(action);
            LoadAction loadAction = new LoadAction(9, false, "^", false, "eduetl", table, unlFile);
            root.add(loadAction);
        }
        return root;

    }


    @Override
    public List<ContainerNode> getJobsForComponent(String componentAbbreviation) {
        // Jobs are returned in this order: install/upgrade, uninstall, load-and-transform, special
        // jobs, unload, complete. getCompleteJob rebuilds the unload and load-and-transform jobs,
        // so their files are read twice and any dbt query runs again.
        List<ContainerNode> jobs = new ArrayList<>();
        ContainerNode installUpgrade = getInstallUpgradeJob(componentAbbreviation);
        if (installUpgrade != null) {
            jobs.add(installUpgrade);
            // An uninstall job is looked up only when an install/upgrade job exists.
            ContainerNode uninstallJob = getUninstallJob(componentAbbreviation);
            if(uninstallJob != null)
                jobs.add(uninstallJob);
        }
        ContainerNode root = getLoadAndTransformJob(componentAbbreviation);
        if (root != null) {
            jobs.add(root);
        }
        List<ContainerNode> ulrs = getSpecialJobs(componentAbbreviation);
        for (ContainerNode ulr : ulrs) {
            jobs.add(ulr);
        }

        ContainerNode rootUnl = getUnloadJob(componentAbbreviation);
        if (rootUnl != null) {
            jobs.add(rootUnl);
        }

        ContainerNode rootComplete = getCompleteJob(componentAbbreviation);
        if (rootComplete != null) {
            jobs.add(rootComplete);
        }

        return jobs;
    }

    @Override
    public List<ContainerNode> getSpecialJobsOverview(String abbreviation) {
        // A lighter listing than getSpecialJobs: it keeps the same active, visible manual filter
        // but ignores generateExecutable and builds no actions. The container name is the raw step
        // name, without the uppercase abbreviation prefix.
        List<ContainerNode> result = new ArrayList<>();
        // readModuleXml throws rather than returning null, so failures arrive as RuntimeException,
        // not as an empty list.
        Document modulDoc = readModuleXml(abbreviation);
        if (modulDoc == null) {
            logger.error("Could not get SpecialJob Overview for module " + abbreviation);
            return result;
        }
        NodeList etlSteps = modulDoc.getElementsByTagName("etl-step");
        Integer systemInfoId = PathAndFileUtils.getSystemInfoId(modulDoc);
        int count = etlSteps.getLength();
        for (int i = 0; i < count; i++) {
            Node etlStep = etlSteps.item(i);
            List<Node> childNodes = filterElements(etlStep.getChildNodes());
            List<Node> desc = childNodes.stream().filter(el -> el.getNodeName().equals("description")).collect(Collectors.toList());

            String id = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "id");
            String name = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "name");
            String type = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "type");
            String active = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "active");
            String visible = PathAndFileUtils.getAttribute(etlStep.getAttributes(), "visible");
            if ("manual".equalsIgnoreCase(type) && "true".equalsIgnoreCase(active) && "true".equalsIgnoreCase(visible)) {
                ContainerNode root = createContainerNode(name, ContainerNode.JobType.special.createName(abbreviation, id), systemInfoId);
                if (desc.size() > 0) {
                    root.setDescription(desc.get(0).getTextContent().trim());
                }
                result.add(root);
            }
        }
        return result;
    }

    /**
     * Returns the module XML, merged with the unload XML through
     * XMLUtils.replaceMultipleUnloadJobs when an unload XML exists. Every failure, and a null
     * result, becomes a RuntimeException, so callers never receive null.
     */
    private static Document readModuleXml(String componentAbbreviation) {
        Document modulDoc = null;
        File xmlFile = null;
        try {
            xmlFile = PathAndFileUtils.getXmlFile(componentAbbreviation);
            if (PathAndFileUtils.getUnloadXmlFile(componentAbbreviation).exists()) {
                File xmlUnloadFile = PathAndFileUtils.getUnloadXmlFile(componentAbbreviation);
                modulDoc = XMLUtils.replaceMultipleUnloadJobs(xmlFile, xmlUnloadFile);
            } else {
                modulDoc = PathAndFileUtils.readXmlFile(xmlFile);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if (modulDoc == null) {
            throw new RuntimeException("Couldn't read module xml for " + componentAbbreviation);
        }
        return modulDoc;
    }

}
