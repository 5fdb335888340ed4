/*
 * Part of the stand-in for the app's servers (see StandIn): the weather API at
 * http://api.openweathermap.org/data/2.5/, its current ("weather") and daily ("forecast/daily")
 * calls. The city is found by the name of "q" (before its comma) or as the one nearest to "lat" and
 * "lon" (within 100 km); the reply is made from the city's weather in the data folder
 * (cities/<city>/weather.json, in degrees Celsius), in the units asked (imperial: Fahrenheit,
 * metric: Celsius, else Kelvin), dated from now.
 */
package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class Weather implements StandIn.Site {

    private static final String PATH = "/data/2.5/";

    @Override
    public void serve(Call call) throws Exception {
        if (call.query.getOrDefault("appid", "").isEmpty()) {
            call.reply(401, new JSONObject().put("cod", 401).put("message", "Invalid API key"));
            return;
        }
        JSONObject city = find(call);
        String endpoint = call.path.startsWith(PATH) ? call.path.substring(PATH.length()) : "";
        if (city == null || !endpoint.equals("weather") && !endpoint.equals("forecast/daily")) {
            call.reply(404, new JSONObject().put("cod", "404").put("message", "city not found"));
            return;
        }
        String units = call.query.getOrDefault("units", "standard");
        JSONObject coord = new JSONObject().put("lat", city.getDouble("latitude")).put("lon", city.getDouble("longitude"));
        long now = System.currentTimeMillis() / 1000;
        if (endpoint.equals("weather")) {
            JSONObject today = city.getJSONObject("current");
            // Only coordinates, conditions, temperatures, humidity, pressure, name and country are
            // answered; the public current-weather reply also carries wind, clouds, visibility and
            // sunrise and sunset times.
            call.reply(200, new JSONObject().put("coord", coord).put("weather", conditions(today)).put("dt", now)
                    .put("main", new JSONObject().put("temp", degrees(today.getDouble("temp"), units))
                            .put("temp_min", degrees(today.getDouble("temp_min"), units))
                            .put("temp_max", degrees(today.getDouble("temp_max"), units))
                            .put("humidity", today.getInt("humidity")).put("pressure", today.getInt("pressure")))
                    .put("name", city.getString("name")).put("sys", new JSONObject().put("country", city.getString("country")))
                    .put("cod", 200));
            return;
        }
        JSONArray days = city.getJSONArray("daily");
        int count = Math.min(days.length(), Integer.parseInt(call.query.getOrDefault("cnt", "7")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            JSONObject day = days.getJSONObject(i);
            double min = day.getDouble("min");
            double max = day.getDouble("max");
            // Each day's temp holds only day, min and max, with day taken as the mean of the two;
            // the public daily forecast also gives night, evening and morning values.
            list.put(new JSONObject().put("dt", now - now % 86400 + 12 * 3600 + i * 86400L).put("weather", conditions(day))
                    .put("temp", new JSONObject().put("day", degrees((min + max) / 2, units)).put("min", degrees(min, units))
                            .put("max", degrees(max, units)))
                    .put("humidity", day.getInt("humidity")));
        }
        call.reply(200, new JSONObject().put("cod", "200").put("cnt", count).put("list", list)
                .put("city", new JSONObject().put("name", city.getString("name")).put("country", city.getString("country"))
                        .put("coord", coord)));
    }

    /** The city that the query names, or the nearest to its coordinates; null when none is. */
    private static JSONObject find(Call call) throws Exception {
        // The country after the comma in q is ignored, and coordinates more than 100 km from every
        // data city give a 404, while the public API answers for any position.
        String name = call.query.getOrDefault("q", "").split(",")[0].trim();
        JSONObject found = null;
        double nearest = 100;
        File[] cities = new File(StandIn.DATA, "cities").listFiles();
        for (int i = 0; cities != null && i < cities.length; i++) {
            File file = new File(cities[i], "weather.json");
            if (!file.isFile()) {
                continue;
            }
            JSONObject city = new JSONObject(GuideFiles.read(file));
            if (!name.isEmpty()) {
                if (city.getString("name").equalsIgnoreCase(name)) {
                    return city;
                }
            } else if (call.query.containsKey("lat") && call.query.containsKey("lon")) {
                double km = kilometres(Double.parseDouble(call.query.get("lat")), Double.parseDouble(call.query.get("lon")),
                        city.getDouble("latitude"), city.getDouble("longitude"));
                if (km < nearest) {
                    nearest = km;
                    found = city;
                }
            }
        }
        return found;
    }

    private static JSONArray conditions(JSONObject day) throws Exception {
        return new JSONArray().put(new JSONObject().put("main", day.getString("main"))
                .put("description", day.getString("description")).put("icon", day.getString("icon")));
    }

    /** Degrees Celsius in the units asked, to two decimals. */
    private static double degrees(double celsius, String units) {
        double value = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }

    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
