/*
 * Part of the stand-in for the app's servers (see StandIn): the single sign-on links to the
 * partner's airport pages, as two hosts serve them. https://links.tourapp.example/partner_custom_sso
 * signs the traveller in on a page of the partner's site (destination_url, for the partner's user
 * name), https://links.guideapp.example/partner_sso on the partner's own account page. Each
 * answers a link with a one-time ticket for the account whose token the query carries, and keeps
 * the tickets that it handed out.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class Links implements StandIn.Site {

    private final Accounts accounts;
    /** The tickets handed out: "<account id> <link>". */
    final List<String> tickets = new ArrayList<>();

    Links(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public synchronized void serve(Call call) throws Exception {
        boolean custom = call.host.equals("links.tourapp.example") && call.path.equals("/partner_custom_sso");
        if (!custom && !(call.host.equals("links.guideapp.example") && call.path.equals("/partner_sso")) || !"GET".equals(call.method)) {
            call.reply(404, "no such call");
            return;
        }
        JSONObject account = accounts.byToken(call.query.get("token"));
        String page = call.query.getOrDefault("destination_url", "");
        if (account == null || custom && (page.isEmpty() || call.query.getOrDefault("username", "").isEmpty())) {
            call.reply(account == null ? 401 : 400, new JSONObject().put("error", account == null ? "unknown token" : "username and destination_url are needed"));
            return;
        }
        String ticket = UUID.randomUUID().toString();
        String link = custom ? "https://www.airporttravel.example/" + page + "?sso_ticket=" + ticket
                : "https://my.airporttravel.example/sso?ticket=" + ticket;
        tickets.add(account.getInt("id") + " " + link);
        call.reply(200, new JSONObject().put("sso_link", link));
    }
}
