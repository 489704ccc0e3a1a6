package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): clubs and national
 * teams: details, number one supporter, my rank, favourite club, form, years with matches, club
 * search, most supported clubs. Replies as ClubActivity, ClubStatsActivity, MyClubsActivity,
 * TeamPickerActivity and CountryRankActivity parse them.
 */
final class Clubs {

    private Clubs() {
    }

    static void register() {
        Server.route("/getclubdetailsext", Clubs::details);
        Server.route("/clubno1withstats", Clubs::numberOne);
        Server.route("/natno1", Clubs::numberOne);
        Server.route("/getselfrank", Clubs::selfRank);
        Server.route("/getselfranknat", Clubs::selfRank);
        Server.route("/checkmatchesclub", Clubs::years);
        Server.route("/checkmatchescountry", Clubs::years);
        Server.route("/setfavclub", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            Store.Club c = club(r.s, r.get("clubID"));
            if (c == null) return "error: no such club";
            u.favClub = c.id;
            return "ok";
        });
        Server.route("/last5clubmatchesteamext", Clubs::form);
        Server.route("/clubsearch", Clubs::search);
        Server.route("/top100supportedclubsext", Clubs::mostSupported);
    }

    /** A club by id; national teams also by their number alone. */
    static Store.Club club(Store s, String id) {
        Store.Club c = s.clubs.get(id);
        if (c == null) c = s.clubs.get("n" + id);
        return c;
    }

    /** Users whose favourite club is c. */
    static int fans(Store s, String c) {
        int n = 0;
        for (Store.User u : s.users.values()) if (c.equals(u.favClub)) n++;
        return n;
    }

    /** Clubs with fans (of one country, or all), most fans first: [clubId, fans]. */
    static List<String[]> supported(Store s, String country) {
        Map<String, Integer> n = new LinkedHashMap<>();
        for (Store.User u : s.users.values()) {
            Store.Club c = s.clubs.get(u.favClub);
            if (c != null && (country.isEmpty() || country.equals(c.country))) n.merge(c.id, 1, Integer::sum);
        }
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : n.entrySet()) out.add(new String[]{e.getKey(), String.valueOf(e.getValue())});
        out.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return out;
    }

    static int rankIn(List<String[]> l, String id) {
        for (int i = 0; i < l.size(); i++) if (l.get(i)[0].equals(id)) return i + 1;
        return 0;
    }

    /** clubID, lang: {tw, lid, ginfo, url, ticketurl, fx, rmid, wurl, fclubs}. */
    private static String details(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return Server.AUTH_ERROR;
        Store.Club c = club(s, r.get("clubID"));
        if (c == null) return "";
        String fx = "", ticket = "";
        for (Store.Match m : s.fixturesFrom(Store.today(), "99991231")) {
            if (Fixtures.plays(m, c.id)) {
                fx = Records.fixture(s, m, false);
                ticket = m.ticketUrl;
                break;
            }
        }
        int fanclubs = 0;
        for (Store.Fanclub f : s.fanclubs.values()) if (c.id.equals(f.club)) fanclubs++;
        return Json.obj("tw", c.twitter, "lid", c.league == null ? "" : c.league,
                "ginfo", c.ground == null ? "" : Records.ground(s, c.ground), "url", s.leagues.containsKey(c.league) ? s.leagues.get(c.league).table : "", "ticketurl", ticket, "fx", fx,
                "rmid", "", "wurl", c.wiki.isEmpty() ? "https://en.wikipedia.org/wiki/" + c.name.replace(' ', '_') : c.wiki,
                "fclubs", fanclubs);
    }

    /** clubID: the user who saw the club most {dbid, fn, ln, c, pp, ucount, cg, cc}, or {}. */
    private static String numberOne(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return Server.AUTH_ERROR;
        Store.Club c = club(s, r.get("clubID"));
        if (c == null) return "{}";
        List<String[]> rank = s.clubRanking(c.id);
        if (rank.isEmpty()) return "{}";
        Store.User u = s.users.get(rank.get(0)[0]);
        return Json.obj("dbid", u.id, "fn", u.first, "ln", u.last, "c", rank.get(0)[1], "pp", u.pp ? "1" : "0",
                "ucount", fans(s, c.id), "cg", rankIn(supported(s, ""), c.id), "cc", rankIn(supported(s, c.country), c.id));
    }

    /** clubID: my rank among those who saw the club, by times seen (0 = none). */
    private static String selfRank(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Club c = club(r.s, r.get("clubID"));
        return c == null ? "0" : String.valueOf(r.s.clubRank(c.id, u.id));
    }

    /** clubID: the years with played matches of the club, space separated. */
    private static String years(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        Store.Club c = club(r.s, r.get("clubID"));
        java.util.Set<String> y = new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
        if (c != null) for (Store.Match m : r.s.matches.values()) if (m.hs >= 0 && Fixtures.plays(m, c.id)) y.add(m.date.substring(0, 4));
        return String.join(" ", y);
    }

    /** clubID: the club's last five played matches {matchID: [date, home, away, hs, as, comp, ground]}. */
    private static String form(Server.Req r) {
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        Store.Club c = club(r.s, r.get("clubID"));
        List<Store.Match> l = new ArrayList<>();
        if (c != null) for (Store.Match m : r.s.matches.values()) if (m.hs >= 0 && Fixtures.plays(m, c.id)) l.add(m);
        l.sort((a, b) -> b.date.compareTo(a.date));
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < l.size() && i < 5; i++) out.put(l.get(i).id, Records.matchArray(r.s, l.get(i), true, false));
        return Json.obj(out);
    }

    /** gn: clubs whose name contains the text, records "@" separated (national teams the app finds itself). */
    private static String search(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        String q = r.get("gn").trim().toLowerCase();
        List<String> out = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Store.Club c : r.s.clubs.values()) {
                if (!c.national && !c.id.startsWith("a") && c.name.toLowerCase().contains(q)) out.add(Records.club(r.s, c.id));
            }
        }
        return String.join("@", out);
    }

    /**
     * [countryID]: "club:fans,club:fans", most supported first; each club as its record (the app
     * registers it: it need not know the club yet).
     */
    private static String mostSupported(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<String> out = new ArrayList<>();
        for (String[] e : supported(r.s, r.get("countryID"))) out.add(Records.club(r.s, e[0]) + ":" + e[1]);
        return String.join(",", out);
    }
}
