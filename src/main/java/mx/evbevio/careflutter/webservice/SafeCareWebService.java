/*
 * Posts a Datos event to the service at Valor.EVENTOS and reacts to the outcome. A successful
 * reply vibrates the device for 300 ms. A failure shows a toast with the string resource whose id
 * arrives as errorCode. Unlike PanicoWebService, the Retrofit service here is built from a base
 * URL instead of the context.
 */
package mx.evbevio.careflutter.webservice;

import android.content.Context;
import android.os.Vibrator;

import com.getcapacitor.ui.Toast;

import mx.evbevio.careflutter.model.Datos;
import mx.evbevio.careflutter.retrofit.model.Peticion;
import mx.evbevio.careflutter.retrofit.service.CallBack;
import mx.evbevio.careflutter.retrofit.service.ServiceGenerator;
import mx.evbevio.careflutter.retrofit.webservice.SafeCareRFService;
import mx.evbevio.careflutter.utils.CallbackUtils;
import mx.evbevio.careflutter.utils.Gen;
import mx.evbevio.careflutter.utils.Valor;

import retrofit2.Call;
import retrofit2.Response;

public class SafeCareWebService {
    private Context context;
    private SafeCareRFService safeCareRFService;
    /**
     * Fetched from the context on each successful reply, not in the constructor.
     */
    private Vibrator vibrator;

    public SafeCareWebService(Context context){
        this.context = context;
        // Valor.EVENTOS is read once here, so reassigning it later does not change the URL of an
        // existing instance.
        this.safeCareRFService = ServiceGenerator.createService(SafeCareRFService.class, Valor.EVENTOS);
        Gen.init(context);
    }
    public void alertSafeCare(Datos datos){
        Call<Peticion> call;
        CallBack<Peticion> callBack;
        // The try covers only creating and enqueueing the call. The callback runs later and
        // asynchronously, outside this block, so exceptions thrown inside it are not caught here.
        try {
            callBack = new CallBack<Peticion>() {
                @Override
                public void onReply(Call<Peticion> call, Response<Peticion> response) {
                    Peticion respuesta = response.body();
                    // Vibration happens only when the parsed body reports success; a reply whose
                    // isExito is false does nothing.
                    if(respuesta.isExito()){
                        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(300);
                    }

                }

                @Override
                public void onFailure(Throwable t, int errorCode) {
                    // errorCode is treated as a string resource id and resolved through
                    // context.getString.
                    Toast.show(context, context.getString(errorCode));
                }
            };
            call = safeCareRFService.alertSafeCare(datos);
            CallbackUtils.enqueueWithRetry(call, callBack, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
