/*
 * Throwable that carries a status code CallBack rejected as not 200.
 */
package mx.evbevio.careflutter.retrofit.exception;

public class InvalidHttpCodeException extends Throwable{

    public final int code;

    public InvalidHttpCodeException(int code) {
        this.code = code;
    }
}
