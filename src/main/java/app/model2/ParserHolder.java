package app.model2;

import app.source.FileSource;

/**
 * Keeps the file source given at construction; the reference never changes afterwards.
 */
public class ParserHolder {

    private final FileSource parser;

    public ParserHolder(FileSource fileSource) {
        this.parser = fileSource;
    }
}
