package codec.stream;

import schema.SchemaRegistry;
import model.Header;
import model.Record;

public abstract class TypeCodec {
	protected SchemaRegistry schema;

	public TypeCodec(SchemaRegistry schema) {
		this.schema = schema;
	}

	/**
	 * Builds a Record from a header that has already been read and from its body bytes.
	 */
	public abstract Record decode(Header header, byte[] buffer);
}
