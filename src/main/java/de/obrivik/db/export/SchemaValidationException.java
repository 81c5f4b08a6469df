package de.obrivik.db.export;

import java.util.Collections;
import java.util.List;

/**
 * Exception thrown when schema validation fails during import.
 * Contains the detailed validation results for error reporting.
 */
public class SchemaValidationException extends Exception
{
    private final List<SchemaValidationResult> results;


    /**
     * Creates a new schema validation exception with results.
     *
     * @param message error message
     * @param results list of validation results (can contain multiple tables)
     */
    public SchemaValidationException(String message, List<SchemaValidationResult> results)
    {
        super(message);
        // Wraps rather than copies the list; a null list throws NullPointerException.
        this.results = Collections.unmodifiableList(results);
    }


    /**
     * Creates a schema validation exception from a single result.
     *
     * @param result the failed validation result
     */
    public SchemaValidationException(SchemaValidationResult result)
    {
        // The message comes from the result's errors; with no errors only the header line remains.
        super(buildMessage(Collections.singletonList(result)));
        this.results = Collections.singletonList(result);
    }


    /**
     * Returns all validation results.
     *
     * @return list of validation results
     */
    public List<SchemaValidationResult> getValidationResults()
    {
        return results;
    }


    /**
     * Builds a formatted error message from validation results.
     */
    private static String buildMessage(List<SchemaValidationResult> results)
    {
        StringBuilder sb = new StringBuilder("Schema validation failed:\n");
        for (SchemaValidationResult r : results)
        {
            // Results without errors, e.g. warnings only, add nothing to the message.
            if (r.hasErrors())
            {
                sb.append("  Table '").append(r.getTableName()).append("':\n");
                for (String err : r.getErrors())
                {
                    sb.append("    - ").append(err).append("\n");
                }
            }
        }
        return sb.toString();
    }
}
