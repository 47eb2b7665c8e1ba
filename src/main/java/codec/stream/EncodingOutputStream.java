/*
 * Writes tagged elements as a header byte, a length and then a body, with the body's writer chosen
 * from the element's tag and the encoder schema.
 */
package codec.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.asn1.TaggedElement;

import com.hierynomus.asn1.encodingrules.ASN1Encoder;

import model.Header;

public class EncodingOutputStream extends FilterOutputStream {

    private final ASN1Encoder schema;

    public EncodingOutputStream(ASN1Encoder schema, OutputStream out) {
		super(out);
        this.schema = schema;
	}

    /**
     * Counts the bytes value needs, e.g. 300 needs 2; zero and negative values give 1.
     */
    private int byteCount(int value) {
        int bytes = 1;
        for ( ; value > 0xff; value>>=8)
            bytes++;
        return bytes;
    }

    private void writeLength(int length) throws IOException {
        // Lengths below 0x7F take one byte; longer ones write 0x80 plus the byte count, then
        // big-endian bytes, e.g. 300 gives 0x82 0x01 0x2C.
        if (length < 0x7F) {
            write(length);
        } else {
            int byteCount = byteCount(length);
            write(0x80 | byteCount);
            for ( ; byteCount>0; byteCount--)
                write(length >> ((byteCount - 1) * 8));
        }
    }

    private void writeHeader(Header header) throws IOException {
        write((byte)(header.kind().getBits() | header.flags().getBits() | header.id()));
    }

	public void writeObject(TaggedElement object) throws IOException {
        writeHeader(object.getTag());
        ValueWriter writer = object.getTag().writerFor(schema);
        // size must run before the body is written, since the length comes first.
        writeLength(writer.size(object));
        writer.write(object, this);
	}

	@Override
	public void write(byte[] buffer, int offset, int nBytes) throws IOException {
		out.write(buffer, offset, nBytes);
	}
}
