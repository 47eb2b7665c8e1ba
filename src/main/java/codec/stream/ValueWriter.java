/*
 * Base for per-tag body writers; EncodingOutputStream writes the length from size before calling
 * write, so both must agree for one element.
 */
package codec.stream;

import java.io.IOException;

import app.asn1.TaggedElement;

import com.hierynomus.asn1.encodingrules.ASN1Encoder;

public abstract class ValueWriter {
    protected final ASN1Encoder schema;

    public ValueWriter(ASN1Encoder schema) {
        this.schema = schema;
    }

    public abstract int size(TaggedElement header) throws IOException;

    public abstract void write(TaggedElement header, EncodingOutputStream out) throws IOException;
}
