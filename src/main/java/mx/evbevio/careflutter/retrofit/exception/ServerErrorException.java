/*
 * Throwable holding the error body of a non-successful HTTP response, for failure handlers to
 * read.
 */
package mx.evbevio.careflutter.retrofit.exception;

import okhttp3.ResponseBody;

public class ServerErrorException extends Throwable{

    public final ResponseBody errorBody;

    public ServerErrorException(ResponseBody errorBody) {
        this.errorBody = errorBody;
    }
}
