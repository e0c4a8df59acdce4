/*
 * Tests SafeCareWebService and PanicoWebService against a LocalServer and an OkHttp MockWebServer.
 * The event call is checked for its JSON body and for vibrating only on a successful reply. The
 * panic call is checked for its form body and for delivering the reply, or a failure message id,
 * to the caller's CallBack. The failure cases cover server errors, unexpected codes, bad JSON and
 * unresolvable hosts.
 */
package mx.evbevio.careflutter.webservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mx.evbevio.careflutter.R;
import mx.evbevio.careflutter.model.Datos;
import mx.evbevio.careflutter.retrofit.model.Peticion;
import mx.evbevio.careflutter.retrofit.service.CallBack;
import mx.evbevio.careflutter.stubs.LocalServer;
import mx.evbevio.careflutter.utils.Valor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both servers are created per test instance and closed in tearDown; the constructor declares
     * Exception because building them can throw.
     */
    private final LocalServer server = new LocalServer();
    private final MockWebServer mock = new MockWebServer();

    public WebServiceTest() throws Exception {
    }

    @Before
    public void setUp() {
        Valor.SERVICIOS = server.url();
        Valor.EVENTOS = server.url();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        mock.shutdown();
    }

    private static long vibration(Context context, long expected) throws InterruptedException {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // Polls for up to 2 s (100 × 20 ms) until the expected duration shows. Passing -1 never
        // matches, so the full wait runs before confirming that nothing vibrated.
        for (int i = 0; i < 100 && shadowOf(vibrator).getMilliseconds() != expected; i++) {
            Thread.sleep(20);
        }
        return shadowOf(vibrator).getMilliseconds();
    }

    @Test
    public void eventIsPostedAsJsonAndExitoVibratesButNotExitoDoesNot() throws Exception {
        Datos datos = new Datos();
        datos.setPhoneTo("5551234");
        datos.setLat(19.4);
        new SafeCareWebService(context).alertSafeCare(datos);
        // Gson leaves out null fields, so only the two fields that were set appear.
        assertEquals("{\"phoneTo\":\"5551234\",\"lat\":19.4}", server.take(LocalServer.EVENT, 5000));
        assertEquals(300, vibration(context, 300));

        shadowOf(context.getSystemService(Vibrator.class)).reset();
        mock.enqueue(new MockResponse().setBody("{\"exito\":false}"));
        // The mock replies with exito false to the same /api/event path, and no vibration follows.
        Valor.EVENTOS = mock.url("/").toString();
        new SafeCareWebService(context).alertSafeCare(datos);
        assertEquals("/api/event", mock.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(0, vibration(context, -1));
    }

    /** What reached the caller's CallBack: the reply's body, or the failure's message id. */
    private Object alertaPost() throws InterruptedException {
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        new PanicoWebService(context).alertaPost("mx.evbevio.careflutter", 1, 2, "Alerta", "Ayuda", 19.4, -99.1,
                "http://mapa.example", "detalle", "imei1", 3, new CallBack<Peticion>() {
                    @Override
                    public void onReply(Call<Peticion> call, Response<Peticion> response) {
                        outcome.add(response.body());
                    }

                    @Override
                    public void onFailure(Throwable error, int code) {
                        outcome.add(code);
                    }
                });
        // Returns null if neither callback fires within 10 s.
        return outcome.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void panicAlertIsPostedAsFormAndTheReplyReachesTheCaller() throws Exception {
        assertTrue(((Peticion) alertaPost()).isExito());
        // The form values are URL-encoded, so the url field's colon and slashes appear escaped.
        assertEquals("paquete=mx.evbevio.careflutter&idTipoAlerta=1&idTipoShow=2&titulo=Alerta&mensaje=Ayuda&lat=19.4"
                + "&lon=-99.1&url=http%3A%2F%2Fmapa.example&detalle=detalle&imei=imei1&idPortal=3", server.take(LocalServer.PANIC, 0));
    }

    @Test
    public void failuresReachOnFailureWithTheirMessageIds() throws Exception {
        Valor.SERVICIOS = mock.url("/").toString();
        // 500 maps to SERVER_ERROR_EXCEPTION. 201, even with exito true, maps to
        // INVALID_CODE_EXCEPTION. A non-JSON body maps to UNKNOWN_ERROR.
        mock.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(R.string.SERVER_ERROR_EXCEPTION, alertaPost());
        mock.enqueue(new MockResponse().setResponseCode(201).setBody("{\"exito\":true}"));
        assertEquals(R.string.INVALID_CODE_EXCEPTION, alertaPost());
        mock.enqueue(new MockResponse().setBody("no es json"));
        assertEquals(R.string.UNKNOWN_ERROR, alertaPost());
        // The .invalid domain is reserved and never resolves, so the failure maps to UNKNOWN_HOST.
        Valor.SERVICIOS = "http://host.invalid/";
        assertEquals(R.string.UNKNOWN_HOST, alertaPost());
        assertEquals("Error en el servidor", context.getString(R.string.SERVER_ERROR_EXCEPTION));
    }
}
