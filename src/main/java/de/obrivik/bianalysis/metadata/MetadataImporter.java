/*
 * Loads report metadata from JSON, either from files under a project path or from JSON strings,
 * and turns it into SQL upserts for the metadata schema. JSON that holds conformed dimensions is
 * read first into its own import type, and the combined list of those dimensions is handed to
 * every ordinary import before each import is initialised. Optional descriptions are then copied
 * onto objects that lack one, taken from yml model documentation and markdown docs blocks. All
 * imports and all problems collect in two instance lists that grow with every call, so a
 * deserialize call must come before the upsert, lookup and getter methods, while the two update
 * methods call it themselves. Problems are recorded as messages rather than thrown wherever the
 * code catches them, and updateMetadataSchema writes nothing if any message exists.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.StoredReport;
import de.obrivik.bianalysis.metadata.models.json.MetaDimension;
import de.obrivik.bianalysis.metadata.models.json.MetaDimensionAttribute;
import de.obrivik.bianalysis.metadata.models.json.MetaFact;
import de.obrivik.bianalysis.metadata.models.json.MetaObject;
import de.obrivik.bianalysis.metadata.models.yml.MetaYml;
import de.obrivik.bianalysis.metadata.models.yml.MetaYmlModel;
import de.obrivik.bianalysis.metadata.models.yml.MetaYmlModelColumns;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.util.PathAndFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class reads metadata used in BIAnalysis which is generated in the reportGenerator project.
 * The metadata is given in json format, all metadata json files are deserialized into metadata objects.
 * An id in the form "namespace:value" identifies each metadata entry.
 * If an ID is missing or occurs more than once, an error message is generated.
 * Optionally, additional descriptions to metadata can be imported from yml documentation files
 */
public final class MetadataImporter
{

    /**
     * Only files whose names end with this suffix are picked up when a directory is scanned for
     * metadata JSON.
     */
    private static final String METAIMPORT_FILE_SUFFIX = "_metaimport.json";
    /**
     * Such a name also ends with the general metaimport suffix, so the same directory scan finds
     * it, and deserialization then tells it apart by this longer suffix.
     */
    protected static final String CONFORMED_DIMENSIONS_FILE_SUFFIX = "conformed_dimensions_metaimport.json";
    /**
     * Every import read by any deserialize call on this instance, in reading order, including
     * conformed-dimension imports; it is only added to, never cleared.
     */
    private List<MetaJson> metaImports = new ArrayList<>();
    /**
     * Messages appended by every reading and upsert step; the list is never cleared by this class,
     * so messages from earlier calls stay.
     */
    public List<String> errorMessages = new ArrayList<>();
    /**
     * Removes only rows with is_custom = false from five metadata tables, so custom rows survive a
     * metadata update.
     */
    public static final String TRUNCATE_METADATA_SQL =
        "DELETE FROM metadata.facttable WHERE is_custom = false; DELETE FROM " +
        "metadata.measure WHERE is_custom = false; DELETE FROM metadata.measure_filter WHERE is_custom = false;" + " " +
        "DELETE FROM metadata.dimension WHERE is_custom = false; DELETE FROM metadata.dimension_attribute WHERE " +
        "is_custom = false; ";
    private static Logger log = Logger.getLogger(MetadataImporter.class);
    /**
     * When true, both deserialize methods end by copying yml descriptions onto the loaded objects.
     */
    private boolean shouldReadYMLDoc = true;
    /**
     * An empty or blank value makes addDescriptionsFromYMLFiles fall back to the models directory
     * from PathAndFileUtils.
     */
    private String ymlDir = "";

    public MetadataImporter() {}

    public MetadataImporter(String ymlDir) {
        this.ymlDir = ymlDir;
    }

    /**
     * Each string is treated as one JSON document; a string that contains "conformed_dimensions"
     * anywhere in its text is read as a conformed-dimension import, every other one as an ordinary
     * import.
     */
    public void deserializeMetadataFromStrings(String... values)
    {
        // findAndAddModules registers every Jackson module found on the classpath.
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        List<MetaImportConformedDimensions> conformedImports = new ArrayList<>();
        for (String value : values)
        {
            MetaJson meta = null;
            try
            {
                if (value.contains("conformed_dimensions")) {
                    meta = mapper.readValue(value, MetaImportConformedDimensions.class);
                    conformedImports.add((MetaImportConformedDimensions) meta);
                } else {
                    meta = mapper.readValue(value, MetaImport.class);
                }
            } catch (Exception e) {
                // Unlike the file variant, a bad string aborts the whole call, and strings already
                // read stay in metaImports.
                throw new RuntimeException(e);
            }
            if (meta != null) {
                // String imports have no file, so getMetaImport and getMetaJson never find them by
                // name and missing-ID messages show null as the file.
                meta.setFile(null);
                metaImports.add(meta);
            }
        }

        // All conformed dimensions from all conformed imports are merged into one list, and the
        // same list instance is given to every ordinary import.
        List<MetaDimension> confDims = new ArrayList<>();
        for (MetaImportConformedDimensions conf : conformedImports) {
            confDims.addAll(conf.conformedDimensions);
        }

        for (MetaJson metaJson : metaImports)
        {
            if (conformedImports.size() > 0 && (metaJson instanceof MetaImport)) {
                ((MetaImport) metaJson).setConformedDimensions(confDims);
            }
            try
            {
                // The conformed dimensions are set before init runs; a failure in either step is
                // recorded and the loop goes on with the next import.
                metaJson.init();
                metaJson.setNamespaceToMetaObjects();
            } catch (Exception e) {
                errorMessages.add(ExceptionUtils.getFullStackTrace(e));
            }

        }
        if (shouldReadYMLDoc)
        {
            addDescriptionsFromYMLFiles();
        }
    }

    /**
     * Each path is resolved to a file or a directory of metadata JSON, and a file that fails to
     * parse is reported and skipped instead of stopping the call.
     */
    public void deserializeMetadataFromJsonFiles(String... paths)
    {
        ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
        List<MetaImportConformedDimensions> conformedImports = new ArrayList<>();
        for (String path : paths)
        {
            List<File> metaFiles = readMetaImportFiles(path);
            for (File file : metaFiles)
            {
                MetaJson meta = null;
                try
                {
                    // The file name decides the target type; the JSON content is not inspected.
                    if (file.getName().endsWith(CONFORMED_DIMENSIONS_FILE_SUFFIX)) {
                        meta = mapper.readValue(file, MetaImportConformedDimensions.class);
                        conformedImports.add((MetaImportConformedDimensions) meta);
                    } else {
                        meta = mapper.readValue(file, MetaImport.class);
                    }
                } catch (JsonMappingException e) {
                    String message = "Could not deserialize metadata from file: " + file.getName() + "\n";
                    message += e.getMessage();
                    errorMessages.add(message);
                } catch (Exception e) {
                    errorMessages.add(ExceptionUtils.getFullStackTrace(e));
                }
                if (meta != null) {
                    log.info("Read metadata from file: " + file.getName());
                    meta.setFile(file);
                    metaImports.add(meta);
                }
            }
        }

        List<MetaDimension> confDims = new ArrayList<>();
        for (MetaImportConformedDimensions conf : conformedImports) {
            confDims.addAll(conf.conformedDimensions);
        }

        // metaImports also holds imports from any earlier call on this instance, so those are
        // linked and initialised again here.
        for (MetaJson metaJson : metaImports)
        {
            if (conformedImports.size() > 0 && (metaJson instanceof MetaImport)) {
                ((MetaImport) metaJson).setConformedDimensions(confDims);
            }
            try
            {
                metaJson.init();
                metaJson.setNamespaceToMetaObjects();
            } catch (Exception e) {
                errorMessages.add(ExceptionUtils.getFullStackTrace(e));
            }

        }
        if (shouldReadYMLDoc)
        {
            addDescriptionsFromYMLFiles();
        }
    }

    /**
     * Builds one upsert per stored report JSON file in the stored report directory, followed by a
     * statement that realigns the id sequence.
     */
    public List<String> readStoredReports() {
        List<String> result = new ArrayList<>();
        try
        {
            String dir = PathAndFileUtils.getStoredReportDir("hisinone");
            File[] files = new File(dir).listFiles();
            // listFiles returns null when the directory does not exist or is not a directory, and
            // then no statements are produced.
            if (files == null) {
                return result;
            }
            for (File file : files)
            {
                // A file that cannot be read or parsed, such as a subdirectory or malformed JSON,
                // is skipped with an error message, and the loop goes on with the next file.
                try {
                    ObjectMapper mapper = JsonMapper.builder().findAndAddModules().build();
                    StoredReport report = mapper.readValue(file, StoredReport.class);
                    // The report id is written explicitly, which is why the sequence has to be
                    // moved afterwards.
                    UpsertStringBuilder
                        builder =
                        new UpsertStringBuilder()
                            .forTable("metadata", "rw_report_definitions")
                            .withIntCol("id", report.id)
                            .withStringCol("name", report.name)
                            .withStringCol("definition", report.definition)
                            .withStringCol("description", report.description)
                            .withIntCol("show_total_column", report.showTotalColumn);
                    result.add(builder.build(true));
                } catch (IOException e) {
                    String message = "Could not deserialize stored report from file: " + file.getName() + "\n";
                    message += e.getMessage();
                    errorMessages.add(message);
                }
            }
            // With explicit ids written, the serial sequence would still point below them; setval
            // moves it to the highest id so later inserts without an id do not collide.
            if (result.size() != 0)
            {
                result.add("SELECT setval(pg_get_serial_sequence('metadata.rw_report_definitions', 'id'),(SELECT max" +
                    "(id) FROM metadata.rw_report_definitions ));");
            }
        } catch (Exception e) {
            // Any exception other than IOException ends the loop, and the statements built so far
            // are returned, without the sequence statement if it had not yet been added.
            errorMessages.add("Unable to read stored report:\n");
            errorMessages.add(ExceptionUtils.getFullStackTrace(e));
        }
        return result;
    }

    /**
     * Markdown docs definitions and yml model files are both read from the same directory tree.
     */
    public void addDescriptionsFromYMLFiles()
    {
        String dir = ymlDir;

        if ((ymlDir == null) || (ymlDir.isBlank()))
        {
            dir = PathAndFileUtils.getDbtModelsDirectory("hisinone");
        }
        HashMap<String, String> map = getMarkdownDefinitions(dir);
        addYMLDescriptionsToMetaObjects(dir, map);
    }

    /**
     * Only objects with a non-blank doc identifier and no existing description are changed, so a
     * description from the JSON always wins over the yml one.
     */
    public void addYMLDescriptionsToMetaObjects(String ymlDir, HashMap<String, String> mdDefs)
    {
        log.info("Adding descriptions from yml files");
        // Includes the objects of conformed-dimension imports as well as the ordinary ones.
        HashMap<String, String> descriptions = createDescriptions(new File(ymlDir), mdDefs);
        List<MetaObject> objs = getAllMetaObjectsWithConformed();
        for (MetaObject metaObj : objs)
        {
            String docIdentifier = null;
            try
            {
                // A faulty identifier is recorded, leaves docIdentifier null, and the object is
                // skipped.
                docIdentifier = metaObj.getDocIdentifier();
            } catch (FaultyMetadataException e) {
                errorMessages.add(ExceptionUtils.getFullStackTrace(e));
            }
            if (docIdentifier != null && !docIdentifier.isBlank())
            {
                if (metaObj.getDescription() != null && !metaObj.getDescription().isBlank()) continue;

                // Keys are model names, or model name and column name joined by a dot, as built in
                // createDescriptions.
                String desc = descriptions.get(docIdentifier);

                if (desc == null)
                {
                    log.warn("Missing yml description for: " + docIdentifier);
                } else {
                    // A blank description is still assigned; it only adds a warning.
                    metaObj.setDescription(desc);

                    if (desc.isBlank())
                    {
                        log.warn("Empty yml description for MetaObject: " + docIdentifier);
                    }
                }
            }
        }
    }

    /**
     * Flattens all yml documents under startDir into one map; when two files describe the same
     * model or column, the later file read overwrites the earlier entry.
     */
    private HashMap<String, String> createDescriptions(File startDir, HashMap<String, String> mdDefs)
    {
        HashMap<String, String> result = new HashMap<>();

        for (MetaYml yml : getDescriptionYMLs(startDir))
        {
            for (MetaYmlModel model : yml.getModels())
            {
                String modelName = model.getName();
                String modelDesc = model.getDescription();
                // A model without a description maps to an empty string rather than null, so it
                // counts as present but blank.
                result.put(modelName, getDescription(modelDesc, mdDefs));
                for (MetaYmlModelColumns column : model.getColumns())
                {
                    String colName = column.getName();
                    String colDesc = column.getDescription();
                    result.put(modelName + "." + colName, getDescription(colDesc, mdDefs));
                }
            }
        }
        return result;
    }

    /**
     * Resolves one description: null becomes "", a value starting with {{ is replaced by the
     * markdown definition it names, and any other text is returned as written.
     */
    private static String getDescription(String desc, HashMap<String, String> mdDefs)
    {
        if (desc == null)
        {
            return "";
        } else if (desc.startsWith("{{"))
        {
            // Expects the referenced doc name in double or single quotes, as in
            // {{ doc("student_count") }}, where parts[1] is student_count. An unknown name yields
            // null, which the caller logs as a missing description.
            String[] parts = desc.split("[\"']");
            String docRef = parts[1];
            return mdDefs.get(docRef);
        } else
        {
            return desc;
        }
    }

    /**
     * A yml file that fails to parse is reported with its name and stack trace and left out; the
     * remaining files are still read.
     */
    private List<MetaYml> getDescriptionYMLs(File startDir)
    {
        List<MetaYml> ymls = new ArrayList<>();
        // Paths come back relative to startDir and begin with a separator, for example
        // /staging/students.yml, which the next step appends to startDir.
        List<String> files = getFiles(startDir, "", ".yml");
        ObjectMapper mapperYml = new ObjectMapper(new YAMLFactory());
        for (String f : files)
        {
            File file = new File(startDir + File.separator + f);
            MetaYml doc = null;
            try
            {
                doc = mapperYml.readValue(file, MetaYml.class);
            } catch (Exception e) {
                String message = "Could not read documentation from file: " + file.getName() + "\n";
                errorMessages.add(message);
                errorMessages.add(ExceptionUtils.getFullStackTrace(e));
            }
            if (doc != null) {
                log.info("Read documentation from file: " + file.getName());
                ymls.add(doc);
            }
        }
        return ymls;
    }

    /**
     * Resolves the path through getDbtJsonPath and returns the matching metadata files of that
     * directory, or the resolved path itself when it is not a directory.
     */
    private static List<File> readMetaImportFiles(String path)
    {
        File metaimportPath = new File(PathAndFileUtils.getDbtJsonPath(path));
        List<File> metaimportFiles = new ArrayList<>();
        if (metaimportPath.isDirectory())
        {
            // The filter is used for its side effect of collecting File objects; the returned name
            // array is not used, and File.list gives no guaranteed order, which decides the first
            // occurrence of duplicate IDs later.
            metaimportPath.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    if (name.endsWith(METAIMPORT_FILE_SUFFIX)) {
                        File file = new File(dir.getAbsolutePath() + File.separator + name);
                        metaimportFiles.add(file);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // A plain file path is taken as is, whatever its name; if it does not exist, reading
            // it later is reported as an error for that file.
            metaimportFiles.add(metaimportPath);
        }

        return metaimportFiles;
    }

    /**
     * Recursively collects paths relative to the first startDir, each prefixed with a separator,
     * for files whose name, stripped and lowercased, ends with extension; for example Models/A.YML
     * is found for ".yml" and returned as /Models/A.YML.
     */
    private static List<String> getFiles(File startDir, String subDir, String extension)
    {
        List<String> filtered = new ArrayList<>();
        for (File file : startDir.listFiles())
        {
            String name = file.getName();
            if (file.isDirectory())
            {
                // The subdirectory name is appended to subDir so nested results keep their full
                // relative path.
                filtered.addAll(getFiles(file, subDir + File.separator + name, extension));
            }

            String filename = name.strip().toLowerCase();
            if (filename.endsWith(extension))
            {
                filtered.add(subDir + File.separator + name);
            }
        }
        return filtered;
    }


    /**
     * Builds one upsert per metadata object across all imports, conformed ones included; the flag
     * is passed on to each builder and decides whether the statement uses an ON CONFLICT
     * construct.
     */
    public List<String> getAllUpsertStrings(boolean hasOnConflictConstruct)
    {

        List<String> upsertStmts = new ArrayList<String>();
        List<Identifier> ids = new ArrayList<>();

        for(MetaJson meta : metaImports) {
            for (MetaObject obj : meta.getMetaObjects())
            {
                Identifier id = obj.getId();
                // Objects without an ID are reported with their caption and file and produce no
                // statement.
                if (id == null)
                {
                    String message = String.format(
                        "Missing ID for Element '%s' in file: %s.",
                        obj.getCaption(),
                        meta.getFile() != null ? meta.getFile().getAbsolutePath() : null
                    );
                    // The file is null for imports read from strings, so the message then shows
                    // null.
                    errorMessages.add(message);
                } else if (ids.contains(id))
                {
                    String message = String.format(
                        "Duplicate ID '%s'. Ignoring Element '%s'.",
                        obj.getId().composedId,
                        obj.getCaption()
                    );
                    errorMessages.add(message);
                } else {
                    // The first object with a given ID, in import order and then object order,
                    // wins; later ones are only reported. Matching relies on Identifier.equals.
                    ids.add(obj.getId());
                    String stmt = obj.getUpsertBuilder().build(hasOnConflictConstruct);
                    upsertStmts.add(stmt);
                }
            }
        }
        return upsertStmts;
    }

    /**
     * Reads the metadata fixtures from the relative path
     * test/resources/db/fixtures/bianalysis/metadata and runs all upserts as a single
     * newline-joined batch without an ON CONFLICT construct.
     */
    public void updateMetadataForH2Database(DataSource dataSource) throws Exception
    {
        String metaFilesDir = String.join(
            File.separator, "test", "resources", "db", "fixtures", "bianalysis", "metadata"
        );
        deserializeMetadataFromJsonFiles(metaFilesDir);
        JdbcTemplate jt = new JdbcTemplate(dataSource);
        String upserts = String.join("\n", getAllUpsertStrings(false));
        jt.execute(upserts);
    }

    /**
     * Reloads all metadata for the project, replaces the non-custom rows, appends the stored
     * reports, then generates dimension attributes from each dimension's SQL and writes them, all
     * in one transaction.
     */
    public void updateMetadataSchema(String project, DataSource dataSource) throws Exception
    {
        String metaFilesDir = PathAndFileUtils.getReportGeneratorDir(project);
        // With yml reading on, documentation errors also land in errorMessages and so also prevent
        // the update below.
        deserializeMetadataFromJsonFiles(metaFilesDir);
        // A file that could not be read would lose its metadata to the delete below, so the
        // metadata is kept as it is and the errors are left to the caller.
        if (!errorMessages.isEmpty()) {
            return;
        }

        try (Connection con = dataSource.getConnection())
        {
            // The delete and all writes are committed together at the end. A failure rolls them
            // back when the connection closes, so the previous metadata stays.
            con.setAutoCommit(false);
            try (Statement st = con.createStatement())
            {
                log.info("Update Metadata for BIAnalysis.");
                st.execute(TRUNCATE_METADATA_SQL);
                // Deduplicated upserts with an ON CONFLICT construct; errors from
                // readStoredReports are only recorded and do not stop the update at this point.
                List<String> upserts = getAllUpsertStrings(true);
                // Stored reports run after the metadata upserts. The first failing statement is
                // rethrown, stops the remaining statements and leaves nothing committed.
                upserts.addAll(readStoredReports());
                for (String sql : upserts)
                {
                    log.info(sql);
                    try (Statement stUpsert = con.createStatement()) {
                        stUpsert.execute(sql);
                    }
                }
            }
            // Starts from the IDs of all imports, conformed ones included, so generated attribute
            // IDs are picked against every existing one.
            List<Identifier> ids = getAllIds();

            List<MetaDimensionAttribute> generatedAttributes = new ArrayList<>();
            List<MetaDimensionAttribute> conformedAttributes = new ArrayList<>();

            for (MetaJson meta : metaImports)
            {
                for (MetaObject obj : meta.getMetaObjects())
                {
                    // Only dimensions generate attributes; facts and other objects are skipped.
                    if (!(obj instanceof MetaDimension dim)) {
                        continue;
                    }

                    String attributesSql = "";
                    // The dimension's own attribute SQL takes precedence; a dimension that refers
                    // to a conformed dimension falls back to that dimension's SQL, and one with
                    // neither is skipped.
                    if (dim.getAttributesSql() != null && !dim.getAttributesSql().isEmpty()) {
                        attributesSql = dim.getAttributesSql();
                    } else if (dim.getRefTo() != null && dim.getConformedDimension().getAttributesSql() != null) {
                        attributesSql = dim.getConformedDimension().getAttributesSql();
                    } else {
                        continue;
                    }

                    // The query must return the columns caption and dim_column, and each result
                    // row becomes one attribute.
                    try (
                        Statement stAttr = con.createStatement();
                        ResultSet rs = stAttr.executeQuery(attributesSql)
                    ) {
                        int numAttributes = 0;
                        while (rs.next()) {
                            MetaDimensionAttribute attribute = new MetaDimensionAttribute();
                            attribute.setDimension(dim);
                            attribute.setCaption(rs.getString("caption"));
                            attribute.setDimColumn(rs.getString("dim_column"));
                            // Every generated attribute gets the same default release, taken from
                            // the current date.
                            attribute.setDefaultRelease(DbMetaAdapter.getCustomDefaultReleaseForCurrentDate());
                            // Positions follow the row order of the query, starting at 0, so the
                            // third row gets position 2.
                            attribute.setPosition(numAttributes);

                            //increase next id
                            Identifier id = Identifier.getNewIdentifierValue(ids, dim.getNamespace());
                            ids.add(id);
                            // The attribute gets the returned identifier, which the list of ids
                            // records, so the next call returns a higher value.
                            Integer val = id.value.intValue();
                            attribute.setId(new Identifier(dim.getNamespace() + ":" + val));
                            attribute.setNamespace(id.namespace);

                            numAttributes++;
                            generatedAttributes.add(attribute);

                            // Attributes of dimensions with no conformed dimension, including the
                            // conformed dimensions themselves, become candidates that linked
                            // attributes can refer to.
                            if (attribute.getDimension().getConformedDimension() == null) {
                                conformedAttributes.add(attribute);
                            }
                        }
                    }
                }
            }
            // Linking runs only after every dimension has been read, because a conformed dimension
            // may come later in the iteration than a dimension that refers to it. Links are
            // matched on the conformed dimension and dim_column.
            for (MetaDimensionAttribute metaDimensionAttribute : generatedAttributes) {
                // For a dimension that refers to a conformed one, the candidate with the same
                // conformed dimension object, compared by identity, and the same dim_column is
                // linked; if several match, the last one wins.
                if (metaDimensionAttribute.getDimension().getConformedDimension() != null) {
                    for (MetaDimensionAttribute confA : conformedAttributes) {
                        if (confA.getDimension() == metaDimensionAttribute.getDimension().getConformedDimension()
                            && confA.getDimColumn().equals(metaDimensionAttribute.getDimColumn())) {
                            metaDimensionAttribute.setConfDimAttrRef(confA);
                        }
                    }
                }

                // The link is set before the attribute's upsert is built.
                var stmt = metaDimensionAttribute.getUpsertBuilder().build(true);
                try (Statement stUpsert = con.createStatement())
                {
                    stUpsert.execute(stmt);
                }
            }
            // Only reached when every statement succeeded; nothing becomes visible before this
            // commit.
            con.commit();
        }
    }

    /**
     * Writes the document as YAML with quotes only where needed, no leading document marker, and
     * objects and arrays indented by two spaces with LF line ends.
     */
    public static void writeYmlToFile(MetaYml yml, File file)
    {
        YAMLFactory yf =
            new YAMLFactory()
                .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
        ObjectMapper mapper = new ObjectMapper(yf);

        DefaultIndenter indenter = new DefaultIndenter("  ", DefaultIndenter.SYS_LF);
        var printer = new DefaultPrettyPrinter();
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);

        try
        {
            mapper.writer(printer).writeValue(file, yml);
        } catch (Exception e) {
            // Any write failure is rethrown unchecked, so callers get no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the same YAML settings as writeYmlToFile and returns the text instead of writing it.
     */
    public static String writeYmlToString(MetaYml yml)
    {
        YAMLFactory yf =
            new YAMLFactory()
                .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
        ObjectMapper mapper = new ObjectMapper(yf);

        DefaultIndenter indenter = new DefaultIndenter("  ", DefaultIndenter.SYS_LF);
        var printer = new DefaultPrettyPrinter();
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);

        try
        {
            return mapper.writer(printer).writeValueAsString(yml);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty string when there are no messages; otherwise a heading followed by each
     * message on its own line, so a message that already ends in a newline leaves a blank line.
     */
    public String getPrintableErrorMessages()
    {
        String output = "";
        if (!errorMessages.isEmpty())
        {
            output += "The following errors occured:\n";
            for (String message : errorMessages)
            {
                output += message + "\n";
            }
        }
        return output;
    }

    /**
     * Maps each docs block name to the first non-blank line after its first top-level heading. For
     * a block opened with {% docs student_count %}, then # Student count, an empty line and Number
     * of enrolled students., the map holds student_count mapped to Number of enrolled students.
     */
    public HashMap<String, String> getMarkdownDefinitions(String ymlDir)
    {
        List<String> files = getFiles(new File(ymlDir), "", ".md");
        HashMap<String, String> map = new HashMap<>();
        for (String file : files)
        {
            try (BufferedReader br = new BufferedReader(new FileReader(ymlDir + File.separator + file))) {
                String line;
                String key = null;
                boolean readHeading = false;
                while ((line = br.readLine()) != null) {
                    // The name is the text between docs and the next %, trimmed; the entry starts
                    // as "" so a block without heading text still exists with an empty value.
                    if (line.startsWith("{% docs "))
                    {
                        int startIndex = line.indexOf("docs");
                        if (startIndex == -1)
                        {
                            throw new RuntimeException("docs not found");
                        }
                        startIndex += "docs".length();
                        int endIndex = line.indexOf('%', startIndex);
                        if (endIndex == -1)
                        {
                            throw new RuntimeException("No % found after docs");
                        }
                        key = line.substring(startIndex, endIndex).trim();
                        map.put(key, "");
                    } else if (key != null && line.startsWith("# "))
                    {
                        readHeading = true;
                    } else if (readHeading && (!line.isBlank()))
                    {
                        // Resetting key makes the first line after the heading the whole
                        // definition; further lines of the block are ignored.
                        map.put(key, line);
                        key = null;
                        readHeading = false;
                    }
                }
            } catch (Exception e) {
                // A failing file is reported and the next file is read; entries already taken from
                // it stay in the map.
                String message = "ERROR getting markdown definitions from file: " + file + "\n";
                errorMessages.add(message);
                errorMessages.add(ExceptionUtils.getFullStackTrace(e));
            }
        }
        return map;
    }

    /**
     * Matches the file name only, not the path, and returns the first ordinary import read from
     * such a file; imports read from strings never match.
     */
    public Optional<MetaImport> getMetaImport(String fileName)
    {
        return this.metaImports.stream()
            .filter(
                json -> (json instanceof  MetaImport) &&
                    (json.file != null && json.file.getName().equals(fileName))
            )
            .map(json -> (MetaImport) json)
            .findFirst();
    }

    /**
     * Same lookup as getMetaImport, but conformed-dimension imports can match too.
     */
    public Optional<MetaJson> getMetaJson(String fileName)
    {
        return this.metaImports.stream()
            .filter(json -> json.file != null && json.file.getName().equals(fileName))
            .findFirst();
    }

    public List<MetaImport> getMetaImports()
    {
        return this.metaImports.stream()
            .filter(json -> (json instanceof  MetaImport))
            .map(json -> (MetaImport) json)
            .collect(Collectors.toList());
    }

    public List<MetaImportConformedDimensions> getMetaImportsConformed()
    {
        return this.metaImports.stream()
            .filter(json -> (json instanceof  MetaImportConformedDimensions))
            .map(json -> (MetaImportConformedDimensions) json)
            .collect(Collectors.toList());
    }

    /**
     * A new list holding the same import objects, so changing the list leaves the importer's list
     * unchanged.
     */
    public List<MetaJson> getMetaJsons()
    {
        return this.metaImports.stream().collect(Collectors.toList());
    }


    /**
     * Objects of conformed-dimension imports are left out here; getAllMetaObjectsWithConformed
     * includes them.
     */
    public List<MetaObject> getAllMetaObjects()
    {
        return this.metaImports.stream()
            .filter(json -> (json instanceof  MetaImport))
            .map(meta -> meta.getMetaObjects())
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public List<MetaObject> getAllMetaObjectsWithConformed()
    {
        return this.metaImports.stream()
            .map(meta -> meta.getMetaObjects())
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Reads the facts field directly from each ordinary import.
     */
    public List<MetaFact> getAllFactTables()
    {
        return this.metaImports.stream()
            .filter(json -> (json instanceof  MetaImport))
            .map(meta ->
                ((MetaImport)meta).facts
            )
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Must be set before a deserialize call to take effect, since that call reads the flag at its
     * end.
     */
    public void setShouldReadYMLDoc(boolean shouldReadYMLDoc)
    {
        this.shouldReadYMLDoc = shouldReadYMLDoc;
    }

    /**
     * Includes IDs from every import, conformed ones too, in import order; duplicates are not
     * removed.
     */
    public List<Identifier> getAllIds()
    {
        return this.metaImports.stream()
            .map(meta ->
                meta.getIds()
            )
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    /**
     * Returns newline-joined warnings, or an empty string, for dimensions that share a position
     * within a fact and attributes that share a position within a dimension.
     */
    public static String checkPositionsForUniqueness(MetaImport meta)
    {
        List<String> warnings = new ArrayList<>();
        for (MetaFact fact : meta.facts)
        {
            Set<Integer> dimensions = new HashSet<>();
            for (MetaDimension dim : fact.getDimensions())
            {
                Integer pos = dim.getPosition();
                // A dimension without its own position uses its conformed dimension's position; if
                // both are missing the dimension is not checked.
                if (pos == null && dim.getConformedDimension() != null)
                {
                    pos = dim.getConformedDimension().getPosition();
                }
                if (pos != null && !dimensions.add(pos))
                {
                    warnings.add("Fact '" + fact.getCaption() + "': duplicate dimension position " + pos + " at '"  + dim.getCaption() + "'.");
                }

                // Attribute positions are checked per dimension of each fact, so a dimension used
                // by two facts is checked, and can warn, once for each fact.
                Set<Integer> attributes = new HashSet<>();
                for (MetaDimensionAttribute attr : dim.getAttributes())
                {
                    pos = attr.getPosition();
                    if (pos == null && attr.getConfDimAttrRef() != null)
                    {
                        pos = attr.getConfDimAttrRef().getPosition();
                    }
                    // Set.add returns false for a repeated position, so with two attributes at
                    // position 1 the second one is reported.
                    if (pos != null && !attributes.add(pos))
                    {
                        warnings.add("Fact '" + fact.getCaption() + "', dimension '"  + dim.getCaption() + "': duplicate attribute position " + pos + " at '" + attr.getCaption() + "'.");
                    }
                }
            }
        }
        return String.join(System.lineSeparator(), warnings);
    }
}
