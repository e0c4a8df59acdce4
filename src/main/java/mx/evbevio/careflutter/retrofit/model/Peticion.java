package mx.evbevio.careflutter.retrofit.model;

/**
 * Reply of the web services; exito tells whether the request was taken.
 */
public class Peticion {

    private boolean exito;

    public boolean isExito() {
        return exito;
    }
}
