/*
 * Builds the metadata of a report for one primary fact table: the constructor loads the fact
 * table, its Sachgebiet, the left and top dimension attributes, measures, filters, top-axis values
 * and secondary fact table joins through a DbMetaAdapter, and puts the lists into the order of the
 * report definition. When union-joined secondary fact tables are present,
 * buildReportMetadatasForDrillAcross splits the report into one ReportMetadata per fact table,
 * keyed by composed id. For each union table it maps dimension attributes to role-playing
 * counterparts and flags measures and attributes that do not apply as null. Several instances
 * share the same list and attribute objects, so grouping flags and attribute values set on one are
 * seen by the others.
 */
package de.obrivik.bianalysis;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.models.DimensionAttribute;
import de.obrivik.bianalysis.models.FactTable;
import de.obrivik.bianalysis.models.Filter;
import de.obrivik.bianalysis.models.InfoItem;
import de.obrivik.bianalysis.models.Measure;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.jdbc.entity.Sachgebiet;
import de.obrivik.spring.service.EntityJobDescriptionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 
 * @功能描述 : 报表元数据信息
 *
 */
public class ReportMetadata {
	// 事实领域实例
	public final FactTable factTable;
	// 事实表所属的Sachgebiet
	public final Sachgebiet sachgebiet;
	// 左维度属性信息
	public final List<DimensionAttribute> leftDimensionAttributes;
	// 顶部维度属性信息
	public final List<DimensionAttribute> topDimensionAttributes;
	// 度量(指标)信息
	public final List<Measure> measures;
	// 筛选条件信息
	public final List<Filter> filters;
	// 二级事实表数据
	public final List<SecondaryFacttable> secondaryFacttables;
	// BIAD最后更新时间
	public String lastBiadUpdate;
	// 数据库元数据操作实例
	public DbMetaAdapter dbMetaAdapter;
	// 是否隐藏空列信息
	public boolean hideEmptyColumns;

	/**
	 * Set only by callers; buildReportMetadatasForDrillAcross passes this instance's value on to
	 * each union metadata it builds.
	 */
	public boolean isOuter = false;
	
	/**
	 * 构造函数
	 * @param reportDefinition 报表定义实例
	 * @param factTableId 事实领域ID
	 * @param dbAdapter DB操作类实例
	 */
	public ReportMetadata(ReportDefinition reportDefinition, Identifier factTableId, DbMetaAdapter dbAdapter) {
		// 获取DB实例
		dbMetaAdapter=dbAdapter;
		// 获取是否隐藏空列信息
		hideEmptyColumns=reportDefinition.hideEmptyColumns;
		// 根据事实领域ID查询库中相关事实领域信息
		factTable = dbAdapter.getFactTable(factTableId);
		// 设置领域信息
		sachgebiet = dbAdapter.getSachgebietById(factTable.getSachgebiettid());

		// 设置左维度数据
		List<DimensionAttribute> databaseOrderedLeftDimensionAttributes = dbAdapter.getDimensionAttributeMetadata(reportDefinition.leftDimensionAttributeIds, factTableId);
		// An id in the report definition that the adapter did not return becomes a null entry
		// here, so the list can hold nulls.
		leftDimensionAttributes = reorderDimensionAttributesToReportOrder(databaseOrderedLeftDimensionAttributes, reportDefinition, false);

		// 设置上维度
		List<DimensionAttribute> databaseOrderedTopDimensionAttributes = dbAdapter.getDimensionAttributeMetadata(reportDefinition.topDimensionAttributeIds, factTableId);
		topDimensionAttributes = reorderDimensionAttributesToReportOrder(databaseOrderedTopDimensionAttributes, reportDefinition, true);
		
		// 设置关联度量
		List<Measure> databaseOrderedMeasures = dbAdapter.getMeasureMetadata(reportDefinition.measureIds);
		// Reordering returns a new ArrayList, which is why the secondary measures can later be
		// appended to it with add.
		measures = reorderMeasuresToReportOrder(databaseOrderedMeasures, reportDefinition);

		// 设置关联的筛选数据
		if (reportDefinition.filters != null)
			filters = dbAdapter.getFilterMetadata(reportDefinition.filters);
		else
			filters = new ArrayList<Filter>();
		
		
		// 获取维度信息
		setTopDimensionAttributeValues(dbAdapter, factTableId);
		
		
		/* Last BIAD update */
		lastBiadUpdate = dbAdapter.getLastUpdate(EntityJobDescriptionSource.SYSTEMINFO_ID_BIAD);

		/* Joins */
		secondaryFacttables = dbAdapter.getSecondaryFactTableMetadata(reportDefinition.secondaryFacttables, reportDefinition.leftDimensionAttributeIds);

		// set measures for joins
		for (SecondaryFacttable sf : secondaryFacttables) {
			// Secondary measures are appended only when no secondary fact table is joined by
			// union. Since hasOuter() reads secondaryFacttables, this loop must run after its assignment above.
			// For union joins, the measures are added per fact table in
			// buildReportMetadatasForDrillAcross instead. Appending after the reordering keeps the
			// report-ordered measures first.
			if (!hasOuter()) {
				for (Measure measure : sf.measures) {
					measures.add(measure);
				}
			}
		}
		


	}

	// get a role playing dimension if any, only used when drilling across for outer
	private DimensionAttribute resolveDimensionAttributeForSecondaryFacttable(DimensionAttribute attr, SecondaryFacttable secondaryFacttable) {

		// There are three outcomes. A non-conformed attribute comes back as a null attribute. A
		// conformed one is replaced by the role-playing attribute of a join criterion whose
		// secondary dimension has the same conformed id. If nothing matches, it falls back to a
		// null attribute. Grouping is set on every result.
		String conformedDimensionId = attr.getDimConformedId();

		// dimension is not conformed -> return it as null attribute
		if (conformedDimensionId == null) {
			// The flags are set on the attribute returned by the adapter, not on attr itself.
			DimensionAttribute attribute = dbMetaAdapter.getDimensionAttributeMetadata(attr.getId()); // Kopie == deep
			attribute.setNullAttribute(true);
			attribute.setGrouping(true);
			return attribute;
		}

		DimensionAttribute result = null;
		// The loop does not stop at a match, so when several join criteria yield a role-playing
		// attribute, the last one wins.
		for (JoinCriteria joinCriteria : secondaryFacttable.joinCriterias) {
			String conformedDimensionIdOfSecondaryDimension = joinCriteria.secondaryDimension.getConformed();

			if (conformedDimensionId.equals(conformedDimensionIdOfSecondaryDimension)) {
				Identifier conformedAttrId = new Identifier(attr.getAttrConformedId());
				Identifier rolePlayingDimId = joinCriteria.secondaryDimension.getId();
				Optional<Identifier> rolePlayingAttributeId = dbMetaAdapter.findRolePlayingAttributeId(conformedAttrId, rolePlayingDimId);
				if (rolePlayingAttributeId.isPresent()) {
					result = dbMetaAdapter.getDimensionAttributeMetadata(rolePlayingAttributeId.get());
					result.setGrouping(true);
				}
			}
		}

		// Covers conformed attributes that no join criterion could map.
		if (result == null) {
			result = dbMetaAdapter.getDimensionAttributeMetadata(new Identifier(attr.getId()));
			result.setNullAttribute(true);
			result.setGrouping(true);
		}

		return result;
	}

	/**
	 * The primary metadata is stored under the primary fact table's composed id and each union
	 * table under its own factId, so a union table with the same id would replace the primary
	 * entry.
	 */
	public HashMap<String, ReportMetadata> buildReportMetadatasForDrillAcross() {
		
		// 度量
		List<Identifier> allMeasures = new ArrayList<>();

		// 汇总主次事实表的度量ID
		for (Measure m : measures) {
			// The collected ids are this metadata's measures followed by the measureIds of every
			// secondary fact table, whatever its join type.
			allMeasures.add(m.getId());
		}

		for (SecondaryFacttable sf : secondaryFacttables)
			allMeasures.addAll(sf.measureIds);

		HashMap<String, ReportMetadata> factMetadatas = new HashMap<>();

		// 主事实表元数据存储
		ReportMetadata primaryReportMetadata = new ReportMetadata(this, secondaryFacttables, allMeasures);
		factMetadatas.put(factTable.getId().composedId, primaryReportMetadata);

		// 为每个union连接的次事实表构建元数据
		for (SecondaryFacttable secondaryFacttable : secondaryFacttables) {

			// Left and inner joins stay inside the primary metadata; only union joins get their
			// own entry.
			if (!secondaryFacttable.join.equals("union")) {
				continue;
			}
			
			List<DimensionAttribute> leftAttributes = new ArrayList<>();
			List<DimensionAttribute> topAttributes = new ArrayList<>();
			List<Filter> secondaryFilters = new ArrayList<>();
			// Measures are loaded again for each union table. Any measure of another fact table is
			// flagged null, e.g. with measure A of the primary and B of this table, only A is
			// flagged.
			List<Measure> reportMeasures = dbMetaAdapter.getMeasureMetadata(allMeasures);
			for (Measure measure : reportMeasures) {
				if (!measure.getFacttableId().equals(secondaryFacttable.factId))
					measure.isNullMeasure = true;
			}

			// Once one left attribute resolves to null, every later one is forced null too. E.g.
			// for [X, Y, Z], if Y has no role-playing match, then Y and Z are null and X is kept.
			boolean isNullAttribute = false;
			for (DimensionAttribute attr : leftDimensionAttributes) {
				DimensionAttribute rolePlayingAttribute = resolveDimensionAttributeForSecondaryFacttable(attr, secondaryFacttable);
				if (isNullAttribute)
					rolePlayingAttribute.setNullAttribute(true);
				leftAttributes.add(rolePlayingAttribute);
				if (rolePlayingAttribute.isNullAttribute())
					isNullAttribute = true;
			}
			
			
			// The flag is reset so that the null cascade of the top axis is independent of the
			// left axis.
			isNullAttribute = false;
			for (DimensionAttribute attr: topDimensionAttributes) {
				DimensionAttribute rolePlayingAttribute = resolveDimensionAttributeForSecondaryFacttable(attr, secondaryFacttable);
				if (isNullAttribute)
					rolePlayingAttribute.setNullAttribute(true);
				topAttributes.add(rolePlayingAttribute);
				if (rolePlayingAttribute.isNullAttribute())
					isNullAttribute = true;
			}
			
			// Each filter is a new object, so changing its dimensionAttributeId leaves the
			// primary's filters untouched. Filters whose attribute has no role-playing counterpart
			// are dropped for this table.
			for (Filter f : filters) {
				Filter filter = new Filter(f);
				DimensionAttribute attr = dbMetaAdapter.getDimensionAttributeMetadataById(filter.dimensionAttributeId);
				DimensionAttribute rolePlayingAttribute = resolveDimensionAttributeForSecondaryFacttable(attr, secondaryFacttable);
				if (!rolePlayingAttribute.isNullAttribute()) {
					filter.dimensionAttributeId = rolePlayingAttribute.getId();
					// Called after the attribute id changes, so the filter's metadata is looked up
					// for the role-playing attribute.
					dbMetaAdapter.setFilterMetadata(filter);
					secondaryFilters.add(filter);
				}
			}
			

			
			
			// This constructor leaves hideEmptyColumns false, so it must be copied before the top
			// values are loaded, because setTopDimensionAttributeValues reads that flag and this
			// table's filters.
			ReportMetadata secondaryFacttableMetadata = new ReportMetadata(secondaryFacttable.factTable, leftAttributes, topAttributes, reportMeasures, secondaryFilters, dbMetaAdapter);
			secondaryFacttableMetadata.hideEmptyColumns=primaryReportMetadata.hideEmptyColumns;
			secondaryFacttableMetadata.setTopDimensionAttributeValues(dbMetaAdapter, secondaryFacttableMetadata.factTable.getId());
			secondaryFacttableMetadata.isOuter = isOuter;
			factMetadatas.put(secondaryFacttable.factId.composedId, secondaryFacttableMetadata);
		
			
			/* If all attributes are nullAttributes */
			boolean onlyNullAttributes = true;
			// reportMeasures is the same list handed to the constructor, so flags set here, after
			// the put, still reach the stored metadata. With no left attributes, or only null
			// ones, every measure of the table is null.
			for (DimensionAttribute attribute : leftAttributes) {
				if (!attribute.isNullAttribute()) {
					onlyNullAttributes = false;
					break;
				}
			}
			if (onlyNullAttributes) {
				for (Measure measure : reportMeasures) {
					measure.isNullMeasure = true;
				}
			}


		}

		/* Transport top dimension values to all fact table metadata */
		for (DimensionAttribute attribute : topDimensionAttributes) {
			
			// Values are computed once across the primary and all secondary tables through the
			// conformed attribute. They are then written to every top attribute, in every entry,
			// that has the same conformed id, so all parts carry one value list. Attributes
			// without a conformed id keep their own values.
			DimensionAttribute confAttr = dbMetaAdapter.getDimensionAttributeMetadata(new Identifier(attribute.getAttrConformedId()));
			List<String> values = dbMetaAdapter.getTopDimensionAttributeValuesForFactTables(confAttr, attribute, factTable, secondaryFacttables);
			
			for (ReportMetadata metadata : factMetadatas.values()) {
				for (DimensionAttribute attr : metadata.topDimensionAttributes) {
					if (attr.getAttrConformedId() != null && attr.getAttrConformedId().equals(attribute.getAttrConformedId())) {
						attr.setDimensionAttributeValues(values);
					}
				}
			}
		}
		
		
		// Copies onto this instance's top attributes the values of the primary metadata's
		// attribute with the same id.
		for (DimensionAttribute attribute : topDimensionAttributes) {
			for (DimensionAttribute primaryAttribute : primaryReportMetadata.topDimensionAttributes) {
				if (attribute.getId().equals(primaryAttribute.getId())) {
					attribute.setDimensionAttributeValues(primaryAttribute.getDimensionAttributeValues());
				}
			}
		}
		
		return factMetadatas;
	}

	/**
	 * The top, left and filter lists are the source's own list objects, not copies, so the
	 * setGrouping calls below also mark the source's left attributes.
	 */
	public ReportMetadata(ReportMetadata metadata, List<SecondaryFacttable> secondary, List<Identifier> measureIds) {
		this.hideEmptyColumns = metadata.hideEmptyColumns;
		this.dbMetaAdapter = metadata.dbMetaAdapter;
		this.factTable = metadata.factTable;
		this.sachgebiet = metadata.sachgebiet;
		this.topDimensionAttributes = metadata.topDimensionAttributes;
		
		List<SecondaryFacttable> secondaryFacttables = new ArrayList<>();
		for (SecondaryFacttable sf : secondary)
			if (!sf.join.equals("union"))
				secondaryFacttables.add(sf);
		
		
		// Measures are reloaded from the ids instead of taken from the source, so isNullMeasure
		// can be set for this copy.
		this.measures = dbMetaAdapter.getMeasureMetadata(measureIds);
		
		for (Measure measure : this.measures) {
			
			boolean isLeftOrInnerJoinFactTable = false;
			for (SecondaryFacttable sf: secondaryFacttables) {
				if (sf.measureIds.contains(measure.getId()))
					isLeftOrInnerJoinFactTable = true;
			}
			// E.g. a measure of a union table U is in no left or inner secondary and does not
			// belong to the primary, so it becomes a null measure here.
			if (!isLeftOrInnerJoinFactTable && !measure.getFacttableId().equals(factTable.getId())) {
				measure.isNullMeasure = true;
			}
		}
		
		this.filters = metadata.filters;
		this.leftDimensionAttributes = metadata.leftDimensionAttributes;
		
		for (DimensionAttribute attribute : leftDimensionAttributes) {
			attribute.setGrouping(true);
		}
		this.secondaryFacttables = secondaryFacttables;
	}


	


	/**
	 * Gives every final field an empty value so an instance can be filled in afterwards.
	 */
	public ReportMetadata() {
		factTable = new FactTable();
		sachgebiet = new Sachgebiet();
		leftDimensionAttributes = new ArrayList<>();
		topDimensionAttributes = new ArrayList<>();
		measures = new ArrayList<>();
		filters = new ArrayList<>();
		secondaryFacttables=new ArrayList<>();
	}

	/**
	 * No Sachgebiet lookup is done here; the caller gets a blank Sachgebiet, no secondary fact
	 * tables and hideEmptyColumns false, and must set anything else itself.
	 */
	public ReportMetadata(FactTable factTable, List<DimensionAttribute> leftDimensionAttributes, List<DimensionAttribute> topDimensionAttributes, List<Measure> measures, List<Filter> filters, DbMetaAdapter dbAdapter) {

		dbMetaAdapter=dbAdapter;
		
		this.factTable = factTable;
		this.sachgebiet = new Sachgebiet();

		this.topDimensionAttributes = topDimensionAttributes;
		this.measures = measures;
		this.leftDimensionAttributes = leftDimensionAttributes;
		this.hideEmptyColumns = false;
					
		this.filters = filters;
		
		this.secondaryFacttables=new ArrayList<>();
	}

	
	public List<DimensionAttribute> getSortOrderLeftDimensionAttributes() {
		// Keeps only left attributes that name a sort order column, in their report order.
		return leftDimensionAttributes.stream().filter(d -> d.getSortOrderColumn() != null).collect(Collectors.toList());
	}
	
	/**
	 * 函数功能 ： 处理上维度绑定的关联数据
	 * @param dbAdapter
	 * @param factId
	 */
	private void setTopDimensionAttributeValues(DbMetaAdapter dbAdapter, Identifier factId) {
		
		// Each top attribute gets only the filters on its own table name, so filters must already
		// be assigned when this runs.
		for (DimensionAttribute attr : topDimensionAttributes) {
			List<Filter> filtersInDimension = new ArrayList<>();
			for (Filter filter : filters)
				if (filter.tablename.equals(attr.getTablename()))
					filtersInDimension.add(filter);

			attr.setDimensionAttributeValues(dbAdapter.getValuesOfAttribute(attr, factId, filtersInDimension, hideEmptyColumns));
		}

	}
	

	
	// 根据ID使用过滤函数从集合中筛选并获取数据
	private Filter getFilterForDimensionAttribute(Identifier id) {
		// Returns the first filter on the given attribute id, or null if there is none.
		return filters.stream().filter(f -> f.dimensionAttributeId.equals(id)).findFirst().orElse(null);
	}
	
	/**
	 * 函数功能 : 根据自定义规则对Measure进行排序
	 * @param measures 按数据库默认规则排序的度量信息
	 * @param reportDefinition 报表定义实例
	 * @return 按规则排序的度量信息
	 */
	private static List<Measure> reorderMeasuresToReportOrder(List<Measure> measures, ReportDefinition reportDefinition) {
		// The result has one entry per id in measureIds, in that order. A missing id gives a null
		// entry, and a repeated id repeats the same measure.
		List<Measure> orderedMeasures = new ArrayList<>();
		// 按照报表定义依次从各项度量遍历排序
		reportDefinition.measureIds.forEach(measureId -> {
			// 根据自定义的度量ID查询相关的度量信息
			Measure nextMeasure = measures.stream().filter(measure -> measure.getId().equals(measureId)).findFirst().orElse(null);
			// 按自定义顺序排序度量项
			orderedMeasures.add(nextMeasure);
		});
		return orderedMeasures;
	}

	/**
	 * 函数功能 : 按报表定义的顺序对维度属性进行排序
	 * @param dimensionAttributes 按数据库默认规则排序的维度信息
	 * @param reportDefinition 报表定义实例
	 * @param isTopAttribute 是否为上维度，用于选择上维度或左维度的ID顺序
	 * @return 重排的分析维度信息
	 */
	public static List<DimensionAttribute> reorderDimensionAttributesToReportOrder(List<DimensionAttribute> dimensionAttributes,
			ReportDefinition reportDefinition, boolean isTopAttribute) {
		List<DimensionAttribute> orderedDimensionAttributes = new ArrayList<>();

		List<Identifier> attributeIds;
		// 根据是否为上维度设定排序规则
		if (isTopAttribute) {
			attributeIds = reportDefinition.topDimensionAttributeIds;
		} else {
			attributeIds = reportDefinition.leftDimensionAttributeIds;
		}
		
		// 根据报表定义的维度ID规则对维度进行重新排序
		attributeIds.forEach(attributeId -> {
			// The first attribute with a matching id is used, and null if none matches, so the
			// result can have as many entries as ids, nulls included.
			DimensionAttribute nextAttribute = dimensionAttributes.stream().filter(dimensionAttribute -> dimensionAttribute.getId().equals(attributeId)).findFirst()
					.orElse(null);
			orderedDimensionAttributes.add(nextAttribute);
		});
		return orderedDimensionAttributes;
	}
	
	/**
	 * 函数功能 : 根据维度ID获取对应的维度属性
	 * @param id 维度ID对象
	 * @return 匹配数据
	 */
	public DimensionAttribute getDimById(Identifier id) {
		// Matches on the dimension id rather than the attribute id, checking top before left; the
		// first match wins and null means neither axis has it.
		DimensionAttribute attr = topDimensionAttributes.stream().filter(a -> a.getDimensionId().equals(id)).findFirst().orElse(null);
		if (attr != null) {
			return attr;
		} else {
			attr = leftDimensionAttributes.stream().filter(a -> a.getDimensionId().equals(id)).findFirst().orElse(null);
			return attr;
		}
	}
	
	/**
	 * 函数功能 ： 检索相应的维度属性信息
	 * @param id 维度属性ID
	 * @return 匹配数据，未找到时为null
	 */
	public DimensionAttribute getDimAttrById(Identifier id) {
		//首先从上维度数据中检索匹配信息
		DimensionAttribute attr = topDimensionAttributes.stream().filter(a -> a.getId().equals(id)).findFirst().orElse(null);
		if (attr != null) {
			return attr;
		} 
		// 上维度数据匹配失败后再从左维度数据中匹配
		else {
			attr = leftDimensionAttributes.stream().filter(a -> a.getId().equals(id)).findFirst().orElse(null);
			return attr;
		}
	}

	/**
	 * 函数功能：按维度表别名去重，收集左维度、上维度、筛选条件和度量筛选所需关联的维度属性
	 * @return 每个维度表别名对应一个维度属性
	 */
	public List<DimensionAttribute> getUniqueDimensionAttributes() {
		// 关系映射表存储中间项数据
		Map<String, DimensionAttribute> joinTables = new HashMap<String, DimensionAttribute>();
		
		// One attribute is kept per dimension table alias, the first seen winning, in the order
		// left, top, filters, then measure filters. Null attributes are skipped in the first three
		// groups.
		for (DimensionAttribute attr : leftDimensionAttributes) {
			if (attr.isNullAttribute())
				continue;
			if (joinTables.containsKey(attr.getDimensionTableAlias()))
				continue;
			joinTables.put(attr.getDimensionTableAlias(), attr);
		}
		
		for (DimensionAttribute attr : topDimensionAttributes) {
			if (attr.isNullAttribute())
				continue;
			if (joinTables.containsKey(attr.getDimensionTableAlias()))
				continue;
			joinTables.put(attr.getDimensionTableAlias(), attr);
		}

		for (Filter filter : filters) {
			Identifier attrId = filter.dimensionAttributeId;
			DimensionAttribute attr = dbMetaAdapter.getDimensionAttributeMetadataById(attrId);
			if (attr.isNullAttribute())
				continue;
			if (joinTables.containsKey(attr.getDimensionTableAlias()))
				continue;
			joinTables.put(attr.getDimensionTableAlias(), attr);
		}

		for (Measure measure : measures) {
			if (measure.filterAttributeId != null) {
				Identifier attrId = measure.filterAttributeId;
				DimensionAttribute attr = dbMetaAdapter.getDimensionAttributeMetadataById(attrId);
				// Unlike the other groups, measure-filter attributes are not checked for the null
				// flag.
				if (joinTables.containsKey(attr.getDimensionTableAlias()))
					continue;
				joinTables.put(attr.getDimensionTableAlias(), attr);
			}

		}
	
		// The values come from a HashMap, so their order does not follow the axes.
		return new ArrayList<DimensionAttribute>(joinTables.values());
	}

	public List<InfoItem> getMeasureInfo() {
		// Returns null rather than an empty list when there are no measures; the two dimension
		// helpers below do the same.
		if (measures != null && !measures.isEmpty())
			return measures.stream().map(m -> new InfoItem(m.getId().composedId, m.getCaption(), m.getDescription())).collect(Collectors.toList());
		return null;
	}

	public List<InfoItem> getTopDimAttrAsInfo() {
		if (topDimensionAttributes != null && !topDimensionAttributes.isEmpty())
			return topDimensionAttributes.stream().map(m -> new InfoItem(m.getStringId(), m.getCaption(), m.getDescription())).collect(Collectors.toList());
		return null;
	}

	public List<InfoItem> getLeftDimAttrAsInfo() {
		if (leftDimensionAttributes != null && !leftDimensionAttributes.isEmpty())
			return leftDimensionAttributes.stream().map(m -> new InfoItem(m.getStringId(), m.getCaption(), m.getDescription())).collect(Collectors.toList());
		return null;
	}

	public List<String> getFilterAsInfo() {
		ArrayList<String> filterList = new ArrayList<>();

		for (Filter filter : filters) {
			// If the filter's attribute is not part of this metadata, it is loaded from the
			// adapter. Each entry looks like " (Region) " followed by the filter's values.
			DimensionAttribute dimAttr = filter.getDimAttribute(this);
			if (dimAttr == null) {
				dimAttr = dbMetaAdapter.getDimensionAttributeById(filter.dimensionAttributeId);
			}

			filterList.add(" (" + dimAttr.getCaption() + ") " + filter.getValuesAsString());
		}

		return filterList;
	}

	public List<String> getSecondaryFacttableAsInfo() {

		ArrayList<String> secondaryFacttableList = new ArrayList<>();

		for (SecondaryFacttable secondaryFacttable : secondaryFacttables) {
			String label = "";
			// E.g. a left join to Sales on two criteria yields "Inklusion ⊆ Sales über (Date =
			// OrderDate und Store = Shop); ". A join type other than left, inner or union gets no
			// prefix.
			if (secondaryFacttable.join.equals("left")) {
				label = label + "Inklusion ⊆ ";
			} else if (secondaryFacttable.join.equals("inner")) {
				label = label + "Schnittmenge ∩ ";
			} else if (secondaryFacttable.join.equals("union")) {
				label = label + "Vereinigung ∪ ";
			}
			label = label + secondaryFacttable.factTable.getCaption();
			label = label + " über (";
			for (int i = 0; i < secondaryFacttable.joinCriterias.size(); i++) {
				label = label + secondaryFacttable.joinCriterias.get(i).leadingDimension.getCaption();
				label = label + " = ";
				label = label + secondaryFacttable.joinCriterias.get(i).secondaryDimension.getCaption();
				if (i < secondaryFacttable.joinCriterias.size() - 1) {
					label = label + " und ";
				}
			}
			label = label + "); ";

			secondaryFacttableList.add(label);
		}

		return secondaryFacttableList;
	}
	
	/**
	 * True as soon as any secondary fact table is joined by union; false for an empty list.
	 */
	public boolean hasOuter() {
		for (SecondaryFacttable secondaryFacttable : this.secondaryFacttables) {
			if (secondaryFacttable.join.equals("union"))
				return true;
		}
		
		return false;
	}
}
