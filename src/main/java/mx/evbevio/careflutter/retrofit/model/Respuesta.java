/*
 * Mutable value holder with four string fields and an open map of extra named values. It has only
 * getters and setters and does no checking.
 */
package mx.evbevio.careflutter.retrofit.model;

import java.util.HashMap;
import java.util.Map;

public class Respuesta {

    private String Type;
    private String bloqueado;
    private String forceUpdate;
    private String razonBloqueo;
    /**
     * Starts empty and is never reassigned. getAdditionalProperties hands out this same live map,
     * so a caller's edits to it change this object.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getBloqueado() {
        return bloqueado;
    }

    public void setBloqueado(String bloqueado) {
        this.bloqueado = bloqueado;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getRazonBloqueo() {
        return razonBloqueo;
    }

    public void setRazonBloqueo(String razonBloqueo) {
        this.razonBloqueo = razonBloqueo;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Adds or replaces one entry; a repeated name overwrites the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
