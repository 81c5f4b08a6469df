/*
 * Finds Spring Data repository beans for a table name by reading the @Table annotation on each
 * repository's domain class, then uses them to save and delete entities, list editable tables,
 * build edit and filter dialog configs, and produce sorted key-table item lists. Entities are
 * built from maps of strings: createEntity loads the stored row when the map holds the id field,
 * or makes a new instance otherwise, and setEntityFields then writes each public field through
 * convertValue and stringToType. Each lookup scans all repository beans of the requested type on
 * every call. Domain and id types come from the first interface of the repository's runtime class.
 * A lookup that matches no table returns null.
 */
package de.obrivik.spring.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.common.InvalidEntityException;
import de.obrivik.jdbc.entity.Entity;
import de.obrivik.jdbc.entity.Systeminfo;
import de.obrivik.jdbc.entity.TableMetadata;
import de.obrivik.jdbc.model.DynamicFieldType;
import de.obrivik.jdbc.model.NonEditable;
import de.obrivik.jdbc.model.RepositoryMetadata;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;
import de.obrivik.jdbc.repository.SysteminfoRepository;
import de.obrivik.jdbc.repository.TableMetadataRepository;
import de.obrivik.rest.model.HisDynamicFieldConfig;
import de.obrivik.rest.model.Item;
import de.obrivik.rest.model.RestMessageWrapperException;
import de.obrivik.rest.model.Row;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.core.support.AnnotationRepositoryMetadata;
import org.springframework.stereotype.Service;

@Service
public class BiaRepositoryService {
	static Logger logger = Logger.getLogger(BiaRepositoryService.class);
	/**
	 * A single instance is shared by all threads, which is why stringToType parses inside a block
	 * synchronized on this object.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");


    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    DataSource dataSource;
    
    @Autowired
    TableMetadataRepository tableMetadataRepo;
    
    @Autowired
    SysteminfoRepository systemInfoRepo;

    /**
     * The map's keys are public field names and its values are text. If the map holds the id and a
     * row with that id exists, that row is updated; otherwise a new instance is saved. Public
     * fields missing from the map are set to null.
     */
    public Entity saveEntity(String entityTableName, Map<String, String> fields) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        BiaAdminCrudRepository<Entity> repository = findBiaAdminCrudRepositoryFor(entityTableName);

        Entity entity = createEntity(repository, fields);
        return repository.save(entity);
    }

    @SuppressWarnings("unchecked")
    public void deleteEntity(String entityTableName, String id) throws RestMessageWrapperException {
        BiaAdminCrudRepository<Entity> repository = findBiaAdminCrudRepositoryFor(entityTableName);
        // The id text is converted to the repository's declared id type, so findById and
        // deleteById get, for example, a Long 42 rather than the text "42".
        Object oid = stringToType(id, getIdTypeFor(repository));
        try {
	        Optional<Entity> entity = repository.findById(oid);
	        // The read-only check applies only when the row is found; a missing row still goes on
	        // to deleteById.
	        if (entity.isPresent() && entity.get().isReadOnly()) {
	        	throw new InvalidEntityException("Entity is read-only");
	        }
	        repository.deleteById(oid);
        } catch (IncorrectResultSizeDataAccessException ex) {
            String messageKey = "cs.bia.admin.editRelation.ambiguousResultErrorMessage";
            String descriptionKey = "cs.bia.admin.editRelation.ambiguousResultErrorDescription";
            List<String> parameters = Arrays.asList(getIdField(repository).getName(), id.toString(), String.valueOf(ex.getActualSize()));
            throw new RestMessageWrapperException(messageKey, descriptionKey, parameters);
        }
    }

    /**
     * A domain class with a non-blank schema matches only "schema.table"; for example, schema
     * "bia" with value "cube" matches "bia.cube" but not "cube". Without a schema, only the bare
     * table name matches.
     */
    public BiaAdminCrudRepository<Entity> findBiaAdminCrudRepositoryFor(String tableName) {
    	@SuppressWarnings("rawtypes")
		Map<String, BiaAdminCrudRepository> repositoryBeans = applicationContext.getBeansOfType(BiaAdminCrudRepository.class);
        for (BiaAdminCrudRepository<Entity> repo : repositoryBeans.values()) {
            Class<Entity> domainClass = getDomainClassFor(repo);
            Table table = domainClass.getAnnotation(Table.class);
            String fullName = "";
            if (table.schema() != null && !table.schema().isBlank())
            	fullName = table.schema() + "." + table.value();
            else
            	fullName = table.value();
            if (fullName.equals(tableName)) {
                return repo;
            }
        }
        return null;
    }

    public CrudRepository<Entity, Object> findCrudRepositoryFor(String schemaName, String tableName) {
    	@SuppressWarnings("rawtypes")
		Map<String, CrudRepository> repositoryBeans = applicationContext.getBeansOfType(CrudRepository.class);
        for (CrudRepository<Entity, Object> repo : repositoryBeans.values()) {
            Class<Entity> domainClass = getDomainClassFor(repo);
            Table table = domainClass.getAnnotation(Table.class);
            boolean tableMatch = table.value().equals(tableName);
            
            boolean schemaMatch = (schemaName == null || schemaName.isEmpty()) && table.schema().isEmpty()
            		|| (schemaName != null && schemaName.equals(table.schema())) 
            		|| (schemaName != null && schemaName.equals("public") && table.schema().isEmpty());
            
            if (tableMatch && schemaMatch) {
                return repo;
            }
        }
        return null;
    }

    public BiaAdminCrudRepository<Entity> findBiaAdminCrudRepositoryFor(Entity entity) {
    	@SuppressWarnings("rawtypes")
		Map<String, BiaAdminCrudRepository> repositoryBeans = applicationContext.getBeansOfType(BiaAdminCrudRepository.class);
        for (BiaAdminCrudRepository<Entity> repo : repositoryBeans.values()) {
            Class<Entity> domainClass = getDomainClassFor(repo);
            Table table = domainClass.getAnnotation(Table.class);
            Table entityTable = entity.getClass().getAnnotation(Table.class);
            boolean tableMatch = table.value().equals(entityTable.value());
            
            // The rule is symmetric: "public" on either side counts as equal to an empty schema on
            // the other, and matching schemas always match.
            boolean schemaMatch = table.schema().isEmpty() && entityTable.schema().isEmpty() 
            		|| table.schema().equals(entityTable.schema())
            		|| table.schema().equals("public") && entityTable.schema().isEmpty()
            		|| table.schema().isEmpty() && entityTable.schema().equals("public");
            
            if (tableMatch && schemaMatch) {
                return repo;
            }
        }
        return null;
    }


	public List<Row> getAllEditableTables() {
        List<Row> rows = new ArrayList<>();
    	@SuppressWarnings("rawtypes")
		Map<String, BiaAdminCrudRepository> repositoryBeans = applicationContext.getBeansOfType(BiaAdminCrudRepository.class);
        for (BiaAdminCrudRepository<Entity> repo : repositoryBeans.values()) {
        	boolean nonEditable = repo.getClass().getInterfaces()[0].getAnnotation(NonEditable.class) != null;
        	if (nonEditable) {
        		continue;
        	}        	
            Map<String, Object> cells = new HashMap<>();
            Class<Entity> domainClass = getDomainClassFor(repo);
            String tableName = domainClass.getAnnotation(Table.class).value();
            String schema = domainClass.getAnnotation(Table.class).schema();
            if (schema != null && !schema.isBlank())
            	tableName = schema + "." + tableName;
            cells.put("table_name", tableName);
            TableMetadata tableMetadata = getTableMetadata(tableName);
            if (tableMetadata != null) {     
            	Optional<Systeminfo> systemInfoRow = systemInfoRepo.findById(tableMetadata.systeminfoId);
            	if (systemInfoRow.isPresent()) {
            		String name = systemInfoRow.get().name;
            		cells.put("bi_component", name);
            	}
            	cells.put("caption", tableMetadata.caption);
            	cells.put("description", tableMetadata.description);
            	rows.add(new Row(cells));
            }
        }        
		return rows;
	}

	/**
	 * When several metadata rows share a name, the first one returned is used; no match gives
	 * null.
	 */
	private TableMetadata getTableMetadata(String tableName) {
		List<TableMetadata> tableMetadataList = tableMetadataRepo.findByName(tableName);
		if (!tableMetadataList.isEmpty()) {
			return tableMetadataList.get(0);
		}
		return null;
	}
    

    public HisDynamicFieldConfig getAdminDialogConfig(String entityTableName, String id) throws IllegalArgumentException, IllegalAccessException, InstantiationException, SQLException, InvocationTargetException, NoSuchMethodException, SecurityException, RestMessageWrapperException {
        BiaAdminCrudRepository<Entity> repository = findBiaAdminCrudRepositoryFor(entityTableName);
        Field idField = getIdField(repository);
        Object realId = stringToType(id, idField.getType());
        try {
        	return repository.getEditConfig(realId, this);
        } catch (IncorrectResultSizeDataAccessException ex) {

            String messageKey = "cs.bia.admin.editRelation.ambiguousResultErrorMessage";
            String descriptionKey = "cs.bia.admin.editRelation.ambiguousResultErrorDescription";
            List<String> parameters = Arrays.asList(idField.getName(), id.toString(), String.valueOf(ex.getActualSize()));
            throw new RestMessageWrapperException(messageKey, descriptionKey, parameters);
        }
        
        
    }
    
    /**
     * The repository builds the filter config itself and receives this service for callbacks.
     */
    public HisDynamicFieldConfig getAdminFilterConfig(String entityTableName) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, SecurityException 
    {
        BiaAdminCrudRepository<Entity> repository = findBiaAdminCrudRepositoryFor(entityTableName);
        return repository.getFilterConfig(this);
    }


    
    @SuppressWarnings("unchecked")
    public Class<Entity> getDomainClassFor(CrudRepository<?, ?> repository) {
        // The first interface of the bean's runtime class is read as the repository interface, and
        // its type arguments supply the domain type.
        AnnotationRepositoryMetadata arm = new AnnotationRepositoryMetadata(repository.getClass().getInterfaces()[0]);
        return (Class<Entity>) arm.getDomainType();
    }

    /**
     * This reads the id type argument from the same first interface that getDomainClassFor uses.
     */
    private Class<?> getIdTypeFor(BiaAdminCrudRepository<Entity> repository) {
        AnnotationRepositoryMetadata arm = new AnnotationRepositoryMetadata(repository.getClass().getInterfaces()[0]);
        return arm.getIdType();
    }

    /**
     * When a name occurs twice, the field that comes later in the array replaces the earlier one.
     */
    private Map<String, Field> fieldMapFromFields(Field[] fields) {
        Map<String, Field> result = new HashMap<>();
        for (Field field : fields) {
            result.put(field.getName(), field);
        }
        return result;
    }

    /**
     * Only public fields, including inherited ones, are handled. A field with a value in the map
     * is converted and set. A field with no entry is set to null only when its current value is
     * non-null and its text is not blank, so a field holding "" or "  " keeps that value. Access
     * failures here are rethrown, unlike in setEntityField.
     */
    private void setEntityFields(Map<String, String> params, Object entity) {
        Field[] entityFields = entity.getClass().getFields();
        Map<String, Field> fieldMap = fieldMapFromFields(entityFields);
        fieldMap.forEach((key, field) -> {
            String value = params.get(key);
            if (value != null) {
                setEntityField(entity, field, convertValue(field, value));
            } else {
                try {
					Object currentValue = field.get(entity);
					if (currentValue != null && !currentValue.toString().trim().isEmpty()) {
						field.set(entity, null);
					}
				} catch (IllegalArgumentException | IllegalAccessException e) {
					logger.error("Couldn't set field", e);
					throw new RuntimeException("Couldn't set field", e);
				}
            }
        });
    }

    /**
     * Failures from Field.set are logged and not thrown, so the field keeps its previous value and
     * the remaining fields are still processed.
     */
    private void setEntityField(Object entity, Field field, String value) {
        Class<?> type = field.getType();
        field.setAccessible(true);
        try {
        	field.set(entity, this.stringToType(value, type));
        } catch (IllegalArgumentException | IllegalAccessException e) {
        	logger.error(e);
        }
    }

    /**
     * Null text gives null. Only the listed classes are converted, and any other type, String
     * included, gets the text unchanged. For example, "42" with Long.class gives 42L.
     * Boolean.valueOf gives true only for "true" in any letter case and false for any other text.
     */
    private Object stringToType(String value, Class<?> type) {
    	Object convertedValue = null;
    	if (value != null) {
	        if (type == Integer.class) {
	        	convertedValue = Integer.valueOf(value);
	        } else if (type == Long.class) {
	        	convertedValue = Long.valueOf(value);
	        } else if (type == Double.class) {
	        	convertedValue = Double.valueOf(value);
	        } else if (type == Boolean.class) { 	
	        	convertedValue = Boolean.valueOf(value);
	        } else if (type == Identifier.class) {
	        	convertedValue = new Identifier(value);
	        } else if (type == ArrayNode.class) {	        	
	        	ObjectMapper mapper = new ObjectMapper();	        
	            JsonNode node;
				try {
					node = mapper.readTree(value);
		            convertedValue = node.isArray() ? (ArrayNode) node : mapper.createArrayNode();
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
	            
	            System.out.println("yup");
	            
	        } else if (type == Date.class) {
	        	try {
					// The text must be year-month-day with dashes. Unparsable text is logged and
					// the result stays null. SimpleDateFormat is not thread-safe, so parses of
					// concurrent requests take turns.
					synchronized (DATE_FORMAT) {
						convertedValue = DATE_FORMAT.parse(value);
					}
				} catch (ParseException e) {
					logger.error(e);
				}
	        } else convertedValue = value;
    	}
    	return convertedValue;
    }

    @SuppressWarnings("incomplete-switch")
	private String convertValue(Field field, String value)
    {
  	// Only fields annotated with a Checkbox edit control are mapped: "true" and "false", trimmed
  	// and in any letter case, become "1" and "0". For example, " TRUE " becomes "1". Other text
  	// and other control types pass through unchanged.
  	DynamicFieldType type = field.getAnnotation(DynamicFieldType.class);
   	String result = value;
	if (type!=null && value!=null) {
		switch(type.editControlType())
		{
			case Checkbox:
				if("false".equals(value.trim().toLowerCase()))
					result = "0";
				 else if("true".equals(value.trim().toLowerCase()))
					result = "1";				 
				break;
		}
	}
	return result;
    }

    public Field getIdField(CrudRepository<Entity, Object> repository) {
        Class<Entity> domainClass = getDomainClassFor(repository);
        Field[] fields = domainClass.getDeclaredFields();
        for (Field field : fields) {
            Id id = field.getAnnotation(Id.class);
            if (id != null) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * The result is the bare table name, without any schema from the annotation.
     */
    public String getTableName(CrudRepository<Entity, Object> repository) {
        Class<Entity> domainClass = getDomainClassFor(repository);
        Table table = domainClass.getAnnotation(Table.class);
        return table.value();
    }

    @SuppressWarnings("unchecked")
	private Entity createEntity(BiaAdminCrudRepository<Entity> repository, Map<String, String> entityFields) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        Class<Entity> domainClass = getDomainClassFor(repository);
        Field idField = getIdField(repository);
        Entity entity = null;
        // When the map has no id key, or no stored row has that id, a new instance is made with
        // the no-argument constructor. setEntityFields then applies the map to either one,
        // including the id value.
        if (entityFields.containsKey(idField.getName())) {
            Object id = stringToType(entityFields.get(idField.getName()), idField.getType());
            Optional<Entity> optionalEntity = repository.findById(id);
            if (optionalEntity.isPresent()) {
                entity = optionalEntity.get();
            }
        }
        if (entity == null) {
            entity = domainClass.getDeclaredConstructor().newInstance();
        }
        setEntityFields(entityFields, entity);
    	return entity;
    }

	/**
	 * Every row of the matched repository is loaded with findAll, and the items are sorted by
	 * Item's natural ordering.
	 */
	public List<Item> getItemsFromKeytable(String schemaName, String tableName, String labelField, String keyField) throws IllegalArgumentException, IllegalAccessException {
		List<Item> items = new ArrayList<>();
		CrudRepository<Entity, Object> repository = findCrudRepositoryFor(schemaName, tableName);
		Iterable<Entity> allValues = repository.findAll();
		for (Entity value : allValues) {
			Item item = createItem(value, labelField, keyField);
			items.add(item);
		}
		Collections.sort(items);
		return items;
	}

	/**
	 * labelField and keyField are compared with the names of declared fields. A name that matches
	 * nothing leaves "", and a null field value becomes the text "null". Only the label is
	 * trimmed.
	 */
	private Item createItem(Entity entity, String labelField, String keyField) throws IllegalArgumentException, IllegalAccessException {
		String itemLabel = "";
		String itemKey = "";
		Field[] allFields = entity.getClass().getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			if (fieldName.equals(labelField)) {
				itemLabel = String.valueOf(field.get(entity)).trim();
			}
			if (fieldName.equals(keyField)) {
				itemKey = String.valueOf(field.get(entity));
			}
		}
		return new Item(itemLabel, itemKey);
	}
    
	public DataSource getDataSource() {
		return this.dataSource;
	}

	/**
	 * The empty map has no id, so createEntity always makes a new instance here. setEntityFields
	 * then sets to null any public field whose constructor default is non-blank.
	 */
	public RepositoryMetadata getRepositoryMetadata(String relation) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		TableMetadata tableMetadata = getTableMetadata(relation);
        BiaAdminCrudRepository<Entity> repository = findBiaAdminCrudRepositoryFor(relation);
        Entity entity = createEntity(repository, new HashMap<>());
		
		if (tableMetadata != null) {
			return new RepositoryMetadata(entity, tableMetadata);
		} else {
			return new RepositoryMetadata(entity);
		}
	}

	/**
	 * This works like getItemsFromKeytable, but the label comes from a {field} template and each
	 * item also carries a sort value taken from sortField.
	 */
	public List<Item> getItemsFromKeytableWithExpression(String schema, String table, String labelExpression, String keyField, String sortField) throws IllegalArgumentException, IllegalAccessException {
		List<Item> items = new ArrayList<>();
		CrudRepository<Entity, Object> repository = findCrudRepositoryFor(schema, table);
		Iterable<Entity> allValues = repository.findAll();
		for (Entity value : allValues) {
			Item item = createItemWithExpression(value, labelExpression, keyField, sortField);
			items.add(item);
		}
		Collections.sort(items);
		return items;
	}

	private Item createItemWithExpression(Entity entity, String labelExpression, String keyField, String sortField) throws IllegalArgumentException, IllegalAccessException {
		String itemLabel = "";
		Map<String, String> fieldValues = new HashMap<>();
		String itemKey = "";
		String itemSortValue = "";
		Field[] allFields = entity.getClass().getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// Every declared field is recorded as trimmed text, so a null value becomes "null".
			// Key and sort value fall back to "" when their field is missing.
			fieldValues.put(fieldName, String.valueOf(field.get(entity)).trim());
		}
		itemKey = fieldValues.getOrDefault(keyField, "");
		itemSortValue = fieldValues.getOrDefault(sortField, "");
		itemLabel = evaluateLabelExpression(labelExpression, fieldValues);
		
		return new Item(itemLabel, itemKey, itemSortValue);
	}

	/**
	 * Each {name} is replaced by that field's value. For example, "{code} - {name}" with code=7
	 * and name=Foo gives "7 - Foo". A name cannot contain "}". Repeated placeholders are all
	 * replaced; a name that is no field of the map gives "".
	 */
	public String evaluateLabelExpression(String expression, Map<String, String> fieldValues) {
		String result = expression;
		
		// placeholders of the form {fieldName}
		Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
		
		Matcher matcher = pattern.matcher(expression);

		List<String> placeholders = new ArrayList<>();
		
		// All names are collected before any replacement, so text inserted from field values is
		// never scanned for further placeholders.
		while (matcher.find()) {
		    placeholders.add(matcher.group(1));
		}
		
		for (String item : placeholders) {
			if (item == null) {
				continue;
			}
			// String.replace swaps every occurrence, so a name listed a second time finds nothing
			// left to replace.
			result = result.replace("{" + item + "}", fieldValues.getOrDefault(item, ""));
		}
		
		return result;
	}
}
