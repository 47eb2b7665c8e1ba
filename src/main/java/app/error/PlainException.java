package app.error;

/**
 * Title and message only, no cause or extra state.
 */
public class PlainException extends AppException {

    public PlainException(String title, String excMessage) {
        super(title,excMessage);
    }

}
