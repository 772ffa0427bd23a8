// Stand-in for OpenWeatherMapLib's OpenWeatherMapHelper (not served here): asks the OpenWeatherMap
// current-weather API over HTTP on a background thread and answers on the main thread. The base URL
// is the system property "openweathermap.baseUrl", by default the public API.
package com.kwabenaberko.openweathermaplib.implementation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.kwabenaberko.openweathermaplib.implementation.callbacks.CurrentWeatherCallback;
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Only the by-coordinates current-weather request exists here, while the library's helper also
 * looks weather up by city name, city id or zip code and fetches forecasts.
 */
public class OpenWeatherMapHelper {
    public static final String BASE_URL_PROPERTY = "openweathermap.baseUrl";
    public static final String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5/";

    private final String apiKey;
    private String units;

    public OpenWeatherMapHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    /** "standard", "metric" or "imperial". */
    public void setUnits(String units) {
        this.units = units;
    }

    public void getCurrentWeatherByGeoCoordinates(double latitude, double longitude, CurrentWeatherCallback callback) {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "weather?lat=" + latitude
                + "&lon=" + longitude + (units != null ? "&units=" + encode(units) : "") + "&appid=" + encode(apiKey);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                CurrentWeather weather = new Gson().fromJson(get(url), CurrentWeather.class);
                if (weather == null) throw new IOException("Empty weather response");
                main.post(() -> callback.onSuccess(weather));
            } catch (Exception e) {
                main.post(() -> callback.onFailure(e));
            }
        }, "openweathermap").start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            if (code >= 400) throw new IOException("HTTP " + code + ": " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
