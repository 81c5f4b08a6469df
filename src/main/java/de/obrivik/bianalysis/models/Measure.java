package de.obrivik.bianalysis.models;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.MeasureDto;
import de.obrivik.bianalysis.repository.dto.MeasureFilterDto;
import de.obrivik.rest.model.ColumnType;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Wraps a row of metadata.measure, as FactTable, Dimension and DimensionAttribute wrap theirs.
 * The public fields are set while a report is prepared.
 */
public class Measure {

	private MeasureDto measureDto;

	// qualifier of the measure column in the generated SQL
	public String factTableName;
	// the measure belongs to another fact table of a drill-across: it is selected as null
	public boolean isNullMeasure = false;
	// boolean SQL expression of the measure filter, put into FILTER (WHERE ...)
	public String filterCondition;
	// attribute of the measure filter; its dimension is joined to the fact table
	public Identifier filterAttributeId;
	public List<String> attributesNotInGrain = new ArrayList<>();

	public Measure() {}

	public Measure(MeasureDto measureDto) {
		this.measureDto = measureDto;
	}

	/**
	 * The filter's attribute is compared under the alias that SQLGenerator gives the joined
	 * dimension table.
	 */
	public void setMeasureFilterAttributes(MeasureFilterDto filter, DimensionAttribute attribute, Dimension dimension) {
		filterAttributeId = attribute.getId();
		String alias = dimension.getAlias() != null ? dimension.getAlias()
				: DimensionAttribute.generateDimensionTableAlias(dimension.getJoincolumn());
		filterCondition = buildCondition(alias + "." + attribute.getColumnname(), filter);
	}

	public void setFactColumnFilter(MeasureFilterDto filter) {
		filterCondition = buildCondition(factTableName + "." + filter.factColumnFilter, filter);
	}

	/**
	 * The import stores the values as a list of quoted literals with doubled quotes (''a'', ''b'').
	 */
	private static String buildCondition(String column, MeasureFilterDto filter) {
		StringJoiner condition = new StringJoiner(" AND ");
		if (filter.includedValues != null && !filter.includedValues.isBlank()) {
			condition.add(column + " IN (" + filter.includedValues.replace("''", "'") + ")");
		}
		if (filter.excludedValues != null && !filter.excludedValues.isBlank()) {
			condition.add(column + " NOT IN (" + filter.excludedValues.replace("''", "'") + ")");
		}
		return condition.length() == 0 ? null : condition.toString();
	}

	public MeasureDto getMeasureDto() {
		return measureDto;
	}

	public Identifier getId() {
		return measureDto.id;
	}

	public String getCaption() {
		return measureDto.caption;
	}

	public String getDescription() {
		return measureDto.description;
	}

	public Identifier getFacttableId() {
		return measureDto.factTableId;
	}

	/**
	 * Null when the measure has no filter; a NULL column can be read as an empty Identifier.
	 */
	public Identifier getMeasureFilterId() {
		Identifier id = measureDto.measureFilterId;
		return id == null || id.composedId == null ? null : id;
	}

	public String getColumnname() {
		return measureDto.columnname;
	}

	public String getAggregationType() {
		return measureDto.aggregationType;
	}

	public ColumnType getMeasureType() {
		return measureDto.measureType == null ? ColumnType.IntegerColumn : ColumnType.valueOf(measureDto.measureType);
	}
}
