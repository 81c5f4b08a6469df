package de.obrivik.spring.service;

import de.obrivik.bianalysis.metadata.Identifier;
import de.obrivik.bianalysis.repository.dto.AttributeDto;
import de.obrivik.bianalysis.service.DbMetaAdapter;
import de.obrivik.common.InvalidEntityException;
import de.obrivik.jdbc.entity.Entity;
import de.obrivik.jdbc.model.DynamicFieldType;
import de.obrivik.jdbc.model.TableRef;
import de.obrivik.jdbc.repository.BiaAdminCrudRepository;
import de.obrivik.rest.model.Item;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.relational.core.mapping.event.BeforeConvertCallback;
import org.springframework.data.repository.CrudRepository;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Prior to Persisting an Entity
 * this Callback implementation is invoked.
 */
@Component
class EntitySaveCallback implements BeforeConvertCallback<Entity>
{
	static Logger logger = Logger.getLogger(EntitySaveCallback.class);
	@Autowired
	BiaRepositoryService biaRepositoryService;
	
	@Override
	public Entity onBeforeConvert(Entity entity) 
	{
		Entity modifiedEntity = null;
		try
		{
			// get the unmodified entity from database
			Entity unmodifiedEntity = getUnmodifiedEntity(entity);
			
			// if the Entity is marked as read-only in the db, then we cannot update it
			if (unmodifiedEntity != null && unmodifiedEntity.isReadOnly())
				throw new InvalidEntityException("Entity is read-only");
			
			// if no Id was set, generate a new one
			modifiedEntity = handleNewEntityWithoutId(entity);
			
			// check for invalid fields
			validateFields(modifiedEntity, unmodifiedEntity);

			// if something else has to be done in the implementation of the specific Entity..
			modifiedEntity = entity.customSaveCallback();
			
		}
		catch(IllegalArgumentException | IllegalAccessException | SQLException e)
		{
			logger.error("Could not save Entity", e);
			throw new InvalidEntityException("Could not save Entity");
		}
		return modifiedEntity;
	}
	
	/**
	 * Cycles through all fields of the Entity and validates if:
	 * 		-the required fields are set
	 * 		-the Readonly fields were not changed
	 * 		-the Foreign Keys are valid
	 * If not..an Exception is thrown
	 * @see #validateRequired(Field, Entity)
	 * @see #validateTableRef(Field, Entity)
	 * @see #validateCellSpecificForeignKey(Field, Entity)
	 * @see #validateReadOnly(Field, Entity, Entity)
	 * @param entity
	 */
	private void validateFields(Entity entity, Entity unmodifiedEntity) throws IllegalArgumentException, IllegalAccessException, SQLException 
	{
		Field entityFields[] = entity.getClass().getDeclaredFields();
	    ArrayList<String> messages = new ArrayList<String>();
	    for(Field field : entityFields) 
	    {
	    	if(!field.getName().equals("defaultRelease")) {
		    	messages.add(validateRequired(field, entity));
		    	messages.add(validateTableRef(field, entity));
		    	messages.add(validateCellSpecificForeignKey(field, entity));
	       	    messages.add(validateReadOnly(field, entity, unmodifiedEntity)); 
	    	}
	    }
	    
	    // remove if there are any null objects...
	    messages.removeIf(Objects::isNull);
	    
	    // if there are any failed fields..throw the exception with all messages
        if(!messages.isEmpty())	// if the list is empty...this condition will fail
        {
        	createInvalidEntityException(messages);
        }
	}

	private Entity getUnmodifiedEntity(Entity entity) throws IllegalArgumentException, IllegalAccessException {
		BiaAdminCrudRepository<Entity> repository = biaRepositoryService.findBiaAdminCrudRepositoryFor(entity);
		Field idField = biaRepositoryService.getIdField(repository);
		Object id = idField.get(entity);
		if (id != null) {
			Optional<Entity> unmodifiedEntity = repository.findById(id); 
			if (unmodifiedEntity.isPresent()) {
				return unmodifiedEntity.get();
			}
		}
		return null;
	}

	private String validateRequired(Field field, Entity entity) throws IllegalArgumentException, IllegalAccessException, SQLException {
		// check if the field is required, if it is and the value is null..an exception should be thrown
		if(entity.isFieldRequired(field, biaRepositoryService.getDataSource()) && field.get(entity) == null)
		{
			return "Benutzereingabe f\u00fcr Feld '" + field.getName() + "' ist erforderlich, aber es wurde keine angegeben.";
		} else return null;
	}

	private String validateTableRef(Field field, Entity entity) throws IllegalArgumentException, IllegalAccessException {
		// check if the foreign-key reference points to an existing column value in the other Entity
		TableRef annotation = field.getAnnotation(TableRef.class);
    	if(annotation != null)	// if this is a foreign key
		{
    		String fieldName = getFieldName(field);
            // value of the key
        	Object value = field.get(entity);
            // only check when there is a value
        	if (value != null) {
	        	CrudRepository<Entity, Object> repository = biaRepositoryService.findCrudRepositoryFor(annotation.schema(), annotation.table());
	        	if(!repository.existsById(value)) {
	                return "Key " + value + " in field " + fieldName + " does not exists.";
	            }
        	}
    	}
    	return null;
	}

	private String validateCellSpecificForeignKey(Field field, Entity entity) throws IllegalArgumentException, IllegalAccessException {
		// check cell-specific foreign key
		List<Item> items = entity.getCellSpecificItems(field.getName(), biaRepositoryService.getDataSource());
		if(!items.isEmpty()) {
			//figure out field name (if annotation with label exists, then that one is used)
			String fieldName = getFieldName(field);
    		Object value = field.get(entity);
			if(value != null && !items.contains(new Item(value.toString()))) {
                return "Key " + value + " in field " + fieldName + " does not exists.";
            }
    	}
		return null;
	}

	private static String getFieldName(Field field) {
		//figure out field name (if annotation with label exists, then that one is used)
		DynamicFieldType dynamicFieldType = field.getAnnotation(DynamicFieldType.class);
    	String fieldName;
    	if(dynamicFieldType != null && !dynamicFieldType.label().isEmpty()) {
    		fieldName = dynamicFieldType.label();
    	} else {
    		fieldName = field.getName();
    	}
		return fieldName;
	}

	private static String validateReadOnly(Field field, Entity entity, Entity unmodifiedEntity)
			throws IllegalArgumentException, IllegalAccessException 
	{
		// if the field is readonly..and the value was changed
		DynamicFieldType annotation = field.getAnnotation(DynamicFieldType.class);
		if(annotation != null && annotation.readOnly() && unmodifiedEntity != null) {
			String fieldName = getFieldName(field);
	            
			Object newValue = field.get(entity);
			Object oldValue = field.get(unmodifiedEntity);
			
			boolean oldValueIsEmptyString = false;
			
			if ( oldValue instanceof String ) {
				oldValueIsEmptyString = oldValue.toString().trim().isEmpty();
				if (!oldValueIsEmptyString) {
					oldValue = oldValue.toString().trim();
				}
			}
			// the new value is trimmed alike, so an unchanged value with surrounding blanks matches
			if (newValue instanceof String && !newValue.toString().trim().isEmpty()) {
				newValue = newValue.toString().trim();
			}
			
			if (entity instanceof AttributeDto) {
				// do not check attribute here

			} else {
				if (newValue != null && !newValue.equals(oldValue)) {
					return "Field " + fieldName + " should not be changed.";
				}
				else if (newValue == null && oldValue != null && !oldValueIsEmptyString) {
					return "Field " + fieldName + " should not be changed.";
				}
			}
		}
		return null;
	}

	/**
	 * Throws an exception with all detected invalid fields
	 */
	private static void createInvalidEntityException(ArrayList<String> messages)
	{
		String exceptionMessage = "";
    	for(String message : messages)
    	{
    		exceptionMessage += "\n" + message;
    	}
        throw new InvalidEntityException(exceptionMessage);
	}

	/**
	 * If a new Entity lacks an ID then the ID will be generated:
	 * an Identifier is newly created, an Integer ID follows the last known ID.
	 */
	private Entity handleNewEntityWithoutId(Entity entity) throws IllegalArgumentException, IllegalAccessException 
	{
		BiaAdminCrudRepository<Entity> repository = biaRepositoryService.findBiaAdminCrudRepositoryFor(entity);
		Field idField = biaRepositoryService.getIdField(repository);
		Entity modifiedEntity = entity;
		Object idValue = idField.get(modifiedEntity);
		// if the Entity ID was not set..increase (if ID is of type Integer);
		// if the Entity is new, then the ID will be null as well
		if (idValue == null) {
			if (idField.getType().equals(Identifier.class)) {
				JdbcTemplate jt = new JdbcTemplate(biaRepositoryService.getDataSource());
				Identifier id = DbMetaAdapter.getNewCustomIdentifier(jt.getDataSource());
				if (id != null) {
					idField.set(modifiedEntity, id);
					modifiedEntity.makeEditable();
				}
			}
			else {
				// increase the Id
				Integer id = getLastId(idField, repository);
				if (id != null) {
					idField.set(modifiedEntity, id+1);
					modifiedEntity.makeEditable();
				}
			}
		}
		return modifiedEntity;
	}
	
	/**
	 * Returns the highest ID currently stored in the table of the given repository, 0 for an empty
	 * table. The table is locked until the saving transaction ends, so a concurrent save of a new
	 * row waits and then reads the ID given here.
	 */
	private Integer getLastId(Field idField, BiaAdminCrudRepository<Entity> repository) {
		String idColumn = idField.getName();
		String tableName = biaRepositoryService.getTableName(repository);
		String query = "SELECT coalesce(max("+idColumn+"), 0) AS maxId FROM " + tableName; 
		JdbcTemplate jt = new JdbcTemplate(biaRepositoryService.getDataSource());
		jt.execute("LOCK TABLE " + tableName + " IN SHARE ROW EXCLUSIVE MODE");
		return jt.queryForObject(query, Integer.class);
	}
	
	
}
