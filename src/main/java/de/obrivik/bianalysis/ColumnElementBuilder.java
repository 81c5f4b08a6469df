package de.obrivik.bianalysis;

import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.models.Measure;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.apache.log4j.Logger;

public class ColumnElementBuilder {
	private static Logger logger = Logger.getLogger(ColumnElementBuilder.class);
	
	/**
	 * builds one column element for each combination of top dimension attribute values and measures,
	 * or one per measure if there are no top dimension attributes.
	 */
	public static List<ColumnElement> buildColumnElements(ReportMetadata reportMetadata) {
		List<Filter> filters = reportMetadata.filters;
		List<Measure> measures = reportMetadata.measures;
		List<DimensionAttribute> dimensionAttributes = reportMetadata.topDimensionAttributes;
		//the final list of column elements to be build
		List<ColumnElement> columnElements = new ArrayList<>();
		
		String HEADER_DIVIDER = " || ";
		String KENNZAHL_IDENTIFIER = "Kennzahl|";
		// Without measures, no columns are produced at all, even when top dimension attributes
		// exist.
		if (measures == null || measures.isEmpty()) return columnElements; 
		// This is always 0, so each columnNumber equals the element's index in the returned list.
		int colStartPoint = 0;
		if (dimensionAttributes == null || dimensionAttributes.isEmpty()){
//			if no dimension attributes, then order columns by measures only...
			for (Measure measure : measures) {
				columnElements.add(new ColumnElement(measure, colStartPoint+columnElements.size()));
			}
			return columnElements;
		} 
		
//		get lists of values of dimension attributes 
//		(the list of list of strings for each dimension attributes containing the value set for the especific attribute)
		List<List<String>> dimAttrCombinations = cartesianProductOfDimensionAttributeValues(dimensionAttributes, filters);
//		build columns element for each combination of dimension attributes and measures:
		for (int i = 0; i < dimAttrCombinations.size(); i++) {
			StringJoiner captionJoiner = new StringJoiner(HEADER_DIVIDER);
			StringJoiner headerJoiner = new StringJoiner(HEADER_DIVIDER);
			StringJoiner filterJoiner = new StringJoiner(" AND ");
			List<String> comb = dimAttrCombinations.get(i);
			// comb.get(j) belongs to dimensionAttributes.get(j) because cartesian keeps the list
			// order.
			for (int j = 0; j < comb.size(); j++) {
				DimensionAttribute attr = dimensionAttributes.get(j);
				String value = comb.get(j);
				captionJoiner.add(ColumnElement.buildField(attr, value));
				headerJoiner.add(ColumnElement.buildHeader(attr, value));
				filterJoiner.add(ColumnElement.buildFilter(attr, value));
			}
			
			String partialCaption = captionJoiner.toString();
			String partialHeader = headerJoiner.toString();
			String filter = filterJoiner.toString();
			
			for (Measure measure : measures) {
				// An example caption is "D1: A1|x || D2: A2|y || Kennzahl|<id>". The filter for
				// the same column is the matching equality conditions joined by AND.
				String finalCaption = partialCaption + HEADER_DIVIDER + KENNZAHL_IDENTIFIER+measure.getId().composedId;
				String finalHeader = partialHeader + HEADER_DIVIDER + KENNZAHL_IDENTIFIER+ measure.getCaption();
				ColumnElement colElement = new ColumnElement(finalCaption, filter, measure,  colStartPoint+columnElements.size());
				colElement.setHeader(finalHeader);
				columnElements.add(colElement);
			}
		}
		// If any top attribute is a null attribute, every column is flagged.
		boolean nullTopAttributeExists = false;
		for (DimensionAttribute attr :  dimensionAttributes) {
			if (attr.isNullAttribute()) {
				nullTopAttributeExists = true;
			}
		}
		for (ColumnElement columnElement : columnElements) {
			// Each column holds the same Measure object as reportMetadata.measures, so this flag
			// is set on those shared measures.
			if (nullTopAttributeExists) columnElement.measure.isNullMeasure = true;
		}
		return columnElements;
	}
	
	/**
	 * returns list of lists containing all combinations of the values of dimension attributes. For example, if there are 3 different dimension attributes with 3, 5 and 2 values respectively,
	 * the result will be a list containing 30 lists of 3 values each (one value for each dimension attribute). 
	 */
	private static List<List<String>> cartesianProductOfDimensionAttributeValues(List<DimensionAttribute> dimAttrs, List<Filter> allFilters) {
		//find, for each DimensionAttribute, the corresponding Filter that contains the values to filter just for these attributes
		List<List<String>> allDimAttrVals = new ArrayList<>();
		for (DimensionAttribute attr : dimAttrs) {
			Filter compoundFilter = Filter.findFilterById(allFilters, attr.getId());
			if (compoundFilter != null) {
				allDimAttrVals.add(compoundFilter.filterValues);
			} else {
				allDimAttrVals.add(attr.getDimensionAttributeValues());
			}
		}
		return cartesian(allDimAttrVals);
	}
	
	/**
	 * calculates cartesian product of all values of all lists. The size of the result is the product of the sizes of all the values of the lists.
	 * if there are 3 lists/dimension attributes with 2, 3 and 2 variables respectively, we will obtain a list of 12 lists,
	 * with the values of the last list varying fastest.
	 */
	private static List<List<String>> cartesian(List<List<String>> lists) {
		List<List<String>> result = new ArrayList<>();
		// The base case returns one empty combination, not an empty list; otherwise every product
		// would collapse to nothing.
		if (lists.size() == 0) {
			// no more lists for combination...
			result.add(new ArrayList<String>());
			return result;
		} else {
			List<String> curr = lists.get(0);
			// Recursion depth equals the number of lists. subList is a view, so the input lists
			// are not copied.
			List<List<String>> remainingLists = cartesian(lists.subList(1, lists.size()));
			for (String val : curr) {
				for (List<String> list : remainingLists) {
					List<String> resultList = new ArrayList<>();
					resultList.add(val);
					resultList.addAll(list);
					result.add(resultList);
				}
			}
			return result;
		}
	}
}
