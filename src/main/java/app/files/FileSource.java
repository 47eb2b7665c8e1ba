package app.files;

/**
 * The source of a file's bytes that parsers and controllers are given.
 */
public interface FileSource {
}
