/*
 * Adapts Retrofit's callback so subclasses receive either a 200 reply or a failure paired with a
 * string resource id. onResponse routes every non-200 outcome into the Retrofit onFailure. That
 * method maps the throwable's type to a message id and then calls the abstract two-argument
 * onFailure.
 */
package mx.evbevio.careflutter.retrofit.service;

import java.net.UnknownHostException;

import mx.evbevio.careflutter.R;
import mx.evbevio.careflutter.retrofit.exception.InvalidHttpCodeException;
import mx.evbevio.careflutter.retrofit.exception.ServerErrorException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class CallBack<T> implements Callback<T>{

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if(response.isSuccessful()){
            // isSuccessful covers the whole 2xx range, so a 201 or 204 still ends up as an
            // InvalidHttpCodeException.
            if(response.code() == 200){
                onReply(call,response);
            }else{
                onFailure(call,new InvalidHttpCodeException(response.code()));
            }
        }else{
            onFailure(call,new ServerErrorException(response.errorBody()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // 0 marks no match yet. A throwable of any other type, such as a socket timeout, falls
        // through to UNKNOWN_ERROR below.
        int errorMessageId = 0;
        if(t instanceof UnknownHostException){
            errorMessageId = R.string.UNKNOWN_HOST;
        }

        if(t instanceof InvalidHttpCodeException){
            errorMessageId = R.string.INVALID_CODE_EXCEPTION;
        }

        if(t instanceof ServerErrorException){
            errorMessageId = R.string.SERVER_ERROR_EXCEPTION;
        }

        if(errorMessageId==0){
            errorMessageId = R.string.UNKNOWN_ERROR;
        }

        onFailure(t,errorMessageId);
    }

    public abstract void onReply(Call<T> call, Response<T> response);

    /**
     * Receives the original throwable plus the chosen string resource id, never 0.
     */
    public abstract void onFailure(Throwable error,int code);
}
