/*
 * Sets up Spring Data JDBC repositories for the listed packages on the injected DataSource, with a
 * named-parameter template, a DataSource transaction manager and the PostgreSQL dialect.
 * userConverters registers three pairs of converters: Boolean to 0/1 integers, Identifier to its
 * composedId string and back, and Jackson ArrayNode to a PostgreSQL jsonb PGobject and back.
 * Reading converters turn column values into entity properties and writing converters do the
 * reverse.
 */
package de.obrivik.spring.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.obrivik.bianalysis.metadata.Identifier;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.jdbc.core.dialect.JdbcPostgresDialect;
import org.springframework.data.jdbc.repository.config.AbstractJdbcConfiguration;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;
import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
@EnableJdbcRepositories(basePackages = { "de.obrivik.jdbc.repository", "de.obrivik.bianalysis.repository",
	"de.obrivik.bianalysis.service", "de.obrivik.bianalysis.rest" })
public class DataJdbcConfiguration extends AbstractJdbcConfiguration {

    @Autowired
    DataSource dataSource;

    @Bean
    NamedParameterJdbcOperations operations() {
	return new NamedParameterJdbcTemplate(dataSource);
    }

    @Bean
    PlatformTransactionManager transactionManager() {
	return new DataSourceTransactionManager(this.dataSource);
    }

    @Bean
    public Dialect jdbcDialect(NamedParameterJdbcOperations operations) {
	// Always the PostgreSQL dialect, which fits the jsonb PGobject converters below.
	return JdbcPostgresDialect.INSTANCE;
    }

    @Override
    public List<?> userConverters() {
	// The converters are inner, non-static classes, so each instance is tied to this configuration
	// object.
	return Arrays.asList(new BooleanToIntegerConverter(), new IntegerToBooleanConverter(), new IdentifierToString(),
		new StringToIdentifier(), new PGobjectToArrayNodeConverter(), new ArrayNodeToPGobjectConverter());
    }

    @ReadingConverter
    public class PGobjectToArrayNodeConverter implements Converter<Object, ArrayNode> {
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public ArrayNode convert(Object source) {
	    if (source instanceof PGobject) {
		PGobject pgObject = (PGobject) source;
		String value = pgObject.getValue();
		// A null or blank column value also reads as an empty array.
		if (value == null || value.trim().isEmpty()) {
		    return mapper.createArrayNode();
		}
		try {
		    JsonNode node = mapper.readTree(value);
		    // Only a JSON array is kept: "[1,2]" gives two elements, while an object such as
		    // {"a":1} gives an empty array.
		    return node.isArray() ? (ArrayNode) node : mapper.createArrayNode();
		} catch (IOException e) {
		    // Malformed JSON fails the read instead of being turned into an empty array.
		    throw new RuntimeException("Failed to parse JSON", e);
		}
	    }
	    return mapper.createArrayNode();
	}
    }

    @WritingConverter
    public class ArrayNodeToPGobjectConverter implements Converter<ArrayNode, Object> {
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public Object convert(ArrayNode source) {
	    // A null property is written as NULL, not as an empty jsonb array.
	    if (source == null) {
		return null;
	    }
	    PGobject pgObject = new PGobject();
	    pgObject.setType("jsonb");
	    // If serialization or setValue fails, the error is printed and the PGobject is still
	    // returned, typed jsonb but without its value.
	    try {
		pgObject.setValue(mapper.writeValueAsString(source));
	    } catch (JsonProcessingException e) {
		e.printStackTrace();
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	    return pgObject;
	}
    }

    @ReadingConverter
    public class IntegerToBooleanConverter implements Converter<Integer, Boolean> {

	@Override
	public Boolean convert(Integer source) {
	    // Only exactly 1 reads as true; 0, 2 and -1 all read as false.
	    if (source.equals(1)) {
		return Boolean.TRUE;
	    }
	    return Boolean.FALSE;
	}
    }

    @WritingConverter
    public class BooleanToIntegerConverter implements Converter<Boolean, Integer> {

	@Override
	public Integer convert(Boolean source) {
	    if (source) {
		return Integer.valueOf(1);
	    }
	    return Integer.valueOf(0);
	}
    }

    @WritingConverter
    public class IdentifierToString implements Converter<Identifier, String> {
	@Override
	public String convert(Identifier id) {
	    // Written as the Identifier's composedId field; StringToIdentifier reads it back by
	    // passing that string to the constructor.
	    return id.composedId;
	}

    }

    @ReadingConverter
    public class StringToIdentifier implements Converter<String, Identifier> {
	@Override
	public Identifier convert(String source) {
	    return new Identifier(source);
	}
    }

}
