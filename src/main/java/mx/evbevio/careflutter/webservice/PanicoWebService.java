/*
 * Sends a panic alert. The constructor stores the context, primes Gen with it and builds the
 * Retrofit service through ServiceGenerator from that context. alertaPost then builds the form
 * POST and enqueues it with retry wrapping, reporting the outcome to the given callback.
 */
package mx.evbevio.careflutter.webservice;

import android.content.Context;

import mx.evbevio.careflutter.retrofit.model.Peticion;
import mx.evbevio.careflutter.retrofit.service.CallBack;
import mx.evbevio.careflutter.retrofit.service.ServiceGenerator;
import mx.evbevio.careflutter.retrofit.webservice.PanicoRFService;
import mx.evbevio.careflutter.utils.CallbackUtils;
import mx.evbevio.careflutter.utils.Gen;

public class PanicoWebService {
    private Context context;
    private final PanicoRFService panicoRFService;

    public PanicoWebService(Context context){
        this.context = context;
        // Gen.init replaces the context held in Gen's static field with this one.
        Gen.init(context);
        panicoRFService = ServiceGenerator.createService(PanicoRFService.class, context);
    }
    public void alertaPost(String pAplicacion, Integer pIdTipoAlerta, Integer pIdTipoShow, String pTitulo,
                           String pMensaje,Double pLatitud, Double pLongitud, String pURL,
                           String pDetalle, String pIdentificador, Integer pIdPortal, CallBack<Peticion> callBack){
        // The call is only enqueued, so this method returns before the request completes and the
        // outcome arrives later through callBack.
        CallbackUtils.enqueueWithRetry(panicoRFService.alertaPost(pAplicacion, pIdTipoAlerta, pIdTipoShow,
                pTitulo, pMensaje, pLatitud, pLongitud,pURL, pDetalle, pIdentificador, pIdPortal), callBack, context);
    }
}
