/*
 * Retrofit declaration of the panic-alert endpoint. Calling alertaPost builds a Call that, once
 * run or enqueued, POSTs the alert as a form-encoded body and parses the reply as a Peticion.
 */
package mx.evbevio.careflutter.retrofit.webservice;

import mx.evbevio.careflutter.retrofit.model.Peticion;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PanicoRFService {
    /**
     * Each argument is sent under the form field named in its annotation, so wire names differ
     * from parameter names: pIdentificador goes out as imei. Retrofit leaves out any field whose
     * value is null.
     */
    @FormUrlEncoded
    @POST("/rest/Alerta/alertaPost")
    Call<Peticion> alertaPost(@Field("paquete") String pAplicacion, @Field("idTipoAlerta") Integer pIdTipoAlerta,
                              @Field("idTipoShow") Integer pIdTipoShow, @Field("titulo") String pTitulo,
                              @Field("mensaje") String pMensaje, @Field("lat") Double pLatitud,
                              @Field("lon") Double pLongitud, @Field("url") String pURL,
                              @Field("detalle") String pDetalle, @Field("imei") String pIdentificador,
                              @Field("idPortal") Integer pIdPortal);
}
