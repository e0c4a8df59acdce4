/*
 * Builds Retrofit service proxies from one shared static Retrofit builder and OkHttp client. Each
 * createService variant may set the base URL, adds its interceptor to the client once, and builds
 * a fresh Retrofit to create the proxy. The builder, client and download interceptor are static
 * and changed in place, so their state carries over between calls and is shared across threads.
 * Date fields in responses are parsed through DateTypeDeserializer.
 */
package mx.evbevio.careflutter.retrofit.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import mx.evbevio.careflutter.utils.Valor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator{

    /**
     * 60 s timeouts for connect, read and write. registerInteceptor replaces this field with
     * rebuilt clients that keep these timeouts.
     */
    private static OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private static Interceptor interceptorLog = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            showLogRequest(chain);
            return response;
        }
    };

    public static class InterceptorProgress implements Interceptor {

        public ProgressResponseBody.ProgressListener progressListener;


        public ProgressResponseBody.ProgressListener getProgressListener() {
            return progressListener;
        }

        public void setProgressListener(ProgressResponseBody.ProgressListener progressListener) {
            this.progressListener = progressListener;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            showLogRequest(chain);

            // The listener is read each time a response passes through, not when the service was
            // built. A later setProgressListener therefore redirects progress for every service
            // using this client.
            response = response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), progressListener))
                    .build();

            return response;
        }
    }
    /**
     * A single shared instance. Once registered, it stays on the shared client, so services
     * created afterwards by any variant also wrap their responses with it.
     */
    private static InterceptorProgress interceptorDownloadLog = new InterceptorProgress();


    static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeDeserializer())
            .create();

    /**
     * Starts on Valor.SERVICIOS; each createService call reuses and changes this builder.
     */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(Valor.SERVICIOS)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson));

    public static <S> S createService(Class<S> serviceClass) {
        builder.baseUrl(Valor.SERVICIOS);
        registerInteceptor(interceptorLog);
        // Passing httpClient again picks up the client rebuilt by registerInteceptor, since the
        // builder otherwise still holds the earlier one.
        return builder.client(httpClient).build().create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass, Context context) {
        Retrofit retrofit;
        try{
            builder.baseUrl(Valor.SERVICIOS);
            registerInteceptor(interceptorLog);
            retrofit = builder.client(httpClient).build();
        }catch (Exception e){
            builder.baseUrl(Valor.SERVICIOS);
            registerInteceptor(interceptorLog);
            retrofit = builder.client(httpClient).build();
        }
        return retrofit.create(serviceClass);
    }

    /**
     * A null baseurl keeps whatever base URL the builder last held, possibly from an earlier call.
     */
    public static <S> S createService(Class<S> serviceClass, String baseurl) {
        if(baseurl != null){
        builder.baseUrl(baseurl);
        }
        registerInteceptor(interceptorLog);
        return builder.client(httpClient).build().create(serviceClass);
    }

    /**
     * Sets the shared listener before registering, so it also replaces the listener used by
     * services built earlier on this path.
     */
    public static <S> S createServiceWithDownloadListener(Class<S> serviceClass, String baseurl, ProgressResponseBody.ProgressListener listener) {
        if(baseurl != null){
            builder.baseUrl(baseurl);
        }
        interceptorDownloadLog.setProgressListener(listener);
        registerInteceptor(interceptorDownloadLog);
        return builder.client(httpClient).build().create(serviceClass);
    }

    /**
     * Compares against the current client's interceptors with equals, so each interceptor object
     * is added at most once. Adding one builds a new client that keeps the existing interceptors
     * and timeouts.
     */
    private static void registerInteceptor(Interceptor interceptor){
        Boolean isContained = Boolean.FALSE;
        for(Interceptor i : httpClient.interceptors()){
            if(i.equals(interceptor)){
                isContained = Boolean.TRUE;
                break;
            }
        }
        if(!isContained){
            httpClient = httpClient.newBuilder().addInterceptor(interceptor).build();
        }
    }


    private static void showLogRequest(Interceptor.Chain chain){
    }


}
