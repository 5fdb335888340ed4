/*
 * Part of the stand-in for the app's servers (see StandIn): the in-app coupon server,
 * https://coupons.example. It holds the coupon codes of data/app/coupons.json (the guides' in-app
 * products that each unlocks, and how many times it may be used), checks a code for a product
 * (validate_in_app_coupon) and uses it up (consume_in_app_coupon), keeping which device used it.
 * A code that is unknown, used up or not for that product is answered with an empty object, which
 * the app reads as "not valid".
 */
package standin;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class Coupons implements StandIn.Site {

    /** The key of the app's coupon calls (their request dictionary). */
    private static final String KEY = "AFGNBJOKEWRWMSDF";

    private final JSONArray coupons;

    Coupons(File folder) throws Exception {
        coupons = Accounts.read(folder, "coupons.json").getJSONArray("coupons");
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        boolean validate = call.path.equals("/validate_in_app_coupon") && "GET".equals(call.method);
        if (!validate && !(call.path.equals("/consume_in_app_coupon") && "POST".equals(call.method))) {
            call.reply(404, "no such call");
            return;
        }
        JSONObject dict = call.dict(KEY);
        String product = dict.optString("product");
        if (!dict.has("udid") || dict.optString("device_type").isEmpty() || product.isEmpty()) {
            call.reply(400, "device or product unknown");
            return;
        }
        JSONObject coupon = usable(dict.optString("promo_code").trim(), product);
        if (coupon == null) {
            call.reply(200, new JSONObject());
            return;
        }
        if (!validate) {
            coupon.put("uses", coupon.getInt("uses") - 1);
            coupon.append("used_by", dict.getString("udid"));
        }
        call.reply(200, new JSONObject().put("product", product)
                .put("promo_code", new JSONObject().put("key", coupon.getString("code")).put("uses_left", coupon.getInt("uses"))));
    }

    /** The coupon of that code (any case) that unlocks the product and has a use left, or null. */
    private JSONObject usable(String code, String product) throws Exception {
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            JSONArray products = coupon.getJSONArray("products");
            for (int j = 0; j < products.length() && coupon.getString("code").equalsIgnoreCase(code) && coupon.getInt("uses") > 0; j++) {
                if (products.getString(j).equalsIgnoreCase(product)) {
                    return coupon;
                }
            }
        }
        return null;
    }
}
