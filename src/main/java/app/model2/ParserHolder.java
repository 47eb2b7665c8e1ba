/*
 * Keeps the given FileSource in a final field with no accessor.
 */
package app.model2;

import app.files.FileSource;

public class ParserHolder {

    private final FileSource parser;

    public ParserHolder(FileSource fileSource) {
        this.parser = fileSource;
    }
}
