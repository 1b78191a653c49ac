/*
 * Stand-in of the application platform: a business error shown to the user with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
