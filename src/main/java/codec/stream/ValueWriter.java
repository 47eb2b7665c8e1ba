package codec.stream;

import java.io.IOException;

import schema.Schema;
import model.Record;

public abstract class ValueWriter {
    protected final Schema schema;

    public ValueWriter(Schema schema) {
        this.schema = schema;
    }

    /**
     * size must return the exact byte count that write then emits, because it is written first as
     * the length prefix.
     */
    public abstract int size(Record header) throws IOException;

    public abstract void write(Record header, EncodingOutputStream out) throws IOException;
}
