/*
 * Serves the user-facing BI analysis REST endpoints under /api/bianalysis. They list metadata with
 * hidden dimensions left out, compute report results, store and delete report definitions, and
 * export results as an Excel download or as Jasper files. Most endpoints that touch a report first
 * look up the Sachgebiet of its leading fact table and check both against Right values through
 * rightsService. Running, saving and deleting a report need CREATE_ANALYSIS. Reading and
 * downloading also accept the view rights. getStoredReport is reused by both Jasper endpoints, so
 * they get its rights check and a freshly computed result.
 */
package de.obrivik.bianalysis.rest;

import de.obrivik.bianalysis.ExcelSheetBuilder;
import de.obrivik.bianalysis.ReportDefinition;
import de.obrivik.bianalysis.StoredReport;
import de.obrivik.bianalysis.jasper.JasperReportJsonWrapper;
import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Dimension;
import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.models.Right;
import de.obrivik.bianalysis.models.StoredReportRequest;
import de.obrivik.bianalysis.repository.dto.MeasureDto;
import de.obrivik.bianalysis.service.BiAnalysisManager;
import de.obrivik.bianalysis.service.BiAnalysisRightService;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.bianalysis.service.JasperReportExport;
import de.obrivik.common.NotYetImplementedException;
import de.obrivik.rest.RestControllerBase;
import de.obrivik.rest.model.Download;
import de.obrivik.rest.model.Result;
import de.obrivik.rest.model.ResultType;
import de.obrivik.rest.model.Row;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bianalysis")
public class BiAnalysisApi extends RestControllerBase {
    static Logger logger = Logger.getLogger(BiAnalysisApi.class);
    @Autowired
    DbMetaAdapter dbAdapter;
    @Autowired
    BiAnalysisRightService rightsService;

    @Autowired
    BiAnalysisManager biAnalysisManager;


    @Autowired
    JasperReportExport jasperReportExport;

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @RequestMapping(value = "/facttables", method = RequestMethod.GET)
    public List<FactTable> listFactTables() throws NotYetImplementedException {
        return dbAdapter.getFactTables();
    }

    @RequestMapping(value = "/dimensions", method = RequestMethod.GET)
    public List<Dimension> listDimensions(@RequestParam("facttable_id") String factId) {
        // Leaves out hidden dimensions, unlike the admin API, which lists all of them through
        // getDimensions.
        return dbAdapter.getDimensionsWithoutHidden(new Identifier(factId));
    }

    @RequestMapping(value = "/dimensionAttributeValues", method = RequestMethod.GET)
    public List<String> listAttributeValues(@RequestParam("attribute_id") List<Identifier> ids,
                                            @RequestParam("facts") List<Identifier> facts) {
        // The attribute ids are first resolved to DimensionAttribute objects for the given facts;
        // their values are then fetched with the same fact list.
        List<DimensionAttribute> attributes = dbAdapter.getDimensionAttributeByIds(ids, facts);
        return dbAdapter.getDimensionAttributeValues(attributes, facts);
    }

    @RequestMapping(value = "/measures", method = RequestMethod.GET)
    public List<MeasureDto> listMeasures(@RequestParam("facttable_id") String factId) {
        return dbAdapter.findMeasuresByFactTableId(new Identifier(factId));
    }


    @RequestMapping(value = "/rolePlayingDimensions", method = RequestMethod.GET)
    public List<Dimension> listRolePlayingDimensions(@RequestParam("primaryFactId") Identifier primaryFactId, @RequestParam("secondaryFactId") Identifier secondaryFactId) {
        return dbAdapter.findRolePlayingDimensionsByFacttables(primaryFactId, secondaryFactId);
    }

    @RequestMapping(value = "/rolePlayingDimensionsForFacttable", method = RequestMethod.GET)
    public List<Dimension> listRolePlayingDimensions(@RequestParam("factId") Identifier factId) {
        return dbAdapter.findConformedDimensionsWithAtLeastTwoOccurences(factId);
    }

    @RequestMapping(value ="/findReportDefinition", method=RequestMethod.GET)
    public List<StoredReport> findReportDefinition(
            @RequestParam("title") Optional<String> title,
            @RequestParam("sach") Optional<Integer> sach,
            @RequestParam("facts") Optional<List<String>> facts){
        // Only the general create-or-view check runs before the search. title, sach and facts are
        // optional request parameters and reach the adapter as Optionals.
        rightsService.checkCreateOrViewRights();

        return dbAdapter.findStoredReports(title, sach, facts);
    }

    @RequestMapping(value = "/getStoredReport", method = RequestMethod.POST)
    public StoredReport getStoredReport(@RequestBody StoredReportRequest storedReportRequest) {
        Optional<StoredReport> storedReportOpt = dbAdapter.findById(storedReportRequest.getId());
        if (storedReportOpt.isPresent()) {
            StoredReport storedReport = storedReportOpt.get();
            Identifier factTableId = storedReport.reportDefinition.factTableId;
            // The report's leading fact table and its Sachgebiet are checked against
            // CREATE_ANALYSIS, VIEW_REPORT and VIEW_ANALYSIS_EMBEDDED before any data is computed.
            checkIfSachgebieteAndFactTableIsAllowed(factTableId, Right.CREATE_ANALYSIS, Right.VIEW_REPORT, Right.VIEW_ANALYSIS_EMBEDDED);
            try {
                // Copies the stored filters so that filters added by the request affect only this
                // one computed result.
                List<Filter> filterBefore = new ArrayList<>(storedReport.reportDefinition.filters);
                // A null or empty list of additional filters adds nothing.
                if(storedReportRequest.getAdditionalFilters() != null && storedReportRequest.getAdditionalFilters().size()> 0){
                    storedReport.reportDefinition.filters.addAll(storedReportRequest.getAdditionalFilters());
                }
                storedReport.exportedResult = biAnalysisManager.createResult(storedReport.reportDefinition, dbAdapter);
                // Puts back the original filter list, so the returned definition shows only its
                // stored filters. If createResult throws, this step is skipped, but the report is
                // then not returned.
                storedReport.reportDefinition.filters = filterBefore;
            } catch (Exception e) {
                logger.error("Couldn't create report", e);
                throw new RuntimeException(e);
            }
            // A user without the create right gets the report marked read-only.
            storedReport.isReadOnly = !rightsService.isCreateRight();

            return storedReport;
        }
        // An unknown id produces a null return value rather than an exception.
        return null;
    }




    @RequestMapping(value = "/report", method = RequestMethod.POST)
    public Result getReport(@RequestBody ReportDefinition reportDefinition) throws Exception {
        Identifier factTableId = reportDefinition.factTableId;
        // Running an ad hoc definition requires CREATE_ANALYSIS on the leading fact table and its
        // Sachgebiet; view rights are not enough here.
        checkCreateRightForLeadingFactTable(factTableId);
        return biAnalysisManager.createResult(reportDefinition, dbAdapter);
    }


    @RequestMapping(value = "/persistReportDefinition", method = RequestMethod.POST)
    public int persistReportDefinition(@RequestBody StoredReport storedReport) throws Exception {
        // This static StoredReport helper runs on the incoming object before the rights check and
        // the save.
        StoredReport.setReportDefinitionJson(storedReport);

        Identifier factTableId = storedReport.reportDefinition.factTableId;
        checkCreateRightForLeadingFactTable(factTableId);
        return dbAdapter.saveReportDefinition(storedReport);
    }

    @RequestMapping(value = "/report/download", method = RequestMethod.POST)
    public Download getFile(@RequestBody StoredReport storedReport) throws Exception {
        // Downloading needs a create or view right for the report's leading fact table.
        checkCreateOrViewRightForLeadingFactTable(storedReport.reportDefinition.factTableId);
        Date date = new Date();
        String fileName = "BI-Analyse_";
        // An id of 0 means the report has not been saved, so no name is added. For any other id,
        // get() throws NoSuchElementException if no stored report has that id.
        if (storedReport.id != 0) {
            fileName += dbAdapter.findById(storedReport.id).get().name + "_";
            // Over-long names are cut: "BI-Analyse_" (11 chars) plus a 200-char name plus "_"
            // gives 212, which is over 206, so only the first 160 chars are kept. Lengths from 161
            // to 206 stay as they are.
            if (fileName.length() > 206) {
                fileName = fileName.substring(0, 160);
            }
            // Each run of characters other than ASCII letters, digits, umlauts, ß and underscore
            // collapses into one underscore. For example, "BI-Analyse_Umsatz Nord_" becomes
            // "BI_Analyse_Umsatz_Nord_". This only happens for saved reports.
            fileName = fileName.replaceAll("[^a-zA-Z0-9äöüÄÖÜß_]+", "_");
        }
        // The timestamp is formatted in local time down to seconds from the same Date that is
        // passed to the sheet builder.
        fileName += new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);

        // nested tables, should be exported as flattable
        if (!storedReport.exportedResult.resultType.equals(ResultType.FlatTable)) {
            // The total row is read before rows is replaced, because the rows are rebuilt from the
            // hierarchy; it is then appended as the last row.
            Row totalRow = storedReport.exportedResult.getTotalRow();
            storedReport.exportedResult.rows = BiAnalysisManager.hierarchyToRows(storedReport.hierarchy);
            storedReport.exportedResult.rows.add(totalRow);
        }

        XSSFWorkbook workbook = new ExcelSheetBuilder(storedReport.exportedResult)
                .withFileName(fileName)
                .withReportName(storedReport.name)
                .withDescription(storedReport.description)
                .withDate(date)
                .build();


        // The workbook is written into memory and Base64-encoded, because Download carries its
        // content as a string.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        workbook.write(bos);
        String base64String = Base64.getEncoder().encodeToString(bos.toByteArray());
        String contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return new Download(fileName, contentType, base64String);
    }

    @RequestMapping(value = "/deleteReportDefinition", method = RequestMethod.POST)
    public boolean deleteReportDefinition(@RequestBody int id) throws Exception {
        try {
            Optional<StoredReport> reportOpt = dbAdapter.findById(id);
            // A missing id throws here, and the catch below wraps it, so the client sees the
            // generic delete-failure message with the not-found exception as its cause.
            if (reportOpt.isEmpty()){
                throw new Exception("FEHLER: Berichtskonfiguration konnte nicht gefunden werden.");
            }
            // Deleting needs CREATE_ANALYSIS on the leading fact table and its Sachgebiet, plus
            // the delete right. A failed check is wrapped in the same generic exception.
            checkCreateRightForLeadingFactTable(reportOpt.get().reportDefinition.factTableId);
            rightsService.checkDeleteRights();
            dbAdapter.deleteById(id);
            return true;
        } catch (Exception e) {
            throw new Exception("FEHLER: Berichtskonfiguration konnte nicht gelöscht werden.", e);
        }
    }

    @RequestMapping(value = "/reportDefinitions", method = RequestMethod.GET)
    public List<StoredReport> listReportDefinitions() throws Exception {
        rightsService.checkCreateOrViewRights();
        try {
            return dbAdapter.findAllStoredReports();
        } catch (Exception e) {
            e.printStackTrace();
            // Matches the text of the database's missing-relation error for
            // metadata.rw_report_definitions and turns it into a NotYetImplementedException asking
            // the user to install the data component and run the connector. Any other error is
            // rethrown as it is.
            if (e.getCause() != null && e.getCause().getMessage().contains("FEHLER: Relation »metadata.rw_report_definitions« existiert nicht")) {
                throw new NotYetImplementedException("Bitte installieren Sie zuerst die Komponente 'BI-Analyse-Daten' und führen Sie anschließend den Konnektor aus.");
            } else {
                throw e;
            }
        }
    }

    /**
     * Takes the accepted rights as varargs; the two helpers below run the same Sachgebiet and
     * fact-table checks with fixed rights.
     */
    private void checkIfSachgebieteAndFactTableIsAllowed(Identifier factTableId, Right... rights) {
        // The Sachgebiet is looked up by the fact table's composedId and checked before the fact
        // table itself.
        int sachgebiet = dbAdapter.getSachgebietByFactTableId(factTableId.composedId);
        rightsService.checkSachgebiet(sachgebiet, rights);
        rightsService.checkFactTable(factTableId, rights);
    }

    private void checkCreateOrViewRightForLeadingFactTable(Identifier factTableId) {
        int sachgebiet = dbAdapter.getSachgebietByFactTableId(factTableId.composedId);
        rightsService.checkSachgebiet(sachgebiet,Right.CREATE_ANALYSIS,Right.VIEW_REPORT,Right.VIEW_ANALYSIS_EMBEDDED);
        rightsService.checkFactTable(factTableId,Right.CREATE_ANALYSIS,Right.VIEW_REPORT,Right.VIEW_ANALYSIS_EMBEDDED);
    }

    private void checkCreateRightForLeadingFactTable(Identifier factTableId) {
        int sachgebiet = dbAdapter.getSachgebietByFactTableId(factTableId.composedId);
        rightsService.checkSachgebiet(sachgebiet,Right.CREATE_ANALYSIS);
        rightsService.checkFactTable(factTableId,Right.CREATE_ANALYSIS);
    }

    @RequestMapping(value = "/jasper/datasource", method = RequestMethod.GET)
    public JasperReportJsonWrapper getJasperJsonDatasource(@RequestParam("stored_report_id") int storedReportId) throws Exception {
        // Builds a request that carries only the id and goes through getStoredReport, so the
        // rights check and the result computation happen there.
        StoredReport storedReport = getStoredReport(new StoredReportRequest(storedReportId));
        return jasperReportExport.getJasperReportJsonWrapper(storedReport);
    }

    @RequestMapping(value="/jasper/template", method = RequestMethod.GET)
    public Download getJasperTemplate(@RequestParam("stored_report_id") int storedReportId) throws Exception {
        StoredReport storedReport = getStoredReport(new StoredReportRequest(storedReportId));
        // the three steps share fixed files, so one export at a time writes and packs them
        synchronized (jasperReportExport) {
            // createZip packs what the two calls before it have written, so the JSON and the
            // report must be created first.
            jasperReportExport.createJson(storedReport);
            jasperReportExport.createJasperReport(storedReport);
            return jasperReportExport.createZip();
        }
    }


    @RequestMapping(value = "/invalidIds", method = RequestMethod.POST)
    public List<Identifier> findInvalidIds(@RequestBody List<Identifier> ids){
        // The whole id list goes to the adapter in one call, and the invalid ids it reports are
        // returned.
        return dbAdapter.getInvalidIds(ids);
    }
}
