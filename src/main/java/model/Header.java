package model;

import app.asn1.TagClass;
import app.asn1.TagEncoding;

import codec.stream.ValueWriter;

import com.hierynomus.asn1.encodingrules.ASN1Encoder;

/**
 * An ASN.1 tag: its class, its encoding and its number. Each kind of tag gives the writer that
 * encodes its values.
 */
public abstract class Header {
    private final TagClass kind;
    private final TagEncoding flags;
    private final int id;

    protected Header(TagClass kind, int id, TagEncoding flags) {
        this.kind = kind;
        this.id = id;
        this.flags = flags;
    }

    public TagClass kind() {
        return kind;
    }

    public TagEncoding flags() {
        return flags;
    }

    public int id() {
        return id;
    }

    public abstract ValueWriter writerFor(ASN1Encoder schema);
}
