package de.obrivik.jdbc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation um die Daten der Schlüsseltabelle in einem Dropdown Box zu verwalten
 * Um Zusammenhänge zwischen Tabellen darzustellen
 * 
 * @see DynamicFieldType
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD}) 
public @interface TableRef {
	String table();	
	String schema() default "public";
	String keyField();
	// Used for item labels only when labelExpression is blank; if both are blank, getItems returns
	// no keytable items.
	String labelField() default "";	
	
	//um z.B. bei der Benutzerverwaltung Vornamen + Nachname anzuzeigen
	String labelExpression() default "";	
	String sortField() default "";	
}
