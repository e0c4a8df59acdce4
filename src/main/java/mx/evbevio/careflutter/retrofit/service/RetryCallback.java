/*
 * Retrofit callback that re-enqueues a clone of the original call after each failure until
 * maxRetries is exceeded, then sets reachedMaxRetries. gotResponse and reachedMaxRetries are
 * public flags that callers can poll. The same instance is the callback for every retry.
 */
package mx.evbevio.careflutter.retrofit.service;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryCallback<T> implements Callback<T> {
    private static final String TAG = RetryCallback.class.getSimpleName();
    public boolean reachedMaxRetries;
    public boolean gotResponse;
    private final Call<T> call;
    private final Context context;
    private Integer maxRetries;
    private int retryCount = 0;

    public RetryCallback(Call<T> call, Context context, int maxRetries) {
        this.call = call;
        this.context = context;
        this.maxRetries = maxRetries;
        this.reachedMaxRetries = Boolean.FALSE;
        this.gotResponse = Boolean.FALSE;
    }

    public RetryCallback(Call<T> call, Context context) {
        this.call = call;
        this.context = context;
        this.reachedMaxRetries = Boolean.FALSE;
        this.gotResponse = Boolean.FALSE;
        // maxRetries has not been set yet at this point, so this constructor always ends up with
        // 1.
        if (maxRetries == null) {
            maxRetries = 1;
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        this.gotResponse = Boolean.TRUE;
        // Any response, successful or not, stops further retries.
        call.cancel();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        if (!this.gotResponse) {
            // Pre-increment: with maxRetries 1, the first failure retries (count 1) and the second
            // sets reachedMaxRetries (count 2).
            if (++retryCount <= maxRetries) {
                retry();
            } else {
                this.reachedMaxRetries = Boolean.TRUE;
            }
        }
    }

    private void retry() {
        call.clone().enqueue(this);
    }
}
