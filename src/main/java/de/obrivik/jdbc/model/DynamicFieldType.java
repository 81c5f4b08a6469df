package de.obrivik.jdbc.model;

import de.obrivik.rest.model.ColumnType;
import de.obrivik.rest.model.FieldType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Beschreibt, wie ein Feld einer Entity in den generischen Admin-Dialogen dargestellt wird
 * 
 * @see TableRef
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DynamicFieldType {
	String label() default "";
	boolean readOnly() default false;
	boolean visibleInSimplifiedForm() default true;
	FieldType editControlType() default FieldType.Text;
	// Unassigned: the filter uses the edit control type
	FieldType filterControlType() default FieldType.Unassigned;
	ColumnType columnType() default ColumnType.StringColumn;
}
