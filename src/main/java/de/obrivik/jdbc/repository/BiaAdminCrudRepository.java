package de.obrivik.jdbc.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.memtext.util.DateUtils;
import de.obrivik.jdbc.entity.Entity;
import de.obrivik.jdbc.model.DynamicFieldType;
import de.obrivik.jdbc.model.TableRef;
import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.FieldType;
import de.obrivik.rest.model.HisDynamicFieldConfig;
import de.obrivik.rest.model.Item;
import de.obrivik.spring.service.BiaRepositoryService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Interface für Repository, das die Erzeugung eines HisDynamicFieldConfig für das Repository ermöglicht, 
 */
@NoRepositoryBean
public interface BiaAdminCrudRepository<T extends Entity> extends CrudRepository<T, Object> {	
	
	/**
	 * Builds one child config per declared field, annotated or not; an id that is not found yields
	 * a blank new entity.
	 */
	public default HisDynamicFieldConfig getEditConfig(Object id, BiaRepositoryService brs) throws IllegalArgumentException, IllegalAccessException, InstantiationException, SQLException, InvocationTargetException, NoSuchMethodException, SecurityException {		
		Class entityClass = getEntityClass(brs);		
		HisDynamicFieldConfig result = new HisDynamicFieldConfig("form", FieldType.Form);
		Field[] allFields = entityClass.getDeclaredFields();
		Entity entity = getEntity(id, brs);	
		for (Field field : allFields){			
			HisDynamicFieldConfig config = createChildConfigForEdit(entity, field, brs);
			result.children.add(config);			
		}		
		
		return  result;
	}
	
	public default HisDynamicFieldConfig getFilterConfig(BiaRepositoryService brs) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Entity entity = getNewEntity(brs);		
		HisDynamicFieldConfig result = new HisDynamicFieldConfig("form", FieldType.Form);
		Field[] allFields = entity.getClass().getDeclaredFields();
		for (Field field : allFields){			
			// Unannotated fields resolve to Text and are included; only fields whose resolved
			// filter type is None are skipped.
			if (getFilterControlType(field) != FieldType.None){
				HisDynamicFieldConfig config = createChildConfigForFilter(field, brs);
				result.children.add(config);
			}
		}		
		
		return  result;
	}	
	
	/**
	 * An id with no stored row falls back to a freshly constructed entity, so the edit form also
	 * serves creation.
	 */
	public default Entity getEntity(Object id, BiaRepositoryService brs) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException{		
		Optional<T> optionalEntity = findById(id);		
		if (optionalEntity.isPresent()){
			return optionalEntity.get();
		}
		else{
			return getNewEntity(brs);
		}		
	}
	
	public default Entity getNewEntity(BiaRepositoryService brs) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		Class<Entity> domainClass = brs.getDomainClassFor(this);	
		// The domain class needs a no-argument constructor; otherwise NoSuchMethodException
		// propagates to the caller.
		return domainClass.getDeclaredConstructor().newInstance();
	}
	
	public default Class<Entity> getEntityClass(BiaRepositoryService brs){
		return brs.getDomainClassFor(this);	
	}	
	
	public default HisDynamicFieldConfig createChildConfigForEdit(Entity entity, Field field, BiaRepositoryService brs) throws IllegalArgumentException, IllegalAccessException, SQLException{				
		// Each field must be readable by reflection from here; otherwise IllegalAccessException
		// propagates and no form is built.
		HisDynamicFieldConfig config = new HisDynamicFieldConfig(field.getName(), field.getName(), field.get(entity));				
		
		config.controlType = getEditControlType(field);	

		config.label = getLabel(config.label, field);
		
		List<Item> items = getItems(field, brs);		
		
		// Cell-specific items are consulted only when the annotations produced no items.
		if (items.isEmpty()){
			items = entity.getCellSpecificItems(field.getName(), brs.getDataSource());
		}		
		// Any non-empty item list turns the field into a Select unless it is already Select or
		// MultiSelect.
		if (!items.isEmpty()){
			//Wenn auf dem Controltype Type stand, aber ein Tabellen Lookup Wert vorhanden
			if (config.controlType != FieldType.Select && config.controlType != FieldType.MultiSelect){
				config.controlType = FieldType.Select;
			}					
		}
		
		// Runs after the control type is final, because the formatting depends on it, e.g. a
		// forced Select turns the value into a string.
		config.defaultValue = formatDefaultValue(config.defaultValue, config.controlType, field);				
		
		if (config.controlType.equals(FieldType.TextArea)){
			// One row per 30 characters, capped at 10: 95 characters give 3 rows and 600 give 10.
			// Under 30 characters gives 0.
			config.height = Integer.min(10, String.valueOf(config.defaultValue).length()/30);			
		}	
		
		config.required = entity.isFieldRequired(field, brs.getDataSource());					
		
		config.disabled = getDisabled(field);
		
		config.setItems(items);
		
		return config;
	}	
	

	public default HisDynamicFieldConfig createChildConfigForFilter(Field field, BiaRepositoryService brs) throws IllegalArgumentException, IllegalAccessException{				
		HisDynamicFieldConfig config = new HisDynamicFieldConfig(field.getName(), field.getName(), null);				
		
		config.controlType = getFilterControlType(field);
		
		config.label = getLabel(config.label, field);
		
		config.visibleInSimplifiedForm = getVisibility(field);
		
		List<Item> items = getItems(field, brs);
		
		// The empty entry goes to index 0 so that the filter can be left unset.
		items.add(0, new Item("", ""));
		
		config.setItems(items);
		
		return config;
	}	
	
	/**
	 *  Ermittle, ob das Feld in der einfachen Suchansicht sichtbar ist auf Grundlage der vorhandenen Annotation {@link DynamicFieldType}
	 * @param field
	 * @return
	 */
	public default boolean getVisibility(Field field){
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if (annotation != null){
			return annotation.visibleInSimplifiedForm();
		}
		// Fields without the annotation are visible in the simplified form by default.
		return true;
	}		
	
	/**
	 *  Ermittle, ob das Feld readonly ist, basierend auf der vorhandenen Annotation {@link DynamicFieldType}
	 * @param field
	 * @return
	 */
	public default boolean getDisabled(Field field){
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if (annotation != null && annotation.readOnly()){			
			return true;
		}
		return false;		
	}
	
	/**
	 *  Ermittle den richtigen Darstellungstyp für das Feld auf Basis von {@link FieldType} des Feldes (sofern die Annotation {@link DynamicFieldType} vorhanden ist)
	 *  Sonst Textfeld
	 * @param field
	 * @return
	 */
	public default FieldType getFilterControlType(Field field){
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if (annotation != null){
			// An Unassigned filter type falls back to the edit control type.
			if (annotation.filterControlType() != FieldType.Unassigned) {
				return annotation.filterControlType();
			}
			return annotation.editControlType();
		}
		return FieldType.Text;
	}	
	
	/**
	 *  Ermittle den richtigen Darstellungstyp für das Feld auf Basis von {@link FieldType} des Feldes (sofern die Annotation {@link DynamicFieldType} vorhanden ist)
	 *  Sonst Textfeld
	 * @param field
	 * @return
	 */
	public default FieldType getEditControlType(Field field){
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if (annotation != null){
			return annotation.editControlType();
		}
		return FieldType.Text;
	}	
	
	/**
	 *  Ermittle das Label auf Basis von {@link DynamicFieldType}, sonst durch den übergebenen String ersetzen
	 * @param label
	 * @param field
	 * @return
	 */
	public default String getLabel(String label, Field field){
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if (annotation != null && !annotation.label().isEmpty()){
			return annotation.label();
		}
		return label;
	}
	
	/**
	 *  Ermittle den Default Value für das Feld auf Basis des Controltype und Field Type
	 *  Ermöglicht gemeinschaftliche Datumsformatierung
	 * @param defaultValue
	 * @param controlType
	 * @param field
	 * @return
	 */
	public default Object formatDefaultValue(Object defaultValue, FieldType controlType, Field field) {				
		// A date in a DatePicker becomes a US-formatted string; a null date is passed on
		// unchanged.
		if (field.getType().equals(Date.class) && controlType == FieldType.DatePicker && defaultValue != null) {
			return DateUtils.formatUS(new java.sql.Date(((Date)defaultValue).getTime()));
		}
		else if (controlType == FieldType.Select && defaultValue != null) {
			// Select values become strings, matching string item keys such as "0" and "1".
			return defaultValue.toString();
		}
		else if (controlType == FieldType.TextArea && defaultValue instanceof ArrayNode) {
			try {
				return new ObjectMapper().writeValueAsString(defaultValue);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
				// On a serialization failure, the error message becomes the shown value instead of
				// an exception.
				return e.getMessage();
			}
		}
		else if (defaultValue instanceof String) {			
			// Strings are trimmed only when no earlier branch applied.
			return defaultValue.toString().trim();
		}
		return defaultValue;
	}

	
	/**
	 * Befülle eine Liste von Key Value Paaren aus der Schlüsseltabelle, falls mit {@link TableRef} annotiert.
	 * @param field
	 * @param brs
	 * @return
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public default List<Item> getItems(Field field, BiaRepositoryService brs) throws IllegalArgumentException, IllegalAccessException{		
		List<Item> items = new ArrayList<Item>();

		TableRef annotation = field.getAnnotation(TableRef.class);		
		DynamicFieldType fieldType = field.getAnnotation(DynamicFieldType.class);
		// Boolean column types take precedence over TableRef. BooleanColumn uses keys 0/1, while
		// BooleanColumnBiAnalysis uses false/true.
		if (fieldType != null && fieldType.columnType() == ColumnType.BooleanColumn){
			items.add(new Item("Nein", "0"));
			items.add(new Item("Ja", "1"));
		}
		else if (fieldType != null && fieldType.columnType() == ColumnType.BooleanColumnBiAnalysis){
			items.add(new Item("Nein", "false"));
			items.add(new Item("Ja", "true"));
		}
		else if (annotation != null){				
			// labelExpression wins over labelField and is the only variant that passes sortField.
			if (!annotation.labelExpression().isBlank()) {
				items = brs.getItemsFromKeytableWithExpression(annotation.schema(), annotation.table(), annotation.labelExpression(), annotation.keyField(), annotation.sortField());
			}
			else if (!annotation.labelField().isBlank()) {
				items = brs.getItemsFromKeytable(annotation.schema(), annotation.table(), annotation.labelField(), annotation.keyField());
			}
			
		}
		
		return items;
	}
}
