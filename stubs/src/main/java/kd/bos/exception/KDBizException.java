package kd.bos.exception;

/** Stand-in of the Cosmic platform: a business error whose message the form shows. */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
