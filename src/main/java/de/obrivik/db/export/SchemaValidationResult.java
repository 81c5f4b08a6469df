/*
 * Holds the outcome of comparing one table's columns between an XML source and the database:
 * errors, warnings, and the columns found in both, only in the XML, or only in the database.
 * Instances come only from the nested Builder, whose add methods collect entries in call order and
 * return the builder for chaining; build() then passes its lists to the private constructor. A
 * result is valid when it has no errors, whatever its warnings. SchemaValidationException reads
 * hasErrors, getTableName and getErrors to format its message.
 */
package de.obrivik.db.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a schema validation operation during import.
 * Contains details about matching and mismatching columns.
 */
public class SchemaValidationResult
{
    private final String tableName;
    private final List<String> errors;
    private final List<String> warnings;
    private final List<String> matchedColumns;
    private final List<String> xmlOnlyColumns;
    private final List<String> dbOnlyColumns;


    /**
     * Private, so the Builder is the only way to create a result; every list argument must be
     * non-null, since each is wrapped and later queried with isEmpty.
     */
    private SchemaValidationResult(
        String tableName,
        List<String> errors,
        List<String> warnings,
        List<String> matchedColumns,
        List<String> xmlOnlyColumns,
        List<String> dbOnlyColumns)
    {
        this.tableName = tableName;
        // Collections.unmodifiableList wraps without copying, so these are read-only views over
        // the Builder's own lists, and any add on the same Builder after build() shows up here
        // too.
        this.errors = Collections.unmodifiableList(errors);
        this.warnings = Collections.unmodifiableList(warnings);
        this.matchedColumns = Collections.unmodifiableList(matchedColumns);
        this.xmlOnlyColumns = Collections.unmodifiableList(xmlOnlyColumns);
        this.dbOnlyColumns = Collections.unmodifiableList(dbOnlyColumns);
    }


    public String getTableName()
    {
        return tableName;
    }


    public List<String> getErrors()
    {
        return errors;
    }


    public List<String> getWarnings()
    {
        return warnings;
    }


    public List<String> getMatchedColumns()
    {
        return matchedColumns;
    }


    public List<String> getXmlOnlyColumns()
    {
        return xmlOnlyColumns;
    }


    public List<String> getDbOnlyColumns()
    {
        return dbOnlyColumns;
    }


    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }


    public boolean hasWarnings()
    {
        return !warnings.isEmpty();
    }


    /**
     * Warnings do not affect validity; for example, one warning and no errors gives isValid() true
     * and hasWarnings() true.
     */
    public boolean isValid()
    {
        return errors.isEmpty();
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SchemaValidation[" + tableName + "]: ");
        // Prints "OK" only when there are neither errors nor warnings; with no errors and warnings
        // [w1] the result is "SchemaValidation[t]: WARNINGS=[w1]".
        if (isValid() && !hasWarnings())
        {
            sb.append("OK");
        }
        else
        {
            if (hasErrors())
            {
                sb.append("ERRORS=").append(errors);
            }
            if (hasWarnings())
            {
                // The separator goes in only when both sections are printed, giving "ERRORS=[...],
                // WARNINGS=[...]".
                if (hasErrors())
                {
                    sb.append(", ");
                }
                sb.append("WARNINGS=").append(warnings);
            }
        }
        return sb.toString();
    }


    /**
     * Builder for SchemaValidationResult.
     */
    public static class Builder
    {
        private final String tableName;
        /**
         * Each list starts empty, so a Builder given only a table name builds a valid result with
         * no warnings.
         */
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final List<String> matchedColumns = new ArrayList<>();
        private final List<String> xmlOnlyColumns = new ArrayList<>();
        private final List<String> dbOnlyColumns = new ArrayList<>();

        public Builder(String tableName)
        {
            this.tableName = tableName;
        }

        public Builder addError(String error)
        {
            errors.add(error);
            return this;
        }

        public Builder addWarning(String warning)
        {
            warnings.add(warning);
            return this;
        }

        public Builder addMatchedColumn(String column)
        {
            matchedColumns.add(column);
            return this;
        }

        public Builder addXmlOnlyColumn(String column)
        {
            xmlOnlyColumns.add(column);
            return this;
        }

        public Builder addDbOnlyColumn(String column)
        {
            dbOnlyColumns.add(column);
            return this;
        }

        /**
         * Can be called more than once; each result shares this Builder's lists.
         */
        public SchemaValidationResult build()
        {
            return new SchemaValidationResult(
                tableName, errors, warnings, matchedColumns, xmlOnlyColumns, dbOnlyColumns);
        }
    }
}
