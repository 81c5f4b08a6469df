/*
 * Writes an Identifier to JSON as a single string holding its composed id, so it appears as
 * "dim_x:12" rather than as an object with fields.
 */
package de.obrivik.bianalysis.metadata;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class IdentifierSerializer extends StdSerializer<Identifier> {
    public IdentifierSerializer() {
        this(null);
    }

    public IdentifierSerializer(Class<Identifier> t) {
        super(t);
    }

    @Override
    public void serialize(Identifier id, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        // String.valueOf turns a null composedId into the text "null", not a JSON null.
        jgen.writeString(String.valueOf(id.composedId));
    }
}
