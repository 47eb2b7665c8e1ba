package psdheader;

/**
 * Told the file header once it is read.
 */
public interface HeaderHandler {
    void headerLoaded(PsdHeader header);
}
