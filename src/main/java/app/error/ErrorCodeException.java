package app.error;

import app.model.ErrorCode;

public class ErrorCodeException extends AppException {

    /**
     * Stored at construction; nothing shown reads it back.
     */
    private final ErrorCode detail;

    public ErrorCodeException(String title, String message, ErrorCode detail) {
        super(title,message);
        this.detail=detail;
    }
}
