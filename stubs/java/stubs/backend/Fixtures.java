package stubs.backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): upcoming fixtures by
 * ground list, club, national team, competition, league, cup, favourites, my and friends' plans,
 * badges and derbies, and near a position; the plans for a fixture. Replies as FixturesActivity,
 * NearbyFixturesActivity(2), FutureMatchActivity, DerbyActivity, ClubBadgeActivity and the app's
 * GroundhopperApplication parse them.
 */
final class Fixtures {

    private Fixtures() {
    }

    static void register() {
        Server.route("/findfixturesext", r -> list(r, m -> Grounds.ids(r.get("searchList")).contains(m.ground)));
        Server.route("/findclubfixturesext", r -> list(r, m -> plays(m, r.get("clubID"))));
        Server.route("/findcountryfixtures3", r -> list(r, m -> plays(m, r.get("clubID"))));
        Server.route("/findwomenscountryfixtures3", r -> list(r, m -> plays(m, r.get("clubID"))));
        Server.route("/findfixturescompext", r -> list(r, m -> comp(r.s, m, r.get("comp"))));
        Server.route("/findleaguefixturesext", r -> list(r, m -> m.league.equals(r.get("leagueID"))));
        Server.route("/findfixturescupidext", r -> list(r, m -> m.cup.equals(r.get("cupID"))));
        Server.route("/findfavfixturesext", r -> {
            Store.User u = r.user();
            List<String> fav = u == null ? List.of() : u.favClubs;
            return list(r, m -> fav.contains(m.home) || fav.contains(m.away));
        });
        Server.route("/findfavgroundfixturesext", r -> {
            Store.User u = r.user();
            List<String> fav = u == null ? List.of() : u.favGrounds;
            return list(r, m -> fav.contains(m.ground));
        });
        Server.route("/loadmyfixturesext", r -> {
            Store.User u = r.user();
            Store.User who = u == null ? null : r.get("friendID").isEmpty() ? u : r.s.users.get(r.get("friendID"));
            List<String> plans = who == null ? List.of() : who.fixtures;
            return list(r, m -> plans.contains(m.id));
        });
        Server.route("/nearbyfixtures", Fixtures::nearby);
        Server.route("/fixplansandticket", Fixtures::plans);
        Server.route("/updatefixplan", Fixtures::updatePlan);
        Server.route("/findbadgefixtures3ext", r -> badgeFixtures(r, Records.NO_TICKET));
        Server.route("/findbadgefixtures4ext", r -> badgeFixtures(r, Records.TICKET));
        Server.route("/cfixdate", r -> page(r, "date"));
        Server.route("/cfixground", r -> page(r, "ground"));
    }

    static boolean plays(Store.Match m, String team) {
        return m.home.equals(team) || m.away.equals(team);
    }

    /** comp = "countryID@competition name". */
    static boolean comp(Store s, Store.Match m, String comp) {
        String country = comp.contains("@") ? comp.substring(0, comp.indexOf('@')) : "";
        if (!Matches.compMatches(s, m, comp)) return false;
        if (country.isEmpty()) return true;
        Store.Ground g = s.grounds.get(m.ground);
        Store.League l = s.leagues.get(m.league);
        Store.Cup c = s.cups.get(m.cup);
        return l != null ? l.country.equals(country) : c != null && c.country != null && !c.country.isEmpty()
                ? c.country.equals(country) : g != null && g.country.equals(country);
    }

    /**
     * The fixtures from fromDate to toDate (default today to +180 days) that keep, optionally only
     * of league leagueID: {fixtureID: [fields]} (ticket field when ticket=1).
     */
    private static String list(Server.Req r, Predicate<Store.Match> keep) {
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        String from = r.get("fromDate").isEmpty() ? Store.today() : r.get("fromDate");
        String to = r.get("toDate").isEmpty() ? Store.day(180) : r.get("toDate");
        String league = r.get("leagueID");
        int ticket = "1".equals(r.get("ticket")) ? Records.TICKET : Records.NO_TICKET;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Match m : r.s.fixturesFrom(from, to)) {
            if (!keep.test(m) || !league.isEmpty() && !league.equals(m.league)) continue;
            out.put(m.id, Records.array(Records.fixtureFields(r.s, m, ticket)));
        }
        return Json.obj(out);
    }

    /** uid, latlng, date, radius (metres): that day's fixtures within the radius. */
    private static String nearby(Server.Req r) {
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        String[] ll = r.get("latlng").split(",");
        if (ll.length < 2) return "";
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        double radius = r.get("radius").isEmpty() ? 50000 : Double.parseDouble(r.get("radius"));
        String date = r.get("date");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Match m : r.s.fixturesFrom(date, date)) {
            Store.Ground g = r.s.grounds.get(m.ground);
            if (g != null && Store.distance(lat, lng, g.lat, g.lng) <= radius) {
                out.put(m.id, Records.array(Records.fixtureFields(r.s, m, Records.TICKET)));
            }
        }
        return out.isEmpty() ? "" : Json.obj(out);
    }

    /** A day's fixtures file: Base64 of fixture strings "/-/" separated ("none" when there are none). */
    static String dayFile(Store s, String date) {
        List<String> out = new ArrayList<>();
        for (Store.Match m : s.fixturesFrom(date, date)) out.add(Records.fixture(s, m, true));
        return DataFiles.encode(out.isEmpty() ? "none" : String.join("/-/", out));
    }

    /** The derby fixtures file: {fixtureID: [fields, badge types from index 7]}. */
    static String derbyFile(Store s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Match m : s.fixturesFrom(Store.today(), Store.day(365))) {
            if (s.matchBadges(m).isEmpty()) continue;
            out.put(m.id, Records.array(Records.fixtureFields(s, m, Records.NO_TICKET)));
        }
        return Json.obj(out);
    }

    /**
     * fxid: other users going %@ my friends going (comma list) %@ I'm going (1/0) %@ ticket page,
     * separated by "@@@".
     */
    private static String plans(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String fx = r.get("fxid");
        Store.Match m = r.s.matches.get(fx);
        int others = 0;
        List<String> friends = new ArrayList<>();
        for (Store.User o : r.s.users.values()) {
            if (o == u || !o.fixtures.contains(fx)) continue;
            others++;
            if (r.s.areFriends(u.id, o.id)) friends.add(o.id);
        }
        return others + "@@@" + String.join(",", friends) + "@@@" + (u.fixtures.contains(fx) ? "1" : "0") + "@@@"
                + (m == null ? "" : m.ticketUrl);
    }

    /** fxid, add (1/0): adds the fixture to my plans or removes it. */
    private static String updatePlan(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String fx = r.get("fxid");
        if (!r.s.matches.containsKey(fx)) return "error: no such fixture";
        u.fixtures.remove(fx);
        if ("1".equals(r.get("add"))) u.fixtures.add(fx);
        return "ok";
    }

    /** fromDate, badgeType: the fixtures that count for that badge (a club badge's: its club's). */
    private static String badgeFixtures(Server.Req r, int ticket) {
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        int type = Account.num(r.get("badgeType"));
        Store.BadgeCat c = r.s.badgeCats.get(String.valueOf(type));
        String from = r.get("fromDate").isEmpty() ? Store.today() : r.get("fromDate");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Match m : r.s.fixturesFrom(from, LocalDate.now().plusYears(1).format(Store.DB))) {
            if (c != null && !c.club.isEmpty() ? !plays(m, c.club) : !r.s.matchBadges(m).contains(type)) continue;
            List<String> f = Records.fixtureFields(r.s, m, Records.NO_TICKET).subList(0, 7);
            f = new ArrayList<>(f);
            if (ticket == Records.TICKET) {
                f.add(m.ticketUrl.isEmpty() ? "0" : "1");
                f.add(String.valueOf(type));
            } else {
                f.set(4, "-");
            }
            out.put(m.id, Records.array(f));
        }
        return Json.obj(out);
    }

    /** Web pages: report a wrong date or ground of a fixture (cfixdate?user,fixture). */
    private static String page(Server.Req r, String what) {
        r.type = "text/html; charset=utf-8";
        String[] q = r.query.split(",");
        Store.Match m = q.length > 1 ? r.s.matches.get(q[1]) : null;
        String about = m == null ? "this fixture" : Records.compName(r.s, m) + " " + m.date;
        return "<html><body><h3>Report a wrong " + what + "</h3><p>" + about
                + "</p><form method=\"post\"><textarea name=\"text\"></textarea><input type=\"submit\"></form></body></html>";
    }
}
