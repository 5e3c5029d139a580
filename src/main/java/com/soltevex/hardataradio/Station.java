/*
 * Holds one radio station's record, built from a JSONObject by parseStation, which reads fourteen
 * keys with strict getters and passes them to the full constructor. If any key is missing or can't
 * be read, the JSONException is caught, its trace printed, and an empty Station returned whose
 * fields keep their defaults. A failed parse therefore shows as stationId -1, which looks the same
 * as a record whose JSON stationId really is -1.
 */
package com.soltevex.hardataradio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe que representa o objeto Station, preenchido a partir de um JSONObject.
 */
public class Station {

    // Campos do objeto JSON recebido.
    public int stationId = -1;
    /**
     * Together with stationId -1, these defaults are exactly what parseStation returns on bad
     * input: a disabled station with empty text.
     */
    public boolean enabled = false;
    public String name = "";
    public String desc = "";
    public String longDesc = "";
    public String streamURL = "";
    public String facebookURL = "";
    public String twitterURL = "";
    public String youTubeURL = "";
    public String instagramURL = "";
    public String webSiteURL = "";
    public String whatsAppURL = "";
    public String appStoreAppURL = "";
    public String playStoreAppURL = "";

    // Construtor padrão para instâncias vazias.
    Station() {
    }

    // Construtor de instâncias preenchidas com os dados recebidos.
    Station(int id,
            boolean en,
            String na,
            String de,
            String lo,
            String stU,
            String fa,
            String tw,
            String yo,
            String in,
            String we,
            String wh,
            String as,
            String ps) {

        // Arguments are stored as given, without any checks.
        stationId = id;
        enabled = en;
        name = na;
        desc = de;
        longDesc = lo;
        streamURL = stU;
        facebookURL = fa;
        twitterURL = tw;
        youTubeURL = yo;
        instagramURL = in;
        webSiteURL = we;
        whatsAppURL = wh;
        appStoreAppURL = as;
        playStoreAppURL = ps;
    }

    // Método auxiliar para obter o objeto Station a partir do JSONObject.
    static Station parseStation(JSONObject obj) {
        try {
            // Arguments must follow the constructor's order; each getter throws JSONException when
            // its key is absent or its value can't be converted to that type.
            return new Station(
                    obj.getInt("stationId"),
                    obj.getBoolean("enabled"),
                    obj.getString("name"),
                    obj.getString("desc"),
                    obj.getString("longDesc"),
                    obj.getString("streamURL"),
                    obj.getString("facebookURL"),
                    obj.getString("twitterURL"),
                    obj.getString("youTubeURL"),
                    obj.getString("instagramURL"),
                    obj.getString("webSiteURL"),
                    obj.getString("whatsAppURL"),
                    obj.getString("appStoreAppURL"),
                    obj.getString("playStoreAppURL"));
        } catch (JSONException e) {
            // The failure is only printed, so the caller gets no exception and must detect it from
            // the returned object.
            e.printStackTrace();
        }
        // Reached only after a JSONException; e.g. JSON lacking "whatsAppURL" yields stationId -1
        // even if every other key was valid.
        return new Station();
    }

    // Representação textual do objeto para depuração.
    @Override
    public String toString() {
        // enabled is printed in quotes like the strings, e.g. enabled='true'.
        return "Station{" +
                "stationId=" + stationId +
                ", enabled='" + enabled + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", longDesc='" + longDesc + '\'' +
                ", streamURL='" + streamURL + '\'' +
                ", facebookURL='" + facebookURL + '\'' +
                ", twitterURL='" + twitterURL + '\'' +
                ", youTubeURL='" + youTubeURL + '\'' +
                ", instagramURL='" + instagramURL + '\'' +
                ", webSiteURL='" + webSiteURL + '\'' +
                ", whatsAppURL='" + whatsAppURL + '\'' +
                ", appStoreAppURL='" + appStoreAppURL + '\'' +
                ", playStoreAppURL='" + playStoreAppURL + '\'' +
                '}';
    }
}
