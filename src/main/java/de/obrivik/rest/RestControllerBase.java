/*
 * Maps three exception types thrown by subclass controllers to JSON error answers.
 * AccessDeniedException gives 403 with its message, InputValidationError gives 400 with its
 * message, and RestMessageWrapperException gives 409 with its message key, description key and
 * parameters. Each handler first logs through the subclass's getLogger, at warn, info and error
 * respectively.
 */
package de.obrivik.rest;

import de.obrivik.common.AccessDeniedException;
import de.obrivik.rest.model.RestMessageWrapperException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base of the REST controllers: answers the exceptions they throw with a status and a JSON body.
 */
public abstract class RestControllerBase {

	protected abstract Logger getLogger();

	@ExceptionHandler(AccessDeniedException.class)
	public ResponseEntity<Map<String, Object>> handleAccessDenied(AccessDeniedException e) {
		getLogger().warn(e.getMessage());
		return answer(HttpStatus.FORBIDDEN, "message", e.getMessage());
	}

	@ExceptionHandler(InputValidationError.class)
	public ResponseEntity<Map<String, Object>> handleInputValidation(InputValidationError e) {
		getLogger().info(e.getMessage());
		return answer(HttpStatus.BAD_REQUEST, "message", e.getMessage());
	}

	@ExceptionHandler(RestMessageWrapperException.class)
	public ResponseEntity<Map<String, Object>> handleRestMessage(RestMessageWrapperException e) {
		getLogger().error(e.getMessage(), e);
		// The body built by answer is a mutable HashMap, so further keys can be added to it here.
		ResponseEntity<Map<String, Object>> response = answer(HttpStatus.CONFLICT, "messageKey", e.getMessageKey());
		response.getBody().put("descriptionKey", e.getDescriptionKey());
		response.getBody().put("parameters", e.getParameters());
		return response;
	}

	private static ResponseEntity<Map<String, Object>> answer(HttpStatus status, String key, Object value) {
		Map<String, Object> body = new HashMap<>();
		body.put(key, value);
		return ResponseEntity.status(status).body(body);
	}
}
