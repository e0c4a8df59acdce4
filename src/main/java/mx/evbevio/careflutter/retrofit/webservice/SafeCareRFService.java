/*
 * Retrofit declaration that POSTs a Datos object as the request body to the event endpoint and
 * reads the reply as a Peticion.
 */
package mx.evbevio.careflutter.retrofit.webservice;

import mx.evbevio.careflutter.model.Datos;
import mx.evbevio.careflutter.retrofit.model.Peticion;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SafeCareRFService {
    @POST("/api/event")
    Call<Peticion> alertSafeCare(@Body Datos datos);

}
