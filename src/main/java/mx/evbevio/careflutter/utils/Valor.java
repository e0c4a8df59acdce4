/*
 * Shared configuration for the app: base service URLs, module paths, timeouts and thresholds. It
 * also holds public non-final fields that any class can read and overwrite at runtime, so they act
 * as process-wide state.
 */
package mx.evbevio.careflutter.utils;

public class Valor {
    public static final long DISTANCIA_MINIMA_ACTUALIZACION = 1;
    /**
     * 1000 * 60 evaluates to 60000, the same value as TIEMPO_ENVIO_EVENTOS.
     */
    public static final long TIEMPO_MINIMO_ACTUALIZACION = 1000 * 60;

    public static final long DISTANCIA_MINIMA_ACTUALIZACION_SOS = 0;
    public static final long TIEMPO_MINIMO_ACTUALIZACION_SOS = 0;
    public static Integer SENIAL = -1;
    public static Integer CENSOS_INTENSIDAD_SENIAL = 20;
    public static Integer MEDIA_MINIMA_SENIAL = 7;
    /**
     * Held as a String rather than a number, so callers pass it on as text.
     */
    public static String LIMITE_EVENTOS = "1000";
    public static String MIDDLEWARE = "http://www.rastreo.example:8080/Rastreo.MiddleWare/services/";
    public static String SERVICIOS = "http://api.service.example/";
    public static String EVENTOS = "https://eventos.example";
    public static String MODULO_PANICO = "panico/";
    public static String MODULO_MAIL = "mail/";
    public static int TIMEOUT = 10000;
    public static int TIEMPO_ENVIO_EVENTOS = 60000;
    public static int TIEMPO_ESPERA = 15000;

    /**
     * The four volume fields start at zero, and nothing in this class changes them.
     */
    public static long ULTIMA_ACTUALIZACION_VOLUMEN = 0;
    public static long SEGUNDOS_VOLUMEN = 0;
    public static long TOQUES_VOLUMEN = 0;
    public static long DIFERENCIA_VOLUMEN = 0;
}
