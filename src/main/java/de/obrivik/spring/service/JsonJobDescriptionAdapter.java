/*
 * Turns job descriptions given as a Map or a JSON string into a ContainerNode and returns it typed
 * as ActionNode, using one shared Jackson ObjectMapper.
 */
package de.obrivik.spring.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import de.obrivik.job.ActionNode;
import de.obrivik.job.ContainerNode;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class JsonJobDescriptionAdapter {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		// Runs once at class loading, before either convert can use MAPPER. Each action type with
		// a non-null action class is registered under its enum constant name, so Jackson can
		// resolve that name as a type id to that class.
		for(ActionNode.ActionType actionType : ActionNode.ActionType.values()) {
			if(actionType.getActionClass() != null)
				MAPPER.registerSubtypes(new NamedType(actionType.getActionClass(), actionType.name()));
		}
	}
	
	// convert from Map to ContainerNode
	public ActionNode convert(Map<String,Object> json) {
		// Jackson's convertValue reports mapping failures as IllegalArgumentException, while the
		// String variant throws its checked exceptions.
		return MAPPER.convertValue(json, ContainerNode.class);
	}

	// convert from JSON-String to ContainerNode
	public ActionNode convert(String json) throws JsonMappingException, JsonProcessingException {
		return MAPPER.readValue(json, ContainerNode.class);
	}
	
}
