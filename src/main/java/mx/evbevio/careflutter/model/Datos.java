package mx.evbevio.careflutter.model;

/**
 * Event sent to the events web service for one contact. Gson sends it as JSON; fields left null,
 * such as lat and lon without a location, are left out.
 */
public class Datos {

    private String id;
    private String name;
    private String token;
    private String mailTo;
    private String phoneTo;
    private String mailFrom;
    private String phoneFrom;
    private String sound;
    private String date;
    private String action;
    private Double lat;
    private Double lon;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public void setPhoneTo(String phoneTo) {
        this.phoneTo = phoneTo;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public void setPhoneFrom(String phoneFrom) {
        this.phoneFrom = phoneFrom;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }
}
