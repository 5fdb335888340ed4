/*
 * Part of the stand-in for the app's servers (see StandIn): guide-sync.example's
 * /suggested_itineraries. It opens the request dictionary (the app's suggested-itineraries key),
 * checks the device fields and the city ("location"), and answers the suggested itineraries of
 * that city from the data folder (cities/<city>/suggested_itineraries.json), or the app's "none"
 * ("[]" and a new line) for a city without any.
 */
package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class SuggestedItineraries {

    static final String PATH = "/suggested_itineraries";

    private SuggestedItineraries() {
    }

    static void serve(Call call) throws Exception {
        JSONObject dict;
        try {
            dict = call.dict("WOEPRQEGRFLGERGREG");
        } catch (Exception e) {
            call.reply(400, "unreadable request dictionary");
            return;
        }
        String city = dict.optString("location");
        if (!"POST".equals(call.method) || !dict.has("udid") || dict.optString("device_type").isEmpty()
                || city.isEmpty() || city.contains("/") || city.contains("..")) {
            call.reply(400, "a POST with udid, device_type and location is expected");
            return;
        }
        File file = new File(StandIn.DATA, "cities/" + city + "/suggested_itineraries.json");
        JSONArray itineraries = file.isFile() ? new JSONArray(GuideFiles.read(file)) : new JSONArray();
        call.reply(200, itineraries.length() == 0 ? "[]\n" : itineraries.toString());
    }
}
