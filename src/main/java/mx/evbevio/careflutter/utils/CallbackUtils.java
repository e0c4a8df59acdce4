/*
 * Enqueues a Retrofit call through a RetryCallback subclass built from the same call and context.
 * Its overrides pass the response or the error straight on to the caller's callback.
 */
package mx.evbevio.careflutter.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import mx.evbevio.careflutter.retrofit.service.RetryCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallbackUtils {
    public static <T> void enqueueWithRetry(Call<T> call, final Callback<T> callback, Context context) {
        call.enqueue(new RetryCallback<T>(call,context){
            // Every response reaches the callback unchanged, whatever its HTTP status, so callers
            // must check the status or body themselves.
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                if (callback != null){
                    callback.onResponse(call, response);
                } else {
                    callback.onFailure(call, null);
                }
            }
            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }
}
