package codec.stream;

import app.asn1.TaggedElement;

import com.hierynomus.asn1.encodingrules.ASN1Decoder;

import model.Header;

public abstract class TypeCodec {
	protected ASN1Decoder schema;

	public TypeCodec(ASN1Decoder schema) {
		this.schema = schema;
	}

	/**
	 * Builds a TaggedElement from a header that has already been read and from its body bytes.
	 */
	public abstract TaggedElement decode(Header header, byte[] buffer);
}
