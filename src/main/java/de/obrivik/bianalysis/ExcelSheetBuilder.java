/*
 * Turns a query Result into a one-sheet XLSX workbook. From top to bottom it writes a block of
 * report facts, a header grid of column captions, one row for each result row whose aggregated
 * value is not -1, and a totals row. It then merges repeated header captions, applies bold and
 * bordered styles, and sets the printed page header and footer. The with* methods must run before
 * build: withFileName creates the sheet that every row writer uses, and the report name,
 * description and date feed the info block and the page header. Style indices are created in the
 * constructor and looked up by key afterwards.
 */
package de.obrivik.bianalysis;

import de.obrivik.bianalysis.models.InfoItem;
import de.obrivik.rest.model.Column;
import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.Result;
import de.obrivik.rest.model.ResultType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelSheetBuilder {

    private Result result;
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;
    private String reportName;
    private String reportDescription;
    /**
     * Preformatted by withDate and shown at the top right of each printed page.
     */
    private String date;
    /**
     * Number of row attributes; mergeHeaderCells merges that many leading header columns
     * vertically.
     */
    private int leftDimensionAttributeCount;
    /**
     * Stays 0 when the result has no column attributes; the header grid then has a single row and
     * horizontal merging is skipped.
     */
    private int topDimensionAttributeCount = 0;
    /**
     * Columns whose hidden flag is false, in result order; a column's index here is its sheet
     * column index in header, data and total rows.
     */
    private List<Column> visibleColumns;
    private final boolean mergeCells = true;
    /**
     * Zero-based sheet row where the info block starts, so the first sheet row stays empty.
     */
    private final int startingRow = 1;

    /**
     * Maps the keys info, header, data and total to style indices in the workbook; filled by
     * initializeDefaultStyles.
     */
    private static HashMap<String, Integer> defaultStyles = new HashMap<>();

    /**
     * The result info must carry a leftDimensionAttributes list, since its size is read directly;
     * topDimensionAttributes may be null or empty.
     */
    public ExcelSheetBuilder(Result result) {
        this.result = result;
        this.visibleColumns = getVisibleColumns(result);
        workbook = new XSSFWorkbook();
        initializeDefaultStyles();
        leftDimensionAttributeCount = this.result.info.leftDimensionAttributes.size();
        if (this.result.info.topDimensionAttributes != null && this.result.info.topDimensionAttributes.size() > 0) {
            topDimensionAttributeCount = this.result.info.topDimensionAttributes.size();
        }
    }

    /**
     * Each writer returns the next free row index, and the recorded boundaries are later used for
     * merging and styling. Example: if the info grid has 12 rows, they fill rows 1 to 12 and
     * rowNum becomes 13. Adding 2 gives 15 as reportInfoEnd, so rows 13 and 14 stay empty and the
     * header starts at row 15.
     */
    public XSSFWorkbook build() {
        // Report Info
        int rowNum = startingRow;
        rowNum = createRowsFromGrid(createReportInfoGrid(), rowNum);

        // reportInfoEnd is the sheet row of the header grid's first row.
        rowNum += 2;
        int reportInfoEnd = rowNum;

        // Header
        String[][] grid = createHeaderGrid();
        // The grid is kept so that merging and styling can use the same coordinates.
        rowNum = createRowsFromGrid(grid, rowNum);

        // Data
        rowNum = createDataRows(rowNum);
        // dataEnd is one past the last data row; the total row is written there.
        int dataEnd = rowNum;

        // total row
        rowNum = createTotalRow(rowNum);

        // Header grid coordinates are shifted down by reportInfoEnd and not sideways, because the
        // grid starts at column 0.
        if (mergeCells)
            mergeHeaderCells(grid, 0, reportInfoEnd);

        styleHeaderCells(reportInfoEnd, grid);
        // Data rows start right after the header grid's rows.
        styleDataCells(reportInfoEnd + grid.length, dataEnd);

        // Styling the last row
        styleTotalRowCells(rowNum);

        // Only the first info cell, the title, gets the bold info style.
        styleReportInfoCells();

        Footer footer = sheet.getFooter();
        Header header = sheet.getHeader();
        header.setLeft(reportName);
        header.setRight(date);
        // &P and &N are Excel header/footer codes for the current page number and the total page
        // count.
        footer.setRight("Seite &P von &N");
        
        return workbook;
    }

    /**
     * The header and total styles are bold with thin borders, and total has a double top border.
     * The data style has hairline borders only, and info is bold without borders.
     */
    private void initializeDefaultStyles() {
        XSSFCellStyle infoStyle = workbook.createCellStyle();
        Font infoFont = workbook.createFont();
        infoFont.setBold(true);
        infoStyle.setFont(infoFont);
        defaultStyles.put("info", (int) infoStyle.getIndex());

        XSSFCellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderTop(BorderStyle.THIN);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        defaultStyles.put("header", (int) headerStyle.getIndex());

        XSSFCellStyle dataStyle = workbook.createCellStyle();
        dataStyle.setBorderBottom(BorderStyle.HAIR);
        dataStyle.setBorderLeft(BorderStyle.HAIR);
        dataStyle.setBorderRight(BorderStyle.HAIR);
        dataStyle.setBorderTop(BorderStyle.HAIR);
        defaultStyles.put("data", (int) dataStyle.getIndex());

        XSSFCellStyle totalStyle = workbook.createCellStyle();
        totalStyle.setBorderBottom(BorderStyle.THIN);
        totalStyle.setBorderLeft(BorderStyle.THIN);
        totalStyle.setBorderRight(BorderStyle.THIN);
        totalStyle.setBorderTop(BorderStyle.DOUBLE);
        Font totalFont = workbook.createFont();
        totalFont.setBold(true);
        totalStyle.setFont(totalFont);
        defaultStyles.put("total", (int) totalStyle.getIndex());
    }

    /**
     * rowNum is the index after the total row, so it steps back one. Every visible column has a
     * cell there, because createTotalRow created them all.
     */
    private void styleTotalRowCells(int rowNum) {
        rowNum--;
        Row row = sheet.getRow(rowNum);
        for (int i = 0; i < visibleColumns.size(); i++) {
            Cell cell = row.getCell(i);
            cell.setCellStyle(getTotalCellStyle(workbook));
        }
    }

    /**
     * Column 0 holds the label, so the loop starts at 1. String columns stay empty, as do fields
     * missing from the total row. Other values are parsed through their string form into doubles,
     * e.g. 3 becomes 3.0. Returns the row after the total.
     */
    private int createTotalRow(int startFrom) {
        de.obrivik.rest.model.Row totalRow = result.getTotalRow();
        int rowNum = startFrom;
        Row row = sheet.createRow(rowNum++);

        Cell labelCell = row.createCell(0);
        labelCell.setCellValue("Gesamt");

        for (int i = 1; i < visibleColumns.size(); i++) {
            Column col = visibleColumns.get(i);
            Cell cell = row.createCell(i);
            if (col.type.equals(ColumnType.StringColumn)) {
                cell.setCellValue("");
            } else {
                Object obj = totalRow.cells.get(col.field);
                if (obj == null) {
                    cell.setCellValue("");
                } else {
                    // A value whose string form is not numeric makes Double.valueOf throw
                    // NumberFormatException.
                    Double value = Double.valueOf(String.valueOf(obj));
                    cell.setCellValue(value);
                }
            }
        }
        return rowNum;
    }

    private void styleReportInfoCells() {
        Row row = sheet.getRow(startingRow);
        Cell cell = row.getCell(0);
        cell.setCellStyle(workbook.getCellStyleAt(defaultStyles.get("info")));
    }

    /**
     * Builds a two-column label/value grid for the info block. The table-type row is added only
     * for flat and hierarchical drilldown results.
     */
    private String[][] createReportInfoGrid() {
        List<List<String>> gridList = new ArrayList<>();
        // The empty second cell gives the title row the same width as the others; listToStringGrid
        // takes the grid width from the first row.
        gridList.add(List.of("Informationen zur BI-Analyse", ""));
        gridList.add(List.of("Name:", reportName));
        gridList.add(List.of("Info zum Attribut:", reportDescription));
        // sachgebiete, filter and secondaryFacttables are string lists joined directly, while the
        // other lists hold InfoItems reduced to their captions.
        String sachgebiet = result.info.sachgebiete.stream().collect(Collectors.joining(", "));
        String theme = getInfoCaptions(result.info.facttables);
        String measures = getInfoCaptions(result.info.measures);
        String topAttributes = getInfoCaptions(result.info.topDimensionAttributes);
        String leftAttributes = getInfoCaptions(result.info.leftDimensionAttributes);
        String filter = result.info.filter.stream().collect(Collectors.joining(", "));
        String secondaryFacttables = result.info.secondaryFacttables.stream().collect(Collectors.joining(", "));
        String lastUpdateBiad = result.info.lastUpdateBiad;

        if (sachgebiet != null)
            gridList.add(List.of("Sachgebiet:", sachgebiet));
        if (theme != null)
            gridList.add(List.of("Thema:", theme));
        if (measures != null)
            gridList.add(List.of("Kennzahlen:", measures));
        if (leftAttributes != null)
            gridList.add(List.of("Zeilenattribute:", leftAttributes));
        if (topAttributes != null)
            gridList.add(List.of("Spaltenattribute:", topAttributes));
        if (filter != null)
            gridList.add(List.of("Filter:", filter));
        if (secondaryFacttables != null)
            gridList.add(List.of("Verknüfpungen:", secondaryFacttables));
        if (lastUpdateBiad != null)
            gridList.add(List.of("Letztes Update von BI-Analyse-Daten:", lastUpdateBiad));
        if (result.resultType.equals(ResultType.FlatTable)) {
            gridList.add(List.of("Tabellentyp:", "Flache Tabelle"));
        } else if (result.resultType.equals(ResultType.DrilldownTableGroupable)) {
            gridList.add(List.of("Tabellentyp:", "Hierarchische Tabelle"));
        }

        return listToStringGrid(gridList);
    }

    /**
     * Joins captions with a comma and a space, so items A and B give "A, B"; a null or empty list
     * gives an empty string.
     */
    private static String getInfoCaptions(List<InfoItem> infoItems) {
        if (infoItems != null && infoItems.size() > 0) {
            return infoItems.stream().map(f -> f.caption).collect(Collectors.joining(", "));
        }
        return "";
    }

    /**
     * Sizes the array by the row count and the first row's length. The list must be non-empty, and
     * every row must have at least that many entries.
     */
    private static String[][] listToStringGrid(List<List<String>> list) {
        String[][] result = new String[list.size()][list.get(0).size()];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = list.get(i).get(j);
            }
        }
        return result;
    }

    /**
     * Shifts grid coordinates into a sheet range. Example: grid row 0 and columns 2 to 4, with
     * yOffset 15 and xOffset 0, give sheet row 15 and columns 2 to 4.
     */
    private static CellRangeAddress mergeCellByOffset(int firstRow, int lastRow,
            int firstCol, int lastCol, int xOffset, int yOffset) {
        return new CellRangeAddress(firstRow + yOffset, lastRow + yOffset, firstCol + xOffset,
                lastCol + xOffset);
    }

    /**
     * start is the sheet row of the grid's first row; each header row is made 25 points tall.
     */
    private void styleHeaderCells(int start, String[][] grid) {
        for (int i = 0; i < grid.length; i++) {
            Row row = sheet.getRow(i + start);
            row.setHeightInPoints(25f);
            for (int j = 0; j < grid[i].length; j++) {
                Cell cell = row.getCell(j);
                cell.setCellStyle(getHeaderStyle(workbook));
            }
        }
    }

    private static CellStyle getHeaderStyle(XSSFWorkbook workbook) {
        return workbook.getCellStyleAt(defaultStyles.get("header"));
    }

    private static CellStyle getDataCellStyle(XSSFWorkbook workbook) {
        return workbook.getCellStyleAt(defaultStyles.get("data"));
    }

    private static CellStyle getTotalCellStyle(XSSFWorkbook workbook) {
        return workbook.getCellStyleAt(defaultStyles.get("total"));
    }

    /**
     * Groupable columns take the header style; the rest take the hairline data style. endDataCells
     * is one past the last data row that createDataRows wrote.
     */
    private void styleDataCells(int startDataCells, int endDataCells) {
        for (int i = startDataCells; i < endDataCells; i++) {
            Row row = sheet.getRow(i);
            for (int j = 0; j < this.visibleColumns.size(); j++) {
                Cell cell = row.getCell(j);
                if (this.visibleColumns.get(j).groupable) {
                    cell.setCellStyle(getHeaderStyle(workbook));
                } else {
                    cell.setCellStyle(getDataCellStyle(workbook));
                }
            }
        }
    }

    // Merge cells with the same content of a grid, using cell coordinates in the
    // grid
    private void mergeHeaderCells(String[][] grid, int xOffset, int yOffset) {
        // Horizontal pass, run only when column attributes exist. cellsToMerge counts repeats
        // after a run's first cell, and a differing caption at j closes the run over columns j -
        // cellsToMerge - 1 to j - 1. Example: A, A, A, B reaches j=3 with cellsToMerge 2 and
        // merges columns 0 to 2.
        if (topDimensionAttributeCount > 0) {
            for (int i = 0; i < grid.length; i++) {
                String lastCell = "";
                int cellsToMerge = 0;
                for (int j = 0; j < grid[i].length; j++) {
                    String currentCell = grid[i][j];
                    if (!currentCell.equals(lastCell) && cellsToMerge > 0) {
                        sheet.addMergedRegion(
                                mergeCellByOffset(i, i, j - cellsToMerge - 1, j - 1, xOffset, yOffset));
                    }
                    if (currentCell.equals(lastCell)) {
                        cellsToMerge++;
                    } else {
                        cellsToMerge = 0;
                    }
                    lastCell = currentCell;
                }

                // A run still open at the row's end covers the last cellsToMerge + 1 columns, e.g.
                // B, C, C merges columns 1 to 2.
                if (cellsToMerge > 0) {
                    int j = grid[i].length - 1;
                    sheet.addMergedRegion(mergeCellByOffset(i, i, j - cellsToMerge, j, xOffset, yOffset));
                }
            }
        }
        // With more than one header row, each of the first leftDimensionAttributeCount columns is
        // merged down the full grid height. createHeaderGrid repeats those captions in every
        // header row.
        if (grid.length > 1) {
            for (int i = 0; i < leftDimensionAttributeCount; i++) {
                sheet.addMergedRegion(mergeCellByOffset(0, grid.length - 1, i, i, xOffset, yOffset));
            }
        }
    }

    /**
     * Writes each grid row into a new sheet row starting at column 0. Null or blank entries still
     * get a cell, as a blank one, so later styling can fetch it. Returns the next free row, and a
     * null grid writes nothing.
     */
    private int createRowsFromGrid(String[][] grid, int startFrom) {
        if (grid == null)
            return startFrom;
        int rowNum = startFrom;
        for (int i = 0; i < grid.length; i++) {
            Row poiRow = sheet.createRow(rowNum++);
            int colNum = 0;
            for (int j = 0; j < grid[i].length; j++) {
                Cell cell = poiRow.createCell(colNum++);
                if (grid[i][j] == null || grid[i][j].isBlank()) {
                    cell.setBlank();
                } else {
                    cell.setCellValue(grid[i][j]);
                }
            }
        }
        return rowNum;
    }

    /**
     * Result rows whose aggregated value is -1 are skipped. All sheet rows are created first so
     * that the column-by-column loop can fill each column down every row.
     */
    private int createDataRows(int startFrom) {
        int rowNum = startFrom;
        List<de.obrivik.rest.model.Row> resultRows = result.rows.stream()
                .filter(r -> r.aggregated != -1)
                .collect(Collectors.toList());
        Row[] rows = new Row[resultRows.size()];
        for (int i = 0; i < resultRows.size(); i++) {
            rows[i] = sheet.createRow(rowNum++);
            rows[i].setHeightInPoints(20f);
        }
        for (int i = 0; i < visibleColumns.size(); i++) {
            Column col = visibleColumns.get(i);
            for (int j = 0; j < resultRows.size(); j++) {
                Object obj = resultRows.get(j).cells.get(col.field);
                String objVal = String.valueOf(obj);
                Cell cell = rows[j].createCell(i);
                // Null values become blank cells that still exist for styleDataCells. Integer and
                // decimal values become numbers via their string form, and everything else becomes
                // text.
                if (obj == null) {
                    cell.setBlank();
                } else if (col.type == ColumnType.IntegerColumn || col.type == ColumnType.DecimalColumn) {
                    Double value = Double.valueOf(objVal);
                    cell.setCellValue(value);
                } else {
                    cell.setCellValue(obj.toString());
                }
            }
        }
        return rowNum;
    }

    /**
     * Makes one header row per column attribute plus one more row.
     */
    private String[][] createHeaderGrid() {
        int colSize = visibleColumns.size(); // column limit
        int rowSize = topDimensionAttributeCount + 1;
        String[][] grid = new String[rowSize][colSize];

        for (int i = 0; i < colSize; i++) {
            Column column = visibleColumns.get(i);
            // Parts are split on a double pipe, and each part has the form name|value.
            String[] columnHeader = column.header.split("\\|\\|");
            // A header with no single pipe at all is a row-attribute column, and its caption fills
            // every header row.
            boolean isLeftDimensionAttributeColumn = columnHeader.length == 1 && !columnHeader[0].contains("|");
            String[] columnHeaderSorted = new String[columnHeader.length];
            // Reorders parts to follow result.headerOrder by prefix match. Example:
            // "Measure|Sales||Year|2020" with headerOrder [Year, Measure] gives row 0 "2020" and
            // row 1 "Sales". Each column needs at least headerOrder.size() parts, and headerOrder
            // needs at least rowSize entries.
            for (int headerRow = 0; !isLeftDimensionAttributeColumn && headerRow < result.headerOrder.size(); headerRow++) {
                String header = result.headerOrder.get(headerRow);
                for (int part = 0; part < result.headerOrder.size(); part++) {
                    if (columnHeader[part].trim().startsWith(header)) {
                        columnHeaderSorted[headerRow] = columnHeader[part];
                    }
                }
            }
            for (int j = 0; j < rowSize; j++) {
                if (isLeftDimensionAttributeColumn) {
                    grid[j][i] = columnHeader[0];
                } else {
                    String header = columnHeaderSorted[j];
                    String[] headerValues = header.split("\\|");
                    // Takes the text between the first and second pipe, e.g. "Year|2020" gives
                    // "2020".
                    grid[j][i] = headerValues[1];
                }
            }
        }
        return grid;
    }

    /**
     * Must be called before build, since it creates the only sheet and all row writers use it.
     */
    public ExcelSheetBuilder withFileName(String name) {
        sheet = workbook.createSheet(name);
        return this;
    }

    public ExcelSheetBuilder withReportName(String name) {
        reportName = replaceEmptyString(name, "Nicht gespeicherte BI-Analyse");
        return this;
    }

    public ExcelSheetBuilder withDescription(String description) {
        reportDescription = replaceEmptyString(description, "-");
        return this;
    }

    /**
     * Null and whitespace-only strings are treated alike, e.g. "  " returns the replacement.
     */
    private static String replaceEmptyString(String value, String replacement) {
        if (value == null || value.isBlank()) {
            return replacement;
        }
        return value;
    }

    public ExcelSheetBuilder withDate(Date currentDate) {
        // Formats day.month.year with 24-hour time, in the JVM's default time zone.
        date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(currentDate);
        return this;
    }

    /**
     * Keeps result order, which fixes each visible column's sheet index.
     */
    private static List<Column> getVisibleColumns(Result result) {
        return result.columns.stream().filter(col -> !col.hidden).collect(Collectors.toList());

    }
}
