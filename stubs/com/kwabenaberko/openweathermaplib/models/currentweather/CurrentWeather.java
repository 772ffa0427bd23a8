// Stand-in for OpenWeatherMapLib's CurrentWeather model (not served here): the parts of the
// OpenWeatherMap current-weather JSON the app reads, filled by Gson.
package com.kwabenaberko.openweathermaplib.models.currentweather;

import java.util.ArrayList;
import java.util.List;

public class CurrentWeather {
    private List<Weather> weather = new ArrayList<>();
    private Main main;
    private String name;

    public List<Weather> getWeather() { return weather; }

    public Main getMain() { return main; }

    public String getName() { return name; }

    public static class Weather {
        private String main;
        private String description;
        private String icon;

        public String getMain() { return main; }

        public String getDescription() { return description; }

        public String getIcon() { return icon; }
    }

    public static class Main {
        private double temp;

        public double getTemp() { return temp; }
    }
}
