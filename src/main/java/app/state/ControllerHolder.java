/*
 * Wraps a FileSource, stored once by the constructor in a final field.
 */
package app.state;

import app.files.FileSource;

public class ControllerHolder {
    private final FileSource delegate;

    public ControllerHolder(FileSource delegate) {
        this.delegate = delegate;
    }

}
