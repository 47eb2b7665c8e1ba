/*
 * Wraps an IOException as a Dropbox SDK exception. When a handshake failed certificate-path
 * validation, it adds the certificate path to the message.
 */
package app.error;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

public class SslIOException extends DbxException {

    private static String buildMessage(IOException e) {
        String message=e.getMessage();
        if (e instanceof SSLHandshakeException) {
            Throwable cause=e.getCause();
            if (cause instanceof CertPathValidatorException) {
                // Through string concatenation, a null original message becomes the text null in
                // front of the appended path.
                message+="["+"CERT PATH: "+((CertPathValidatorException)cause).getCertPath()+"]";
            }
        }
        return message;
    }

    public SslIOException(IOException e) {
        super(buildMessage(e),e);
    }

    @Override
    public IOException getCause() {
        // The cast holds because the only constructor sets the IOException as the cause.
        return (IOException)super.getCause();
    }

}
