package de.obrivik.bianalysis.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.obrivik.access.DbSqlRestrictionProvider;
import de.obrivik.access.SqlAccessRestrictor;
import de.obrivik.bianalysis.FaultyMetadataException;
import de.obrivik.bianalysis.JoinCriteria;
import de.obrivik.bianalysis.ReportDefinition;
import de.obrivik.bianalysis.SecondaryFacttable;
import de.obrivik.bianalysis.StoredReport;
import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.Condition;
import de.obrivik.bianalysis.models.CriteriaGroup;
import de.obrivik.bianalysis.models.Dimension;
import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.models.Measure;
import de.obrivik.bianalysis.repository.DimensionAttributeRepository;
import de.obrivik.bianalysis.repository.DimensionRepository;
import de.obrivik.bianalysis.repository.MeasureFilterRepository;
import de.obrivik.bianalysis.repository.MeasureRepository;
import de.obrivik.bianalysis.repository.StoredReportRepository;
import de.obrivik.bianalysis.repository.dto.AttributeDto;
import de.obrivik.bianalysis.repository.dto.DimensionDto;
import de.obrivik.bianalysis.repository.dto.FactDto;
import de.obrivik.bianalysis.repository.dto.MeasureDto;
import de.obrivik.bianalysis.repository.dto.MeasureFilterDto;
import de.obrivik.bianalysis.sqlgeneration.AttributeGroupQueryBuilder;
import de.obrivik.bianalysis.sqlgeneration.SqlQuery;
import de.obrivik.common.NotYetImplementedException;
import de.obrivik.common.SxUser;
import de.obrivik.jdbc.entity.Sachgebiet;
import de.obrivik.jdbc.entity.Systeminfo;
import de.obrivik.jdbc.repository.SachgebieteRepository;
import de.obrivik.jdbc.repository.SysteminfoRepository;
import de.obrivik.rest.model.Item;
import de.obrivik.spring.service.UserService;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.postgresql.core.Utils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service; the repositories, UserService, DataSource and restriction provider are
 * field-injected, so none of them can be used before injection has finished.
 */
@Service
public class DbMetaAdapter implements InitializingBean {

	@Autowired
	MeasureRepository measureRepository;
	@Autowired
	DimensionRepository dimensionRepository;
	@Autowired
	DimensionAttributeRepository dimensionAttrRepo;
	@Autowired
	MeasureFilterRepository measureFilterRepo;
	@Autowired
	StoredReportRepository storedReportRepository;
	@Autowired
	SachgebieteRepository sachgebieteRepository;
	@Autowired
	SysteminfoRepository systeminfoRepository;

	@Autowired
	UserService userService;

	@Autowired
	DataSource dataSource;

	@Autowired
	DbSqlRestrictionProvider sqlRestrictionProvider;

	/**
	 * Shared JSON parser used when reading the criteria_groups column in
	 * getDimensionAttributeByIds; findByFactTableId creates its own mapper instead.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Template for most queries; it stays null until afterPropertiesSet has run, so the methods
	 * that use it need a fully initialised bean.
	 */
	private JdbcTemplate jt;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Created here rather than in a constructor because dataSource is field-injected, and
		// Spring calls afterPropertiesSet only after all fields are set.
		jt = new JdbcTemplate(dataSource);
	}

	/**
	 * Turns every row of a facttable query into a FactDto; the SQL must return the columns id,
	 * caption, tablename, default_release, is_custom, sachgebiettid and description. Following
	 * JDBC rules, getInt gives 0 and getBoolean gives false for SQL NULL.
	 */
	private List<FactDto> getFactDtos(String sql, Object... args) {
		List<FactDto> factDtos = new ArrayList<>();
		SqlRowSet result = jt.queryForRowSet(sql, args);
		// Puts the cursor before the first row so the while loop visits every row from the start.
		result.beforeFirst();
		while (result.next()) {
			FactDto fd = new FactDto();
			fd.id = new Identifier(result.getString("id"));
			fd.caption = result.getString("caption");
			fd.tablename = result.getString("tablename");
			fd.defaultRelease = result.getString("default_release");
			fd.isCustom = result.getBoolean("is_custom");
			fd.sachgebiettid = result.getInt("sachgebiettid");
			fd.description = result.getString("description");
			factDtos.add(fd);
		}
		return factDtos;
	}

	/**
	 * Loads every fact table the current user may see, attaches its Sachgebiet, and then drops
	 * fact tables whose Sachgebiet lookup returns the placeholder with tid -1. The filter repeats
	 * the repository lookup by Sachgebiet id, so each fact table costs two lookups.
	 */
	public List<FactTable> getFactTables() throws NotYetImplementedException {

		try {
			String sql = "SELECT * FROM metadata.facttable;";
			sql = applyAccessRestrictions(sql);

			List<FactDto> fdtos = getFactDtos(sql);
			return fdtos.stream().map(f -> {
				FactTable fact = new FactTable(f);
				fact.setSachgebiet(getSachgebietForFacttable(f.sachgebiettid));
				return fact;
			}).filter(f -> (getSachgebietForFacttable(f.getSachgebiettid()).tid) != -1)
					.collect(Collectors.toList()
					);
		} catch (Exception e) {
			e.printStackTrace();
			// Recognises the PostgreSQL message (in German) saying the relation metadata.facttable
			// does not exist and turns it into a NotYetImplementedException that asks for the
			// analysis data component to be installed and the connector run. Any other exception
			// is rethrown unchanged after the stack trace has been printed.
			if (e.getCause() != null && e.getCause().getMessage().contains("FEHLER: Relation »metadata.facttable« existiert nicht")) {
				throw new NotYetImplementedException(
						"Bitte installieren Sie zuerst die Komponente 'BI-Analyse-Daten' und führen Sie anschließend den Konnektor aus.");
			} else {
				throw e;
			}
		}
	}

	/**
	 * Rewrites the SQL only when the global rights mode is INLINE_SQL; in any other mode the text
	 * is returned untouched. The restrictor gets the current user's name, role and org-unit lid.
	 * Callers that append more conditions, as findStoredReports does, must call this before
	 * appending. Any failure, including a failed user lookup, is wrapped in a RuntimeException.
	 */
	public String applyAccessRestrictions(String sql) {
		if (SqlAccessRestrictor.rechteModus == SqlAccessRestrictor.Rechtekonzept.INLINE_SQL) {
			try {
				SxUser user = (SxUser) userService.currentUserDetails();
				String userName = user.getName();
				String roleName = user.getRole();
				int orgunitLid = user.getHisInOneOrgUnitLidOfRole();
				SqlAccessRestrictor accessRestrictor = new SqlAccessRestrictor(sqlRestrictionProvider, userName,
						roleName, orgunitLid);
				sql = accessRestrictor.restrictSql(sql);

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sql;
	}

	/**
	 * Returns true as soon as one listed fact table belongs to Sachgebiet tid. Each check loads
	 * the fact table through getFactTable, so an unknown or restricted id throws
	 * FaultyMetadataException.
	 */
	private boolean hasSachgebietTopicRestrictions(List<Identifier> facts, int tid) {
		for (Identifier factId : facts) {
			if (getFactTable(factId).getSachgebiettid() == tid) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads one attribute and attaches its dimension. When the attribute points to a conformed
	 * attribute that exists, the id of that conformed attribute's dimension is stored as
	 * dimConformedId; a dangling conformed reference is skipped without error.
	 */
	public DimensionAttribute getDimensionAttributeMetadata(Identifier id) {
		Optional<AttributeDto> optAttribute = dimensionAttrRepo.findById(id);
		if (optAttribute.isEmpty()) {
			throw new FaultyMetadataException(id, "Attribute");
		}

		DimensionAttribute attr = new DimensionAttribute(optAttribute.get());
		Dimension dim = getDimension(attr.getDimensionId());
		attr.setDimension(dim);
		if (attr.getAttrConformedId() != null) {
			Optional<AttributeDto> optAttributeConf = dimensionAttrRepo
					.findById(new Identifier(attr.getAttrConformedId()));
			if (optAttributeConf.isPresent()) {
				Dimension dimConf = getDimension(optAttributeConf.get().dimensionId);
				attr.setDimConformedId(dimConf.getId().composedId);
			}
		}

		return attr;
	}

	/**
	 * Returns null, not an empty list, for null or empty input. Results keep the input order, and
	 * a repeated id yields a repeated attribute. Each attribute gets its dimension and, if
	 * resolvable, the dimension id of its conformed attribute, as in the single-id variant.
	 */
	public List<DimensionAttribute> getDimensionAttributeMetadata(List<Identifier> attributeIds, Identifier factId) {
		if (attributeIds == null || attributeIds.size() <= 0) {
			return null;
		}

		List<DimensionAttribute> result = new ArrayList<>();

		for (Identifier id : attributeIds) {
			Optional<AttributeDto> optAttribute = dimensionAttrRepo.findById(id);
			if (optAttribute.isEmpty()) {
				throw new FaultyMetadataException(id, "Attribute");
			}

			DimensionAttribute attr = new DimensionAttribute(optAttribute.get());
			Dimension dim = getDimension(attr.getDimensionId());
			attr.setDimension(dim);

			if (attr.getAttrConformedId() != null) {
				Optional<AttributeDto> optAttributeConf = dimensionAttrRepo
						.findById(new Identifier(attr.getAttrConformedId()));
				if (optAttributeConf.isPresent()) {
					Dimension dimConf = getDimension(optAttributeConf.get().dimensionId);
					attr.setDimConformedId(dimConf.getId().composedId);
				}
			}
			result.add(attr);
		}

		return result;

	}

	/**
	 * Returns null for null or empty input. Each measure gets the table name of its fact table. A
	 * measure filter is applied in one of two ways: if it names a dimension attribute, that
	 * attribute and its dimension are set; otherwise, if it has a fact column filter, that is set.
	 */
	public List<Measure> getMeasureMetadata(List<Identifier> measureIds) {
		if (measureIds == null || measureIds.size() <= 0) {
			return null;
		}

		List<Measure> result = new ArrayList<>();

		for (Identifier id : measureIds) {
			Measure measure = getMeasure(id);
			FactTable factTable = getFactTable(measure.getFacttableId());
			measure.factTableName = factTable.getTablename();

			if (measure.getMeasureFilterId() != null) {
				// Optional.get() throws NoSuchElementException when the measure names a filter id
				// that has no row.
				MeasureFilterDto filter = measureFilterRepo.findById(measure.getMeasureFilterId()).get();
				if (filter.dimensionAttributeId != null) {
					DimensionAttribute attribute = getDimensionAttributeById(filter.dimensionAttributeId);
					Dimension dimension = getDimension(attribute.getDimensionId());
					measure.setMeasureFilterAttributes(filter, attribute, dimension);
				} else if (filter.factColumnFilter != null) {
					measure.setFactColumnFilter(filter);
				}
			}
			result.add(measure);
		}

		return result;
	}

	/**
	 * Same as getDimensions, but hidden dimensions are left out completely and each remaining
	 * dimension's attribute list is replaced by its visible attributes only.
	 */
	public List<Dimension> getDimensionsWithoutHidden(Identifier factTableId) {
		List<Dimension> dimensions = new ArrayList<>();
		for (Dimension dimension : getDimensions(factTableId)) {
			if (dimension.isHidden()) {
				continue;
			}
			dimensions.add(dimension);
			List<DimensionAttribute> attributes = new ArrayList<>();
			for (DimensionAttribute attribute : dimension.getDimensionAttributes()) {
				if (!attribute.isHidden()) {
					attributes.add(attribute);
				}
			}
			dimension.setDimensionAttributes(attributes);
		}

		return dimensions;
	}

	/**
	 * Dimensions come from findByFactTableId, which is access-restricted and ordered by position.
	 * Each dimension gets its attributes sorted by position, with null positions last, and every
	 * attribute gets a back-reference to its dimension.
	 */
	public List<Dimension> getDimensions(Identifier factTableId) {
		List<Dimension> dimensions = new ArrayList<>();
		for (Dimension dimension : findByFactTableId(factTableId)) {
			dimensions.add(dimension);
			List<AttributeDto> attributeDtos = dimensionAttrRepo.findByDimensionId(dimension.getId());
			List<DimensionAttribute> attributes = attributeDtos.stream().map(a -> new DimensionAttribute(a))
					.collect(Collectors.toList());
			attributes.sort(
					Comparator.comparing(DimensionAttribute::getPosition, Comparator.nullsLast(Integer::compareTo)));
			dimension.setDimensionAttributes(attributes);

			for (DimensionAttribute a : attributes) {
				a.setDimension(dimension);
			}
		}

		return dimensions;
	}

	/**
	 * Access restrictions apply here too, so a fact table the user may not see gives an empty
	 * Optional, just as an unknown id does. Only the first row is used.
	 */
	private Optional<FactDto> getFactDtoById(Identifier id) {
		String sql = "SELECT * FROM metadata.facttable WHERE id = ?;";
		sql = applyAccessRestrictions(sql);

		List<FactDto> fdtos = getFactDtos(sql, id.toString());

		Optional<FactDto> factOpt = Optional.ofNullable(null);
		if (fdtos.size() > 0) {
			factOpt = Optional.ofNullable(fdtos.get(0));
		}

		return factOpt;
	}

	/**
	 * Queries each distinct presentation table once: the first attribute with a given table name
	 * is used and later attributes on the same table are skipped. For each kept attribute, values
	 * are fetched per fact table and appended. For example, attributes A(t1), B(t1), C(t2) with
	 * facts F1, F2 give A/F1, A/F2, C/F1, C/F2, and duplicates across fact tables are kept.
	 */
	public List<String> getDimensionAttributeValues(List<DimensionAttribute> attributes, List<Identifier> factTables) {
		List<String> result = new ArrayList<>();
		List<String> tables = new ArrayList<>();

		for (DimensionAttribute attr : attributes) {
			if (tables.contains(attr.getTablename())) {
				continue;
			}
			tables.add(attr.getTablename());
			for (Identifier factId : factTables) {
				result.addAll(getValuesOfAttribute(attr, factId, null, null));
			}
		}

		return result;
	}

	/**
	 * Reloads the fact table and the attribute's dimension by id, then delegates with the caller's
	 * filters and hideEmptyColumns flag. An unknown fact or dimension id throws
	 * FaultyMetadataException.
	 */
	public List<String> getValuesOfAttribute(DimensionAttribute attr, Identifier factId,
			List<Filter> filtersInDimension, Boolean hideEmptyColumns) {
		FactTable fact = getFactTable(factId);
		Dimension dim = getDimension(attr.getDimensionId());

		return getDimensionAttributeValues(attr, dim, fact, filtersInDimension, hideEmptyColumns);
	}

	/**
	 * Fills in the attribute and dimension of each filter in place and returns the same list
	 * object.
	 */
	public List<Filter> getFilterMetadata(List<Filter> filters) {

		for (Filter filter : filters) {
			DimensionAttribute attr = getDimensionAttributeById(filter.dimensionAttributeId);
			Dimension dim = getDimension(attr.getDimensionId());
			attr.setDimension(dim);
			filter.setDimension(dim);
			filter.setDimensionAttribute(attr);
		}

		return filters;
	}

	/**
	 * Single-filter version of getFilterMetadata; the passed filter is changed in place and
	 * returned.
	 */
	public Filter setFilterMetadata(Filter filter) {

		DimensionAttribute attr = getDimensionAttributeById(filter.dimensionAttributeId);
		Dimension dim = getDimension(attr.getDimensionId());
		attr.setDimension(dim);
		filter.setDimension(dim);
		filter.setDimensionAttribute(attr);

		return filter;
	}

	/**
	 * Builds a SELECT DISTINCT over the attribute's presentation table and returns the distinct
	 * values in display order. The %s slots are filled at the end, in this order: value column,
	 * sort column, special-value list, value column again, table name, WHERE column. Values may be
	 * limited to those present in the fact table, to the fact's id range, and to the values of
	 * each filter, which are bound as parameters.
	 */
	public List<String> getDimensionAttributeValues(DimensionAttribute attr, Dimension dim, FactTable factTable,
			List<Filter> filtersInDimension, Boolean hideEmptyColumns) {
		String sortOrderColumnName = attr.getSortOrderColumn() != null ? attr.getSortOrderColumn()
				: attr.getColumnname();
		String templateSql = "SELECT DISTINCT d.%s AS value, d.%s, array_position(array[%s], d.%s::text) FROM presentation.%s d";

		// Because && binds tighter than ||, the fact-table join is added when hideEmptyColumns is
		// true, or when it is null and either the fact table is set with no filter selection or
		// the dimension is set with filter selection show_existing_only. The inner join keeps only
		// dimension rows referenced by some fact row, and it needs factTable to be non-null.
		if (((factTable != null && attr.getFilterSelection() == null)
		||	((dim != null) && (attr.getFilterSelection().equals("show_existing_only")))) && hideEmptyColumns == null
		||	(hideEmptyColumns != null && hideEmptyColumns == true)) {
			String idColumn = "id";
			// The dimension side of the join defaults to the id column; a non-blank
			// dimIdJoinColumn on the attribute replaces it.
			if (attr.getDimIdJoinColumn() != null && !attr.getDimIdJoinColumn().isBlank()) {
				idColumn = attr.getDimIdJoinColumn();
			}
			templateSql += " INNER JOIN presentation." + factTable.getTablename() + " f ON d." + idColumn + " = f."
					+ dim.getJoincolumn();
		}

		templateSql += " WHERE d.%s IS NOT NULL ";

		// show_range keeps dimension rows whose id lies between the smallest and largest
		// join-column value in the fact table, even if values in between never occur there. It
		// also needs factTable to be non-null.
		if (dim != null && attr.getFilterSelection() != null && attr.getFilterSelection().equals("show_range")) {
			String idColumn = "id";
			if (attr.getDimIdJoinColumn() != null && !attr.getDimIdJoinColumn().isBlank()) {
				idColumn = attr.getDimIdJoinColumn();
			}
			templateSql += " AND d." + idColumn + " BETWEEN (SELECT MIN(" + dim.getJoincolumn()
					+ ") FROM presentation." + factTable.getTablename() + ") AND (SELECT MAX(" + dim.getJoincolumn()
					+ ") FROM presentation." + factTable.getTablename() + ")";
		}

		List<Object> filterValueParams = new ArrayList<>();
		if (filtersInDimension != null) {
			boolean first = true;

			for (Filter filter : filtersInDimension) {
				String filterColumnEscaped;
				try {
					// The filter column is quoted with pgjdbc's identifier escaping before it is
					// put into the SQL text; the values themselves are never put in the text.
					filterColumnEscaped = Utils.escapeIdentifier(null, filter.columnname).toString();
				} catch (SQLException e) {
					throw new IllegalArgumentException("Cannot escape filter column", e);
				}
				// the values of one filter are OR-ed inside their own parentheses
				templateSql += " AND (";
				first = true;
				// For a filter on column x with values [a, b], this produces AND ( d."x" = ? OR
				// d."x" = ?) and adds a, then b, to the parameter list. The order of the
				// parameters matches the order of the placeholders.
				for (String filterValue : filter.filterValues) {

					// the value is bound as a parameter, so it takes no part in the format string below
					filterValueParams.add(filterValue);

					if (first) {

						first = false;
					} else {
						templateSql += " OR ";
					}

					templateSql += " d." + filterColumnEscaped + " = ?";

				}
				templateSql += ")";

			}

		}
		// Position 3 is array_position of the value in the special-value list; in PostgreSQL
		// ascending order it is NULL for ordinary values, so special values come first. Position 2
		// then orders by the sort column.
		templateSql += " ORDER BY 3, 2 ASC;";
		// Six arguments for the six %s slots. The filter placeholders are question marks, so
		// String.format leaves them alone.
		String query = String.format(templateSql, attr.getColumnname(), sortOrderColumnName,
				DimensionAttribute.specialValueListForSql(), attr.getColumnname(), attr.getTablename(),
				attr.getColumnname());
		// SELECT DISTINCT includes the sort column, so a value with several sort values can come
		// back more than once; Stream.distinct removes the repeats and keeps the first occurrence
		// in ordered position.
		return jt.query(query, (rs, rowNum) -> {
			return rs.getString("value");
		}, filterValueParams.toArray()).stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Unlike getDimensionAttributeMetadata, the conformed dimension id here comes from the
	 * attribute's own dimension (its conformed field), not from a conformed attribute. A conformed
	 * id that does not resolve throws FaultyMetadataException.
	 */
	public DimensionAttribute getDimensionAttributeMetadataById(Identifier id) {
		DimensionAttribute attr = getDimensionAttributeById(id);
		Dimension dim = getDimension(attr.getDimensionId());
		attr.setDimension(dim);
		if (dim.getConformed() != null && !dim.getConformed().isBlank()) {
			Dimension confDim = getDimension(new Identifier(dim.getConformed()));
			attr.setDimConformedId(confDim.getId().composedId);
		}

		return attr;
	}

	/**
	 * Throws IllegalArgumentException rather than returning a placeholder when the id is unknown;
	 * compare getSachgebietForFacttable.
	 */
	public Sachgebiet getSachgebietById(int sachgebietId) {

		return sachgebieteRepository.findById(sachgebietId)
				.orElseThrow(() -> new IllegalArgumentException("Sachgebiet with ID " + sachgebietId + " was not found."));

	}

	/**
	 * Returns the id of the row as saved, which is how a new report learns its generated id.
	 */
	public int saveReportDefinition(StoredReport report) {
		return storedReportRepository.save(report).id;
	}

	/**
	 * Estimates the number of result columns as the product over the top attributes. A filtered
	 * attribute counts its number of selected values; any other attribute counts its distinct
	 * non-null values in its presentation table. For example, A filtered to 3 values and B with 4
	 * distinct values give 1*3*4 = 12, and an empty attribute list gives 1.
	 */
	public int getColNumbers(List<DimensionAttribute> topDimensionAttributes, List<Filter> filters) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		int num = 1;
		for (DimensionAttribute dimensionAttribute : topDimensionAttributes) {

			if (filters != null && filters.size() > 0) {
				Filter filter = Filter.findFilterById(filters, dimensionAttribute.getId());
				if (filter != null && filter.filterValues.size() > 0) {
					num *= filter.filterValues.size();
					continue;
				}
			}

			String sql = String.format("SELECT count(DISTINCT %s) FROM presentation.%s WHERE %s IS NOT NULL",
					dimensionAttribute.getColumnname(), dimensionAttribute.getTablename(),
					dimensionAttribute.getColumnname());

			// No bind parameters, so the count query is run as built; one query is run for each
			// unfiltered attribute.
			int value = jdbcTemplate.queryForObject(sql, new Object[] {}, Integer.class);
			num *= value;

		}

		return num;
	}

	/**
	 * Formats the Systeminfo timestamp for tid as day.month.year hours:minutes:seconds, and
	 * returns the literal Unknown when there is no row.
	 */
	public String getLastUpdate(int tid) {

		Optional<Systeminfo> systeminfoOpt = systeminfoRepository.findById(tid);
		if (systeminfoOpt.isPresent()) {
			Date lastUpdate = systeminfoOpt.get().datum;
			return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastUpdate);
		} else {
			return "Unknown";
		}

	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Returns -1 both for an unknown fact table and for one that access restrictions hide, because
	 * getFactDtoById applies them.
	 */
	public int getSachgebietByFactTableId(String factTableId) {
		Optional<FactDto> fact = getFactDtoById(new Identifier(factTableId));
		if (fact.isPresent()) {
			return fact.get().sachgebiettid;
		}
		return -1;
	}

	public Integer getSachgebietForReport(ReportDefinition reportDefinition) {

		return getSachgebietByFactTableId(reportDefinition.factTableId.composedId);
	}

	/**
	 * Parses each report's JSON definition and attaches the Sachgebiet of its leading fact table,
	 * or the tid -1 placeholder if that Sachgebiet is missing. A report whose fact table is
	 * unknown or hidden by access restrictions makes getFactTable throw, which aborts the whole
	 * listing.
	 */
	public List<StoredReport> findAllStoredReports() {
		List<StoredReport> reports = new ArrayList<>();
		for (StoredReport report : storedReportRepository.findAll()) {
			StoredReport.setReportDefinitionFromJson(report);
			reports.add(report);
			FactTable factTable = getFactTable(report.reportDefinition.factTableId);
			Sachgebiet sachgebiet = getSachgebietForFacttable(factTable.getSachgebiettid());
			report.sachgebietOfLeadingFactTable = sachgebiet;

		}
		return reports;
	}

	/**
	 * The JSON definition is parsed only when the report exists; otherwise the empty Optional is
	 * passed through.
	 */
	public Optional<StoredReport> findById(int id) {
		Optional<StoredReport> report = storedReportRepository.findById(id);
		if (report.isPresent()) {
			StoredReport.setReportDefinitionFromJson(report.get());
		}

		return report;
	}

	/**
	 * Deletes the report row directly; there is no reference check, unlike the metadata delete
	 * methods.
	 */
	public void deleteById(int id) {
		storedReportRepository.deleteById(id);

	}

	/**
	 * Returns a placeholder Sachgebiet with tid -1 and caption Unknown instead of failing;
	 * getFactTables and findAllStoredReports depend on this marker value.
	 */
	private Sachgebiet getSachgebietForFacttable(int sachgebiettid) {
		Optional<Sachgebiet> sachgebiet = sachgebieteRepository.findById(sachgebiettid);
		if (sachgebiet.isPresent()) {
			return sachgebiet.get();
		}
		return new Sachgebiet(-1, "Unknown", null);

	}

	/**
	 * Maps fact table ids to their Sachgebiet ids as strings and skips ids that resolve to -1.
	 * Input order is kept, so two fact tables in the same Sachgebiet give a repeated entry.
	 */
	public List<String> getSachgebieteForFactTables(List<String> rightParamValues) {

		List<String> result = new ArrayList<>();

		for (String id : rightParamValues) {
			int sachgebiet = getSachgebietByFactTableId(id);
			if (sachgebiet != -1) {
				result.add(String.valueOf(sachgebiet));
			}
		}

		// Man könnte an dieser Stelle prüfen, ob in der Rechteverwaltung noch weitere
		// Sachgebiete freigeschaltet wurden, als in den Fakttabellen vorkommen, in die
		// der Benutzer hineinschauen darf.
		// Mögicherweise könnte das Datenbankrestriktionen an einer bestimmten Stelle
		// außer Kraft setzen

		return result;
	}

	/**
	 * Same sort as getDimensions (position ascending, nulls last), but the attributes get no
	 * dimension reference.
	 */
	public List<DimensionAttribute> getAttributesOfDimension(Identifier dimId) {
		List<AttributeDto> attributeDtos = dimensionAttrRepo.findByDimensionId(dimId);
		List<DimensionAttribute> attributes = attributeDtos.stream().map(a -> new DimensionAttribute(a))
				.collect(Collectors.toList());
		attributes.sort(
				Comparator.comparing(DimensionAttribute::getPosition, Comparator.nullsLast(Integer::compareTo)));
		return attributes;
	}

	/**
	 * Wraps the repository row in a Dimension; a missing id throws FaultyMetadataException with
	 * the kind Dimension.
	 */
	public Dimension getDimension(Identifier id) {
		Optional<DimensionDto> dimOpt = dimensionRepository.findById(id);
		if (dimOpt.isEmpty()) {
			throw new FaultyMetadataException(id, "Dimension");
		}
		return new Dimension(dimOpt.get());
	}

	/**
	 * Wraps the repository row in a Measure; a missing id throws FaultyMetadataException with the
	 * kind Measure.
	 */
	public Measure getMeasure(Identifier id) {
		Optional<MeasureDto> measureOpt = measureRepository.findById(id);
		if (measureOpt.isEmpty()) {
			throw new FaultyMetadataException(id, "Measure");
		}
		return new Measure(measureOpt.get());
	}

	/**
	 * The CTE groups all conformed dimensions belonging to other fact tables by their conformed id
	 * into a JSON array of id, caption and factTableId. Each dimension of the requested fact table
	 * is left-joined to the array for its conformed id, which gives its role-playing partners.
	 * Results follow the position column, and the SQL is access-restricted before it runs.
	 */
	public List<Dimension> findByFactTableId(Identifier factTableId) {
		ObjectMapper mapper = new ObjectMapper();
		String sql = "WITH join_partners AS (\n" + "    SELECT\n" + "    conformed AS conf,\n"
				+ "    json_agg(json_build_object('id', id, 'caption', caption, 'factTableId', facttable_id)) AS role_playing_dimension\n"
				+ "    FROM metadata.dimension d WHERE conformed IS NOT NULL\n" + "    AND facttable_id != ?\n"
				+ "    GROUP BY conformed\n" + ")\n"
				+ "    SELECT d.id, d.caption, d.description, d.facttable_id, d.tablename, d.joincolumn, d.alias,\n"
				+ "           d.is_historical, d.conformed, d.id_column, d.default_release,\n"
				+ "           d.is_hidden, d.position, d.is_custom, join_partners.role_playing_dimension\n"
				+ "    FROM metadata.dimension d\n"
				+ "    LEFT JOIN join_partners ON join_partners.conf = d.conformed\n"
				+ "    WHERE d.facttable_id = ?\n" + "    ORDER BY position\n";
		sql = applyAccessRestrictions(sql);
		List<Dimension> dimensions = new ArrayList<>();
		// The same composedId is bound twice: first for the facttable_id != ? in the CTE, then for
		// the main WHERE clause.
		SqlRowSet result = jt.queryForRowSet(sql, new Object[] { factTableId.composedId, factTableId.composedId });
		result.beforeFirst();
		while (result.next()) {
			Dimension dimension = new Dimension();
			DimensionDto dto = new DimensionDto();
			dto.id = new Identifier(result.getString("id"));
			dto.caption = result.getString("caption");
			dto.description = result.getString("description");
			dto.factTableId = new Identifier(result.getString("facttable_id"));
			dto.tablename = result.getString("tablename");
			dto.joincolumn = result.getString("joincolumn");
			dto.alias = result.getString("alias");
			dto.isHistorical = result.getBoolean("is_historical");
			dto.conformed = result.getString("conformed");
			dto.idColumn = result.getString("id_column");
			dto.defaultRelease = result.getString("default_release");
			dto.isCustom = result.getBoolean("is_custom");
			dto.isHidden = result.getBoolean("is_hidden");
			// getInt turns a NULL position into 0.
			dto.position = result.getInt("position");
			String jsonArray = result.getString("role_playing_dimension");
			// With no partner rows, the LEFT JOIN yields SQL NULL and getString returns null; the
			// check for the text "null" also covers a JSON null. In every branch, including a
			// parse failure that is only logged to stderr, the dimension gets a non-null list.
			if (jsonArray != null && !jsonArray.isEmpty() && !"null".equals(jsonArray)) {
				try {
					List<DimensionDto> rolePlayingDimensions = mapper.readValue(jsonArray,
							new TypeReference<List<DimensionDto>>() {
							});
					dimension.setRolePlayingDimensions(rolePlayingDimensions);
				} catch (Exception e) {
					System.err.println("Failed to parse role_playing_dimension JSON: " + e.getMessage());
					dimension.setRolePlayingDimensions(new ArrayList<>());
				}
			} else {
				dimension.setRolePlayingDimensions(new ArrayList<>());
			}
			dimension.setDimensionDto(dto);
			dimensions.add(dimension);
		}
		return dimensions;
	}

	/**
	 * Reads the measures of one fact table with access restrictions and removes hidden ones in
	 * Java, after the query. The returned DTOs are not wrapped in Measure objects, unlike
	 * getMeasures.
	 */
	public List<MeasureDto> findMeasuresByFactTableId(Identifier factTableId) {
		String sql = "SELECT id, caption, description, facttable_id, columnname, measure_filter_id,\n"
				+ "       aggregation_type, measure_type, default_release, is_hidden, is_custom\n"
				+ "FROM metadata.measure\n" + "WHERE facttable_id = ?\n";
		sql = applyAccessRestrictions(sql);
		List<MeasureDto> measureDtos = new ArrayList<>();
		SqlRowSet result = jt.queryForRowSet(sql, new Object[] { factTableId.composedId });
		result.beforeFirst();
		while (result.next()) {
			MeasureDto dto = new MeasureDto();
			dto.id = new Identifier(result.getString("id"));
			dto.caption = result.getString("caption");
			dto.description = result.getString("description");
			dto.factTableId = new Identifier(result.getString("facttable_id"));
			dto.columnname = result.getString("columnname");
			dto.measureFilterId = new Identifier(result.getString("measure_filter_id"));
			dto.aggregationType = result.getString("aggregation_type");
			dto.measureType = result.getString("measure_type");
			dto.defaultRelease = result.getString("default_release");
			dto.isCustom = result.getBoolean("is_custom");
			dto.isHidden = result.getBoolean("is_hidden");

			measureDtos.add(dto);
		}

		List<MeasureDto> measures = new ArrayList<>();

		for (MeasureDto measureDto : measureDtos) {
			if (measureDto.isHidden != null && measureDto.isHidden) {
				continue;
			}
			measures.add(measureDto);
		}
		return measures;
	}

	/**
	 * Builds one placeholder per id, so [a1, a2] becomes WHERE id IN (?,?). The placeholders are
	 * formatted in before the access restriction runs, so the restrictor sees the final SQL. Only
	 * attributes whose dimension belongs to one of factIds are returned, in database row order
	 * rather than input order.
	 */
	public List<DimensionAttribute> getDimensionAttributeByIds(List<Identifier> ids, List<Identifier> factIds) {
		String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
		String sql = "SELECT id, caption, description, dimension_id, columnname, sort_order_column,\n"
				+ "       filter_selection, hierarchical_filter, is_hidden, conformed,\n"
				+ "       default_release, position, criteria_groups, is_custom\n" + "FROM metadata.dimension_attribute\n"
				+ "WHERE id IN (%s)\n";
		sql = String.format(sql, placeholders);
		sql = applyAccessRestrictions(sql);
		List<AttributeDto> attributes = new ArrayList<>();
		SqlRowSet result = jt.queryForRowSet(sql, ids.stream().map(s -> s.composedId).toArray());
		result.beforeFirst();
		while (result.next()) {
			AttributeDto dto = new AttributeDto();
			dto.id = new Identifier(result.getString("id"));
			dto.caption = result.getString("caption");
			dto.description = result.getString("description");
			dto.dimensionId = new Identifier(result.getString("dimension_id"));
			dto.columnname = result.getString("columnname");
			dto.sortOrderColumn = result.getString("sort_order_column");
			dto.filterSelection = result.getString("filter_selection");
			dto.hierarchicalFilter = result.getBoolean("hierarchical_filter");
			dto.isHidden = result.getBoolean("is_hidden");
			dto.attrConformedId = result.getString("conformed");
			dto.defaultRelease = result.getString("default_release");
			dto.isCustom = result.getBoolean("is_custom");
			dto.position = result.getInt("position");
			String jsonString = result.getString("criteria_groups");
			ArrayNode arrayNode = null;
			// A missing or blank criteria_groups value leaves criteriaGroups null. Text that fails
			// to parse is printed and also leaves it null, so the row is still returned.
			if (jsonString != null && !jsonString.trim().isEmpty()) {
				try {
					arrayNode = (ArrayNode) MAPPER.readTree(jsonString);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
			dto.criteriaGroups = arrayNode;
			attributes.add(dto);
		}

		List<DimensionAttribute> finalAttributes = new ArrayList<>();
		for (AttributeDto attribute : attributes) {
			DimensionAttribute attr = new DimensionAttribute(attribute);
			// Every row loads its dimension separately; an attribute whose dimension is missing
			// throws FaultyMetadataException and aborts the whole call.
			Dimension dim = getDimension(attr.getDimensionId());
			attr.setDimension(dim);
			if (factIds.contains(dim.getFactTableId())) {
				finalAttributes.add(attr);
			}
		}
		return finalAttributes;
	}

	/**
	 * Bare lookup with no dimension attached; callers such as setFilterMetadata add the dimension
	 * themselves.
	 */
	public DimensionAttribute getDimensionAttributeById(Identifier dimAttrId) {
		Optional<AttributeDto> optAttr = dimensionAttrRepo.findById(dimAttrId);
		if (optAttr.isEmpty()) {
			throw new FaultyMetadataException(dimAttrId, "Attribute");
		}
		return new DimensionAttribute(optAttr.get());
	}

	/**
	 * Repository-based counterpart of findMeasuresByFactTableId: hidden measures are skipped and
	 * no access restriction is applied.
	 */
	public List<Measure> getMeasures(Identifier factTableId) {
		List<Measure> measures = new ArrayList<>();
		for (MeasureDto measureDto : measureRepository.findByFactTableId(factTableId)) {
			if (!measureDto.isHidden) {
				measures.add(new Measure(measureDto));
			}
		}
		return measures;
	}

	/**
	 * Throws FaultyMetadataException with the kind Fact when the id is unknown or hidden by access
	 * restrictions.
	 */
	public FactTable getFactTable(Identifier factTableId) {
		Optional<FactDto> optFact = getFactDtoById(factTableId);
		if (optFact.isEmpty()) {
			throw new FaultyMetadataException(factTableId, "Fact");
		}
		return new FactTable(optFact.get());
	}

	/**
	 * Static so callers can use it without the bean. UNION merges duplicate labels across the five
	 * tables, null and empty labels are dropped, and each remaining label becomes an Item whose
	 * key and text are the same value. No ORDER BY is given.
	 */
	public static List<Item> getDefaultReleaseValues(DataSource dataSource) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		String sql = "SELECT default_release FROM metadata.facttable UNION "
				+ "SELECT default_release FROM metadata.dimension UNION "
				+ "SELECT default_release FROM metadata.dimension_attribute UNION "
				+ "SELECT default_release FROM metadata.measure UNION "
				+ "SELECT default_release FROM metadata.measure_filter";

		List<String> results = jdbcTemplate.queryForList(sql, String.class);
		List<Item> items = new ArrayList<>();
		for (String value : results) {
			if (value != null && !value.isEmpty()) {
				items.add(new Item(value, value));
			}
		}
		return items;
	}

	/**
	 * For every attribute with a non-empty criteria group, rebuilds the value column and then the
	 * sort-order column.
	 */
	public void saveAllAttributeGroups() {
		List<AttributeDto> groups = dimensionAttrRepo.findByNonEmptyCriteriaGroup();
		for (AttributeDto attribute : groups) {
			saveAttributeGroupColumn(attribute, false);
			saveAttributeGroupColumn(attribute, true);
		}

	}

	/**
	 * The first call only checks that the dimension exists and throws if it does not. The value
	 * column uses the attribute's column name as text; the sort column is integer and uses
	 * sortOrderColumn, or the column name plus _sort_order when that is blank, so age_group
	 * becomes age_group_sort_order. Every presentation table returned for the dimension gets the
	 * column dropped and re-added before being filled by the generated UPDATE, so earlier contents
	 * are discarded.
	 */
	public void saveAttributeGroupColumn(AttributeDto attribute, boolean isSortOrder) {
		dimensionRepository.findByIdOrThrow(attribute.dimensionId);
		String columnname = attribute.columnname;
		if (isSortOrder) {
			if (attribute.sortOrderColumn != null && !attribute.sortOrderColumn.isBlank()) {
				columnname = attribute.sortOrderColumn;
			} else {
				columnname = columnname + "_sort_order";
			}
		}

		List<String> allTableNames = dimensionRepository.getAllTableNamesById(attribute.dimensionId.composedId);

		for (String table : allTableNames) {
			String tableName = "presentation." + table;
			String columnType = isSortOrder ? "integer" : "text";
			String columnSql = """
					ALTER TABLE %s DROP COLUMN IF EXISTS %s;
					ALTER TABLE %s ADD COLUMN %s %s;
					""".formatted(tableName, columnname, tableName, columnname, columnType);

			List<CriteriaGroup> groups = attribute.readCriteriaGroups();
			SqlQuery query = AttributeGroupQueryBuilder.buildColumnQuery(groups, tableName, isSortOrder, columnname);

			// The column must exist again before the UPDATE runs, so this statement has to come
			// first.
			jt.execute(columnSql);

			jt.update(query.getSql(), query.getParams(), query.getTypes());
		}
	}

	/**
	 * Collects every column named by a condition, in first-seen order with duplicates removed by
	 * the LinkedHashSet, recursing into nested groups. Else groups are not searched. Null input
	 * gives an empty list.
	 */
	private static List<String> getAllColumns(List<CriteriaGroup> groups) {
		Set<String> columns = new LinkedHashSet<>();
		if (groups != null) {
			for (CriteriaGroup group : groups) {
				if (!group.isElse) {
					collectColumns(group.conditions, columns);
				}

			}
		}
		return new ArrayList<>(columns);
	}

	/**
	 * List entries that are neither a condition nor a group are ignored.
	 */
	private static void collectColumns(List<Object> conditions, Set<String> columns) {
		for (Object obj : conditions) {
			if (Condition.isCondition(obj)) {
				Condition condition = Condition.fromMap(obj);
				columns.add(condition.column);
			} else if (CriteriaGroup.isGroup(obj)) {
				CriteriaGroup subgroup = CriteriaGroup.fromMap(obj);
				collectColumns(subgroup.conditions, columns);
			}
		}
	}

	/**
	 * Runs the validation queries built for the dimension's main presentation table, in order, and
	 * returns the rows of the first query that returns any. Each row is rendered as column="value"
	 * pairs, for example gender="f", age="30". An empty list means no query returned a row.
	 */
	public List<String> validateAttributeGroup(AttributeDto attribute, Identifier dimensionId) {
		DimensionDto dimension = dimensionRepository.findByIdOrThrow(dimensionId);

		String tableName = "presentation." + dimension.tablename;
		List<CriteriaGroup> groups = attribute.readCriteriaGroups();
		List<String> allColumns = getAllColumns(groups);
		String colList = String.join(", ", allColumns);

		List<SqlQuery> queries = AttributeGroupQueryBuilder.buildValidationQuery(tableName, colList, groups);

		List<String> results = new ArrayList<String>();
		for (SqlQuery query : queries) {
			results = jt.query(query.getSql(), query.getParams(), query.getTypes(), (rs, rowNum) -> {
				StringJoiner row = new StringJoiner(", ");
				for (String col : allColumns) {
					row.add(col + "=\"" + rs.getString(col) + "\"");
				}
				return row.toString();
			});
			if (!results.isEmpty()) {
				break;
			}
		}

		return results;
	}

	/**
	 * Validates and saves an attribute group on a dimension. A non-empty composed id means edit;
	 * otherwise a new row is created. When the dimension is conformed and every column used by the
	 * criteria is an attribute column of that dimension, a hidden copy is kept on the conformed
	 * dimension and linked. Role-playing dimensions of a conformed target then get hidden linked
	 * copies too. The attribute saved on the given dimension is returned.
	 */
	public AttributeDto saveAttributeGroup(AttributeDto attributeGroup, Identifier dimensionId) {
		boolean editAttribute = attributeGroup.id != null && attributeGroup.id.composedId != null
				&& !attributeGroup.id.composedId.isEmpty();

		if (attributeGroup.caption == null || attributeGroup.caption.isBlank()) {
			throw new FaultyMetadataException("Die Bezeichnung des Attributes darf nicht leer sein.");
		}

		// Rejects a caption already used by another attribute of the same dimension. On create the
		// id is null, so the id comparison never excludes a match, and any existing attribute with
		// the same caption is rejected.
		Optional<AttributeDto> attributeOpt = dimensionAttrRepo.findByDimensionId(dimensionId).stream()
				.filter(a -> a.caption.equals(attributeGroup.caption) && !a.id.equals(attributeGroup.id)).findFirst();

		if (attributeOpt.isPresent()) {
			throw new FaultyMetadataException(
					"Attribut mit der Bezeichnung '" + attributeGroup.caption + "' existiert bereits.");
		}

		Identifier targetAttributeId = attributeGroup.id;
		Identifier targetDimensionId = dimensionId;

		AttributeDto updatedOrCreatedAttribute;

		if (editAttribute) {

			// On edit the existing link to the conformed copy is read from the stored row and
			// kept, because the rebuilt DTO from saveAttribute would otherwise lose it.
			String conformedAttributeId = dimensionAttrRepo.findByIdOrThrow(attributeGroup.id).attrConformedId;
			updatedOrCreatedAttribute = saveAttribute(attributeGroup, targetAttributeId, targetDimensionId, false,
					new Identifier(conformedAttributeId));
		} else {

			updatedOrCreatedAttribute = saveAttribute(attributeGroup, null, targetDimensionId, false, null);
		}

		DimensionDto dimension = this.dimensionRepository.findByIdOrThrow(dimensionId);

		if (dimension.conformed != null && !dimension.conformed.isBlank()) {
			List<String> attributeColumns = this.dimensionAttrRepo.findByDimensionId(dimensionId).stream()
					.map(d -> d.columnname).collect(Collectors.toList());
			List<CriteriaGroup> groups = attributeGroup.readCriteriaGroups();
			List<String> allColumns = getAllColumns(groups);
			// Only when the dimension provides every referenced column does the target switch to
			// the conformed dimension; otherwise targetDimensionId stays the given dimension for
			// the role-playing step below.
			if (attributeColumns.containsAll(allColumns)) {
				targetDimensionId = new Identifier(dimension.conformed);

				// Edit updates the known conformed copy in place. Create saves the conformed copy
				// first to get its id, then saves the local attribute again under its own id with
				// the link to that copy.
				if (editAttribute) {

					Identifier confId = new Identifier(updatedOrCreatedAttribute.attrConformedId);
					saveAttribute(attributeGroup, confId, targetDimensionId, true, null);
				} else {

					AttributeDto confAttr = saveAttribute(attributeGroup, null, targetDimensionId, true, null);
					updatedOrCreatedAttribute = saveAttribute(attributeGroup, updatedOrCreatedAttribute.id, dimensionId,
							false, confAttr.id);
				}
			}
		}

		// if an attribute is being conformed, do also conform all role playing
		// dimensions

		if (targetDimensionId.namespace.startsWith("conf")) {
			// Collects every dimension whose conformed field equals the target conformed
			// dimension, excluding the dimension the group was saved on.
			List<DimensionDto> rolePlayingDimensions = new ArrayList<>();
			for (DimensionDto d : this.dimensionRepository.findAll()) {
				if (d.conformed != null && d.conformed.equals(targetDimensionId.composedId)
						&& !d.id.equals(dimensionId)) {
					rolePlayingDimensions.add(d);
				}
			}

			for (DimensionDto dimensionDto : rolePlayingDimensions) {

				Identifier targetAttribute = null;
				// a group saved on the conformed dimension itself is the one its role players refer to
				String conformedId = updatedOrCreatedAttribute.attrConformedId;
				if (conformedId == null || conformedId.isBlank()) {
					conformedId = updatedOrCreatedAttribute.id.composedId;
				}

				// On edit, the existing copy in the role-playing dimension is found by its
				// conformed link and updated. If none is found, or on create, targetAttribute
				// stays null and a new hidden copy is saved.
				if (editAttribute) {

					Optional<AttributeDto> attr = dimensionAttrRepo.findByDimensionIdAndAttrConformedId(dimensionDto.id,
							conformedId);

					if (attr.isPresent()) {
						targetAttribute = attr.get().id;
					}

				}

				saveAttribute(attributeGroup, targetAttribute, dimensionDto.id, true, new Identifier(conformedId));

			}
		}

		return updatedOrCreatedAttribute;
	}

	/**
	 * Only caption, description and defaultRelease are taken from the argument; every other field
	 * keeps its stored value, and the dimension is marked custom.
	 */
	public DimensionDto saveExistingDimensionAndOverrideFields(DimensionDto dimension) {

		DimensionDto dimensionDto = dimensionRepository.findByIdOrThrow(dimension.id);

		dimensionDto.caption = dimension.caption;
		dimensionDto.description = dimension.description;
		dimensionDto.defaultRelease = dimension.defaultRelease;
		dimensionDto.isCustom = true;

		return dimensionRepository.save(dimensionDto);
	}

	public DimensionDto saveDimension(DimensionDto dimension) {
		return dimensionRepository.save(dimension);
	}

	public AttributeDto saveAttribute(AttributeDto attribute) {
		return dimensionAttrRepo.save(attribute);
	}

	/**
	 * Builds a new DTO for every save instead of changing the stored row. The column name is
	 * derived from the caption, and the sort column is that name plus _sort_order, which matches
	 * the name the column builders use. A null targetAttributeId is how callers request a new row;
	 * they then take the id from the returned DTO.
	 */
	private AttributeDto saveAttribute(AttributeDto attributeGroup, Identifier targetAttributeId,
			Identifier targetDimensionId, boolean isHidden, Identifier conformedAttribute) {

		AttributeDto newAttrDto = new AttributeDto();
		newAttrDto.id = targetAttributeId;
		newAttrDto.dimensionId = targetDimensionId;
		newAttrDto.caption = attributeGroup.caption;
		newAttrDto.description = attributeGroup.description;
		newAttrDto.columnname = attributeGroup.getColumnNameFromCaption();
		newAttrDto.criteriaGroups = attributeGroup.criteriaGroups;
		newAttrDto.isHidden = isHidden;
		// The release label is custom_ followed by the current date as year-month-day.
		newAttrDto.defaultRelease = DbMetaAdapter.getCustomDefaultReleaseForCurrentDate();
		newAttrDto.isCustom = true;
		newAttrDto.sortOrderColumn = newAttrDto.columnname + "_sort_order";
		if (conformedAttribute != null) {
			newAttrDto.attrConformedId = conformedAttribute.composedId;
		}
		return dimensionAttrRepo.save(newAttrDto);
	}

	/**
	 * Refuses when a report references the id. It then drops the presentation columns and deletes
	 * every attribute linked to the same conformed id, which is the stored link if there is one,
	 * otherwise the attribute's own id. Finally it deletes that conformed row and the attribute
	 * itself. For a local attribute L linked to C, with a role-playing copy R also linked to C,
	 * the loop removes L and R, and then C and L are deleted by id.
	 */
	public void deleteAttributeGroupById(Identifier attributeId) throws IllegalMetaDataOperation {
		AttributeDto attribute = dimensionAttrRepo.findByIdOrThrow(attributeId);
		failIfIdIsUsedInReport(attributeId, attribute.caption);
		deleteColumnForAttributeGroup(attributeId, attribute.dimensionId);
		String conformedId = attribute.attrConformedId != null ? attribute.attrConformedId : attribute.id.composedId;
		for (AttributeDto rolePlayingAttribute : dimensionAttrRepo.findAll()) {
			if (rolePlayingAttribute.attrConformedId != null && !rolePlayingAttribute.attrConformedId.isBlank()
					&& rolePlayingAttribute.attrConformedId.equals(conformedId)) {
				dimensionAttrRepo.deleteById(rolePlayingAttribute.id);
			}
		}
		dimensionAttrRepo.deleteById(conformedId);
		dimensionAttrRepo.deleteById(attributeId);
	}

	/**
	 * Drops the value column and columnname_sort_order from every presentation table of the
	 * attribute's dimension; for example age_group removes age_group and age_group_sort_order. IF
	 * EXISTS lets the drop succeed when a table never had the columns.
	 */
	public void deleteColumnForAttributeGroup(Identifier attrId, Identifier dimId) {
		AttributeDto attribute = dimensionAttrRepo.findByIdOrThrow(attrId);
		String columnname = attribute.columnname;
		List<String> allTableNames = dimensionRepository.getAllTableNamesById(attribute.dimensionId.composedId);
		for (String table : allTableNames) {
			String sql = """
					ALTER TABLE %s.%s
					DROP COLUMN IF EXISTS %s;

					ALTER TABLE %s.%s
					DROP COLUMN IF EXISTS %s_sort_order;
					""".formatted("presentation", table, columnname, "presentation", table, columnname);

			jt.update(sql);
		}
	}

	public List<AttributeDto> getAttributeGroups() {
		return dimensionAttrRepo.findByNonEmptyCriteriaGroup();
	}

	/**
	 * Returns values of one attribute that contain searchString anywhere, case-insensitively via
	 * ILIKE; % and _ in the search text act as wildcards. A limit of 0 or more adds LIMIT; a
	 * negative limit returns everything. The order is the same as getDimensionAttributeValues:
	 * special values first, then the sort column.
	 */
	public List<String> getFilteredValuesForAttribute(Identifier id, final String searchString, int limit) {
		List<String> result = new ArrayList<String>();
		DimensionAttribute attr = getDimensionAttributeById(id);
		Dimension dim = getDimension(attr.getDimensionId());
		attr.setDimension(dim);

		String sortOrderColumnName = attr.getSortOrderColumn() != null ? attr.getSortOrderColumn()
				: attr.getColumnname();
		String templateSql = "SELECT DISTINCT d.%s AS value, d.%s, array_position(array[%s], d.%s::text) FROM presentation.%s d WHERE d.%s IS NOT NULL AND d.%s ILIKE ? ORDER BY 3, 2 ASC ";
		final String query;
		if (limit >= 0) {
			templateSql += "LIMIT ?;";
		} else {
			templateSql += ";";
		}
		// Seven arguments for the seven %s slots; the search pattern and the limit stay as ?
		// placeholders.
		query = String.format(templateSql, attr.getColumnname(), sortOrderColumnName,
				DimensionAttribute.specialValueListForSql(), attr.getColumnname(), attr.getTablename(),
				attr.getColumnname(), attr.getColumnname());

		// A custom PreparedStatementCreator is used so the search pattern is bound as parameter 1
		// and the limit, only when present, as parameter 2.
		List<String> values = jt.query(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				PreparedStatement pstmt = con.prepareStatement(query);
				pstmt.setString(1, "%" + searchString + "%");
				if (limit >= 0) {
					pstmt.setInt(2, limit);
				}
				return pstmt;
			}
		}, (rs, rowNum) -> {
			return rs.getString("value");
		}).stream().distinct().collect(Collectors.toList());

		result.addAll(values);
		return result;

	}

	/**
	 * The report check runs only when hiding; unhiding is never blocked. Any attribute changed
	 * here becomes custom.
	 */
	public void hideAttributeById(Identifier id, Boolean hide) throws IllegalMetaDataOperation {
		AttributeDto attributeDto = dimensionAttrRepo.findByIdOrThrow(id);
		if (hide) {
			failIfIdIsUsedInReport(id, attributeDto.caption);
		}

		if (!attributeDto.isCustom) {
			attributeDto.isCustom = true;
		}

		attributeDto.isHidden = hide;
		dimensionAttrRepo.save(attributeDto);
	}

	/**
	 * The query collects, for every stored report, the ids it uses directly: the factTableIds,
	 * leftDimensionAttributeIds, topDimensionAttributeIds and measureIds arrays and each filter's
	 * dimensionAttributeId. It also adds the dimension id of every attribute used on the left, on
	 * the top or in filters. So a dimension counts as used when a report names only one of its
	 * attributes. The id is compared as its toString form.
	 */
	public void failIfIdIsUsedInReport(Identifier id, String caption) throws IllegalMetaDataOperation {

		String sql = "WITH report_definitions AS (\n" + "    SELECT\n" + "        rd.name AS report_name,\n"
				+ "        rd.definition::jsonb AS definition\n" + "    FROM metadata.rw_report_definitions rd\n"
				+ "),\n" + "direct_ids AS (\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'factTableIds', '[]'::jsonb)) AS used_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'leftDimensionAttributeIds', '[]'::jsonb)) AS used_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'topDimensionAttributeIds', '[]'::jsonb)) AS used_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'measureIds', '[]'::jsonb)) AS used_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, filter_obj->>'dimensionAttributeId' AS used_id\n"
				+ "    FROM report_definitions r\n"
				+ "       CROSS JOIN LATERAL jsonb_array_elements(COALESCE(r.definition->'filters', '[]'::jsonb)) AS filter_obj\n"
				+ "),\n" + "used_attribute_ids AS (\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'leftDimensionAttributeIds', '[]'::jsonb)) AS attribute_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, jsonb_array_elements_text(COALESCE(r.definition->'topDimensionAttributeIds', '[]'::jsonb)) AS attribute_id FROM report_definitions r UNION\n"
				+ "    SELECT r.report_name, filter_obj->>'dimensionAttributeId' AS attribute_id FROM report_definitions r CROSS JOIN LATERAL jsonb_array_elements(COALESCE(r.definition->'filters', '[]'::jsonb)) AS filter_obj\n"
				+ "),\n" + "indirect_dimension_ids AS (\n" + "    SELECT DISTINCT\n"
				+ "        u.report_name,\n" + "        da.dimension_id::text AS used_id\n"
				+ "    FROM used_attribute_ids u\n" + "    JOIN metadata.dimension_attribute da\n"
				+ "        ON da.id::text = u.attribute_id\n" + "),\n" + "all_used_ids AS (\n"
				+ "    SELECT report_name, used_id\n" + "    FROM direct_ids\n" + "    UNION\n"
				+ "    SELECT report_name, used_id\n" + "    FROM indirect_dimension_ids\n" + ")\n"
				+ "SELECT report_name\n" + "FROM all_used_ids\n" + "WHERE used_id = ?\n" + "LIMIT 1\n";

		// The extractor returns the name from the first row, or null when no report uses the id;
		// LIMIT 1 means at most one name comes back.
		String reportName = new JdbcTemplate(dataSource).query(sql,
				rs -> rs.next() ? rs.getString("report_name") : null, id.toString());

		if (reportName != null) {
			throw new IllegalMetaDataOperation("Das Objekt '" + caption + "' (" + id
					+ ") kann nicht gelöscht werden, weil es noch im Bericht '" + reportName + "' verwendet wird.");
		}

	}

	/**
	 * Same rules as hideAttributeById: the report check, which also counts attributes of this
	 * dimension used in reports, runs only when hiding, and the dimension becomes custom.
	 */
	public void hideDimensionById(Identifier id, Boolean hide) throws IllegalMetaDataOperation {

		DimensionDto dimensionDto = dimensionRepository.findByIdOrThrow(id);
		if (hide) {
			failIfIdIsUsedInReport(id, dimensionDto.caption);
		}

		if (!dimensionDto.isCustom) {
			dimensionDto.isCustom = true;
		}

		dimensionDto.isHidden = hide;
		dimensionRepository.save(dimensionDto);

	}

	/**
	 * Lists stored reports, taking each report's fact id from the factTableId key of its JSON
	 * definition. The inner join drops reports whose fact id has no facttable row. Optional
	 * filters are appended after the access restriction in the order facts, Sachgebiet, title, and
	 * the setter binds them in the same order; for example, Sachgebiet 3 and title abc give AND
	 * ft.sachgebiettid = ? AND rf.name LIKE ? with parameters 3 and %abc%.
	 */
	public List<StoredReport> findStoredReports(Optional<String> title, Optional<Integer> sach,
			Optional<List<String>> facts) {
		String sql = "WITH reports_with_facts AS (\n" + "SELECT\n" + "    rd.*\n"
				+ "    ,(rd.definition::jsonb ->> 'factTableId') AS fact_id\n" + "FROM\n"
				+ "    metadata.rw_report_definitions rd\n" + ")\n"
				+ "SELECT rf.*, ft.sachgebiettid FROM reports_with_facts rf\n"
				+ "INNER JOIN metadata.facttable ft ON ft.id = fact_id\n" + "WHERE 1=1\n";

		sql = applyAccessRestrictions(sql);

		if (facts.isPresent() && !facts.get().isEmpty()) {
			// An empty fact list adds no condition, so it means no fact filter rather than no
			// match.
			sql += " AND rf.fact_id = ANY(?) ";
		}

		if (sach.isPresent()) {
			sql += " AND ft.sachgebiettid = ? ";
		}

		if (title.isPresent()) {
			sql += " AND rf.name LIKE ? ";
		}

		return jt.query(sql, (PreparedStatement ps) -> {
			int paramIndex = 1;

			if (facts.isPresent() && !facts.get().isEmpty()) {
				// The fact ids are bound as a single TEXT array so that ANY(?) can match against
				// them.
				Array array = ps.getConnection().createArrayOf("TEXT", facts.get().toArray());
				ps.setArray(paramIndex++, array);
			}

			if (sach.isPresent()) {
				ps.setInt(paramIndex++, sach.get());
			}

			if (title.isPresent()) {
				ps.setString(paramIndex++, "%" + title.get() + "%");
			}

		}, (rs, rowNum) -> {
			// Columns are read by position from rd.*, so this mapping depends on the column order
			// of rw_report_definitions.
			StoredReport report = new StoredReport();
			report.id = rs.getInt(1);
			report.name = rs.getString(2);
			report.definition = rs.getString(3);
			report.description = rs.getString(4);
			report.showTotalColumn = rs.getInt(5);

			StoredReport.setReportDefinitionFromJson(report);

			return report;
		});

	}

	/**
	 * Returns the dimensions of the secondary fact table that share a conformed dimension with
	 * some dimension of the primary fact table. Only id and caption are filled in, and DISTINCT
	 * removes repeats when several primary dimensions share the same conformed dimension.
	 */
	public List<Dimension> findRolePlayingDimensionsByFacttables(Identifier primaryFactId, Identifier secondaryFactId) {
		String sql = "WITH first_dims AS (\n" + "    SELECT id, caption, conformed, facttable_id\n"
				+ "    FROM metadata.dimension\n" + "    WHERE conformed IS NOT NULL AND facttable_id = ?\n"
				+ "),\n" + "second_dims AS (\n" + "    SELECT id, caption, conformed, facttable_id\n"
				+ "    FROM metadata.dimension\n" + "    WHERE conformed IS NOT NULL AND facttable_id = ?\n"
				+ ")\n" + "SELECT distinct\n" + "    s.id,\n" + "    s.caption\n" + "FROM first_dims f\n"
				+ "JOIN second_dims s ON f.conformed = s.conformed\n";

		List<Dimension> dims = new ArrayList<>();
		SqlRowSet result = jt.queryForRowSet(sql, primaryFactId.composedId, secondaryFactId.composedId);
		result.beforeFirst();
		while (result.next()) {
			DimensionDto dto = new DimensionDto();
			dto.id = new Identifier(result.getString("id"));
			dto.caption = result.getString("caption");

			Dimension dim = new Dimension();
			dim.setDimensionDto(dto);
			dims.add(dim);
		}

		return dims;
	}

	/**
	 * Takes the numeric part after the colon of custom ids from six metadata tables and adds 1 to
	 * the maximum; for example custom:4 and custom:9 give custom:10. MAX over no rows returns a
	 * single NULL, so maxValue stays 1 and the result is custom:1.
	 */
	public static Identifier getNewCustomIdentifier(DataSource dataSource) {
		String query = "WITH all_ids AS ( " + "SELECT split_part(id, ':', 2) AS id_part "
				+ "FROM metadata.facttable WHERE is_custom = true " + "UNION ALL "
				+ "SELECT split_part(id, ':', 2) FROM metadata.dimension WHERE is_custom = true " + "UNION ALL "
				+ "SELECT split_part(id, ':', 2) FROM metadata.dimension_attribute WHERE is_custom = true "
				+ "UNION ALL " + "SELECT split_part(id, ':', 2) FROM metadata.measure WHERE is_custom = true "
				+ "UNION ALL " + "SELECT split_part(id, ':', 2) FROM metadata.attribute_group " + "UNION ALL "
				+ "SELECT split_part(id, ':', 2) FROM metadata.measure_filter WHERE is_custom = true "
				+ ") " + "SELECT MAX(CAST(id_part AS INTEGER)) AS max_int " + "FROM all_ids;";

		JdbcTemplate jt = new JdbcTemplate(dataSource);
		int maxValue = 1;
		try {
			Integer maxCustomId = jt.queryForObject(query, Integer.class);
			if (maxCustomId != null) {
				maxValue += maxCustomId;
			}
		} catch (EmptyResultDataAccessException e) {
			// No results found in the query
		}

		// Format the result as custom:###
		return new Identifier("custom:" + maxValue);
	}

	/**
	 * Uses the system default time zone and the proleptic year pattern uuuu, so the label reads
	 * custom_ followed by year-month-day.
	 */
	public static String getCustomDefaultReleaseForCurrentDate() {
		LocalDate now = LocalDate.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd");
		return "custom_" + now.format(formatter);
	}

	/**
	 * Counts, for each conformed dimension, how many dimensions point to it, and returns this fact
	 * table's dimensions whose conformed dimension has at least two such references. For example,
	 * conformed C used by dimensions of F1 and F2 has a count of 2, so the F1 dimension is
	 * returned when factId is F1. Only id and caption are filled in.
	 */
	public List<Dimension> findConformedDimensionsWithAtLeastTwoOccurences(Identifier factId) {

		String sql = "WITH cd_occurrence AS (\n" + "   SELECT count(cd.id) AS num_cd,\n" + "          cd.id\n"
				+ "   FROM metadata.dimension d\n" + "   JOIN metadata.dimension cd ON d.conformed = cd.id\n"
				+ "   GROUP BY cd.id\n" + "   ORDER BY 1 DESC\n" + ")\n" + "SELECT *\n"
				+ "FROM metadata.dimension d\n" + "LEFT JOIN cd_occurrence cdo ON cdo.id = d.conformed\n"
				+ "WHERE d.conformed IS NOT NULL AND num_cd >= 2\n" + "and d.facttable_id = ?\n";

		List<Dimension> dims = new ArrayList<>();
		SqlRowSet result = jt.queryForRowSet(sql, new Object[] { factId.composedId });
		result.beforeFirst();
		while (result.next()) {
			DimensionDto dto = new DimensionDto();
			dto.id = new Identifier(result.getString("id"));
			dto.caption = result.getString("caption");

			Dimension dim = new Dimension();
			dim.setDimensionDto(dto);
			dims.add(dim);
		}

		return dims;
	}

	/**
	 * Swaps the position values of two attributes, nulls included, and saves both rows.
	 */
	public void switchAttributePositions(Identifier id1, Identifier id2) {
		AttributeDto attributeDto1 = dimensionAttrRepo.findByIdOrThrow(id1);
		AttributeDto attributeDto2 = dimensionAttrRepo.findByIdOrThrow(id2);
		Integer originPosition = attributeDto1.position;
		attributeDto1.position = attributeDto2.position;
		attributeDto2.position = originPosition;
		dimensionAttrRepo.save(attributeDto1);
		dimensionAttrRepo.save(attributeDto2);
	}

	/**
	 * Returns the values of the conformed attribute whose ids occur as join keys in the primary
	 * fact table or in any secondary fact table that joins through a dimension conformed to this
	 * attribute's dimension. A primary join column c1 in f1 plus a matching secondary c2 in f2
	 * gives d.id IN( SELECT c1 FROM presentation.f1 UNION SELECT c2 FROM presentation.f2). The
	 * secondary join criteria must already have their dimensions loaded, as
	 * getSecondaryFactTableMetadata does.
	 */
	public List<String> getTopDimensionAttributeValuesForFactTables(DimensionAttribute confAttr,
			DimensionAttribute rolePlayingPrimaryFact, FactTable primaryFactTable,
			List<SecondaryFacttable> secondaryFactTables) {

		String sortOrderColumnName = confAttr.getSortOrderColumn() != null ? confAttr.getSortOrderColumn()
				: confAttr.getColumnname();
		String sql = "SELECT DISTINCT d.%s AS value, d.%s, array_position(array[%s], d.%s::text) FROM presentation.%s d WHERE d.id IN( ";

		StringJoiner unionJoiner = new StringJoiner(" UNION ");
		unionJoiner.add("SELECT " + rolePlayingPrimaryFact.getJoincolumn() + " FROM presentation."
				+ primaryFactTable.getTablename());
		for (SecondaryFacttable factTable : secondaryFactTables) {
			for (JoinCriteria joinCriteria : factTable.joinCriterias) {
				if (joinCriteria.secondaryDimension.getConformed().equals(confAttr.getDimId())) {
					unionJoiner.add("SELECT " + joinCriteria.secondaryDimension.getJoincolumn()
							+ " FROM presentation." + factTable.factTable.getTablename());
				}
			}
		}

		sql += unionJoiner.toString() + ")";
		sql += " ORDER BY 3, 2 ASC";
		// Five arguments for the five %s slots; the IN list has no placeholders.
		String query = String.format(sql, confAttr.getColumnname(), sortOrderColumnName,
				DimensionAttribute.specialValueListForSql(), confAttr.getColumnname(), confAttr.getTablename());
		return jt.query(query, (rs, rowNum) -> rs.getString("value")).stream().distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Looks up the attribute in a role-playing dimension that is linked to the given conformed
	 * attribute. No row, or a blank id, gives an empty Optional; more than one row, or any other
	 * database failure, becomes an IllegalStateException.
	 */
	public Optional<Identifier> findRolePlayingAttributeId(Identifier conformedAttributeId, Identifier rolePlayingDimensionId) {
		String sql = "select id from metadata.dimension_attribute where conformed = ? and dimension_id = ?";
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		try {
			String id = jdbcTemplate.queryForObject(
					sql,
					(rs, rowNum) -> rs.getString("id"),
					conformedAttributeId.composedId,
					rolePlayingDimensionId.composedId
			);

			if (id == null || id.isBlank()) {
				return Optional.empty();
			}

			return Optional.of(new Identifier(id));
		} catch (EmptyResultDataAccessException e) {
			return Optional.empty();
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new IllegalStateException("Expected exactly one role-playing attribute for conformedAttributeId="
					+ conformedAttributeId + " and rolePlayingDimensionId=" + rolePlayingDimensionId + " but found multiple", e);
		} catch (DataAccessException e) {
			throw new IllegalStateException("Failed to load role-playing attribute for conformedAttributeId="
					+ conformedAttributeId + " and rolePlayingDimensionId=" + rolePlayingDimensionId, e);
		}
	}

	/**
	 * A null or blank conformed id returns false without querying; otherwise true when at least
	 * one dimension of the fact table is conformed to that id.
	 */
	public boolean factTableHasConformedDimension(Identifier factTableId, String conformedDimensionId) {
		if (conformedDimensionId == null || conformedDimensionId.isBlank()) {
			return false;
		}

		String sql = "SELECT COUNT(*) FROM metadata.dimension WHERE facttable_id = ? AND conformed = ?";
		Integer count = new JdbcTemplate(dataSource).queryForObject(
				sql,
				Integer.class,
				factTableId.composedId,
				conformedDimensionId
		);

		return count != null && count > 0;
	}

	/**
	 * Fills each secondary fact table in place with its FactTable, measures and join dimensions,
	 * and leaves out secondaries that have no measures. For each measure, every left attribute
	 * whose conformed dimension the secondary fact lacks is recorded as not in grain: as
	 * alias.column when join is not union, or as the column alias for union. For example, two
	 * measures and one such attribute add the attribute id to the secondary twice. An attribute
	 * without a conformed dimension always counts as not in grain.
	 */
	public List<SecondaryFacttable> getSecondaryFactTableMetadata(List<SecondaryFacttable> secondaryFacttables,
			List<Identifier> leftDimensionAttributeIds) {

		if (secondaryFacttables == null || secondaryFacttables.isEmpty()) {
			return new ArrayList<>();
		}

		List<SecondaryFacttable> result = new ArrayList<>();
		for (SecondaryFacttable secondaryFacttable : secondaryFacttables) {
			FactTable fact = getFactTable(secondaryFacttable.factId);
			secondaryFacttable.factTable = fact;

			secondaryFacttable.measures = getMeasureMetadata(secondaryFacttable.measureIds);
			// if there are no measures for secondary fact table skip it
			if (secondaryFacttable.measures == null || secondaryFacttable.measures.isEmpty()) {
				continue;
			}
			for (Measure measure : secondaryFacttable.measures) {
				measure.factTableName = fact.getTablename();
				for (Identifier attributeId : leftDimensionAttributeIds) {
					// The attribute and its dimension are loaded again for every measure and
					// attribute pair, so the number of lookups grows with measures times left
					// attributes.
					DimensionAttribute attr = getDimensionAttributeMetadataById(attributeId);
					boolean isInGrain = factTableHasConformedDimension(secondaryFacttable.factId,
							attr.getDimConformedId());
					if (!isInGrain) {
						if (!secondaryFacttable.join.equals("union")) {
							measure.attributesNotInGrain.add(attr.getDimensionTableAlias() + "." + attr.getColumnname());
							secondaryFacttable.attributesNotInGrain.add(attr.getId().composedId);
						} else {
							measure.attributesNotInGrain.add(attr.getDimensionColumnAlias());
							secondaryFacttable.attributesNotInGrain.add(attr.getId().composedId);
						}

					}
				}
			}
			// Join criteria are resolved only for secondaries that passed the measure check, and
			// an unknown dimension id throws FaultyMetadataException.
			for (JoinCriteria joinCriteria : secondaryFacttable.joinCriterias) {
				joinCriteria.leadingDimension = getDimension(joinCriteria.leadingRolePlayingDimensionId);
				joinCriteria.secondaryDimension = getDimension(joinCriteria.secondaryRolePlayingDimensionId);
			}
			result.add(secondaryFacttable);

		}

		return result;
	}

	/**
	 * Refuses deletion while any stored report refers to the attribute; only this row is deleted,
	 * with no column or conformed-copy cleanup.
	 */
	public void deleteAttributeDto(AttributeDto attribute) throws IllegalMetaDataOperation {
		failIfIdIsUsedInReport(attribute.id, attribute.caption);
		dimensionAttrRepo.deleteById(attribute.id);
	}

	/**
	 * The report check also counts reports that use one of this dimension's attributes; only the
	 * dimension row is deleted.
	 */
	public void deleteDimensionDto(DimensionDto dimension) throws IllegalMetaDataOperation {
		failIfIdIsUsedInReport(dimension.id, dimension.caption);
		dimensionRepository.deleteById(dimension.id);
	}

	/**
	 * Returns the ids found in none of the facttable, dimension, dimension_attribute and measure
	 * tables, keeping input order and duplicates; for [f1, x] with only f1 stored the result is
	 * [x]. An empty input returns an empty list without querying.
	 */
	public List<Identifier> getInvalidIds(List<Identifier> ids) {
		if (ids.isEmpty()) {
			return List.of();
		}

		String sql = """
				SELECT id FROM (
				    SELECT id FROM metadata.facttable
				    UNION ALL SELECT id FROM metadata.dimension
				    UNION ALL SELECT id FROM metadata.dimension_attribute
				    UNION ALL SELECT id FROM metadata.measure
				) x WHERE id IN (%s)
				""".formatted(String.join(",", Collections.nCopies(ids.size(), "?")));

		List<String> stringIds = ids.stream().map(Identifier::toString).toList();

		List<String> validIds = new JdbcTemplate(dataSource).queryForList(sql, String.class, stringIds.toArray());

		return ids.stream()
				.filter(id -> !validIds.contains(id.toString()))
				.toList();

	}

}
