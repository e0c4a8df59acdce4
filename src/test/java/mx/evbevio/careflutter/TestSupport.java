/*
 * Shared helpers for the app's Robolectric tests. start builds and starts ServerRemoteService from
 * string extras, and serve redirects both web service URLs to one LocalServer. user and contact
 * write Firestore documents, and next and noMore poll the server while running the main looper.
 * field reads private state through reflection.
 */
package mx.evbevio.careflutter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mx.evbevio.careflutter.stubs.LocalServer;
import mx.evbevio.careflutter.utils.Valor;

/** Starts the local servers, seeds the Firestore stand-in and waits for what runs on other threads. */
final class TestSupport {

    /**
     * Every extra, sensibility included, is passed as a string; start id 1 marks a first start.
     */
    static ServiceController<ServerRemoteService> start(String id, String sensibility, String shake, String key) {
        Intent intent = new Intent().putExtra("id", id).putExtra("sensibility", sensibility)
                .putExtra("enable_shake", shake).putExtra("enable_key_sound", key);
        return Robolectric.buildService(ServerRemoteService.class, intent).create().startCommand(0, 1);
    }

    static LocalServer serve() throws IOException {
        LocalServer server = new LocalServer();
        // Must run before the service posts anything, since the URLs are read from these static
        // fields.
        Valor.SERVICIOS = server.url();
        Valor.EVENTOS = server.url();
        return server;
    }

    static void user(String id, String phone, String token) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", "Name " + id);
        user.put("email", id + "@mail.example");
        user.put("phonenumber", phone);
        // token may be null, which marks a user who cannot get a notification.
        user.put("token", token);
        FirebaseFirestore.getInstance().collection("users").document(id).set(user);
    }

    static void contact(String userId, String phone) {
        Map<String, Object> contact = new HashMap<>();
        contact.put("userId", userId);
        contact.put("email", "c" + phone + "@mail.example");
        contact.put("phonenumber", phone);
        // document() with no id creates a new document each call, so repeated contacts for one
        // user all persist. A null phone is stored as null.
        FirebaseFirestore.getInstance().collection("contact").document().set(contact);
    }

    /** The next body the server received on the path, running the main looper meanwhile; null if none came. */
    static String next(LocalServer server, String path, int tries) throws InterruptedException {
        // Each try idles the main looper, then waits up to 20 ms for a body. With 250 tries next
        // waits about 5 s, and with 25 tries noMore waits about 0.5 s.
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String body = server.take(path, 20);
            if (body != null) {
                return body;
            }
        }
        return null;
    }

    static String next(LocalServer server) throws InterruptedException {
        String body = next(server, LocalServer.EVENT, 250);
        if (body == null) {
            fail("no event reached the server");
        }
        return body;
    }

    /** True when no further event reaches the server within half a second. */
    static boolean noMore(LocalServer server) throws InterruptedException {
        return next(server, LocalServer.EVENT, 25) == null;
    }

    /** Reads a private field, declared by the object's class or one it extends. */
    static <T> T field(Object object, String name) throws Exception {
        // The loop has no exit condition; it ends only by returning a value or by rethrowing once
        // Object is reached.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                @SuppressWarnings("unchecked") T value = (T) field.get(object);
                return value;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
