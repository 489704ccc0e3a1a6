package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): rankings and statistics
 * computed from the visits: number one supporters, most grounds/matches/countries, the countries
 * with rankings, the stats summary file, my clubs seen. Replies as NewStatsActivity,
 * CountryRankActivity and GlobalStatsActivity parse them.
 */
final class Stats {

    private Stats() {
    }

    static void register() {
        Server.route("/srankcountries", Stats::supporterCountries);
        Server.route("/grankcountries", r -> {
            if (r.user() == null) return Server.AUTH_ERROR;
            Set<String> c = new LinkedHashSet<>();
            for (Store.User u : r.s.users.values()) {
                if (r.s.visitsOf(u.id).isEmpty()) continue;
                for (Store.Country co : r.s.countries.values()) if (co.iso2.equalsIgnoreCase(u.nat)) c.add(co.id);
            }
            return String.join(",", c);
        });
        Server.route("/crankcountries", r -> r.user() == null ? Server.AUTH_ERROR : Session.crank(r.s));
        Server.route("/top100clbsext", r -> r.user() == null ? Server.AUTH_ERROR : numberOnes(r.s, ""));
        Server.route("/top100clbs", r -> r.user() == null ? Server.AUTH_ERROR : numberOnes(r.s, ""));
        Server.route("/top100g", r -> top(r, "g", u -> r.s.groundVisits(u).size()));
        Server.route("/top100m", r -> top(r, "m", u -> r.s.visitsOf(u).size()));
        Server.route("/top100c", r -> top(r, "c", u -> r.s.countriesVisited(u).size()));
        Server.route("/topcountrygrounds", r -> {
            String c = r.get("countryID");
            return top(r, "g", u -> {
                int n = 0;
                for (String g : r.s.groundVisits(u).keySet()) {
                    Store.Ground gr = r.s.grounds.get(g);
                    if (gr != null && gr.country.equals(c)) n++;
                }
                return n;
            });
        });
        Server.route("/userclubswithnatext", Stats::clubsSeen);
    }

    static String user(Store s, Store.User u, Object... more) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("dbid", u.id);
        o.put("fn", u.first);
        o.put("ln", u.last);
        o.put("uid", u.uid);
        o.put("nat", u.nat);
        for (int i = 0; i + 1 < more.length; i += 2) o.put(String.valueOf(more[i]), more[i + 1]);
        return Json.obj(o);
    }

    /**
     * The supporters' ranking: each user with the club (of the country, or any) seen most times,
     * most first: [userId, clubId, count]. One row a user, as the other top-100 lists.
     */
    static List<String[]> numberOneList(Store s, String country) {
        List<String[]> out = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            String[] best = null;
            for (Map.Entry<String, Integer> e : s.clubVisits(u.id).entrySet()) {
                Store.Club c = s.clubs.get(e.getKey());
                if (c == null || !country.isEmpty() && !country.equals(c.country)) continue;
                if (best == null || e.getValue() > Integer.parseInt(best[2])) best = new String[]{u.id, c.id, String.valueOf(e.getValue())};
            }
            if (best != null) out.add(best);
        }
        out.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        return out;
    }

    /** The supporters' ranking (of a country's clubs, or all), at most 100: [{dbid, fn, ln, uid, nat, clubdbid (club record), count}]. */
    static String numberOnes(Store s, String country) {
        List<Object> out = new ArrayList<>();
        for (String[] e : numberOneList(s, country)) {
            out.add(Json.raw(user(s, s.users.get(e[0]), "clubdbid", Records.team(s, e[1], ""), "count", e[2])));
            if (out.size() == 100) break;
        }
        return Json.arr(out);
    }

    /** Users ranked by a count (more than 0), at most 100: [{dbid, fn, ln, uid, nat, key: n}]. */
    private static String top(Server.Req r, String key, ToIntFunction<String> count) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<Object[]> l = new ArrayList<>();
        for (Store.User u : r.s.users.values()) {
            int n = count.applyAsInt(u.id);
            if (n > 0) l.add(new Object[]{u, n});
        }
        l.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        int max = r.get("max").isEmpty() ? 100 : Math.max(1, Account.num(r.get("max")));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < l.size() && i < Math.min(max, 100); i++) {
            out.add(Json.raw(user(r.s, (Store.User) l.get(i)[0], key, String.valueOf(l.get(i)[1]))));
        }
        return Json.arr(out);
    }

    /** Countries with a supporters' ranking: "countryID:0:supporters". */
    private static String supporterCountries(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<String> out = new ArrayList<>();
        for (Store.Country c : r.s.countries.values()) {
            int n = numberOneList(r.s, c.id).size();
            if (n > 0) out.add(c.id + ":0:" + n);
        }
        return String.join(",", out);
    }

    /** The stats summary: top supporter, most supported club, most matches, grounds, countries ("//-//" sections). */
    static String file(Store s) {
        List<String> sec = new ArrayList<>();
        List<String[]> no1 = numberOneList(s, "");
        if (no1.isEmpty()) {
            sec.add("");
        } else {
            Store.User u = s.users.get(no1.get(0)[0]);
            sec.add(u.id + "%%" + Records.clean(u.first) + "%%" + Records.clean(u.last) + "%%" + u.nat + "%%"
                    + Records.team(s, no1.get(0)[1], "") + "%%" + no1.get(0)[2]);
        }
        List<String[]> sup = Clubs.supported(s, "");
        sec.add(sup.isEmpty() ? "" : Records.team(s, sup.get(0)[0], "") + "%%" + sup.get(0)[1]);
        for (ToIntFunction<String> f : List.<ToIntFunction<String>>of(u -> s.visitsOf(u).size(),
                u -> s.groundVisits(u).size(), u -> s.countriesVisited(u).size())) {
            Store.User best = null;
            int n = 0;
            for (Store.User u : s.users.values()) {
                int v = f.applyAsInt(u.id);
                if (v > n) {
                    n = v;
                    best = u;
                }
            }
            sec.add(best == null ? "" : best.id + "%%" + Records.clean(best.first) + "%%" + Records.clean(best.last)
                    + "%%" + best.nat + "%%" + n);
        }
        return String.join("//-//", sec);
    }

    /** My clubs and national teams seen {"g": {team: "times"}}. */
    private static String clubsSeen(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Map<String, Object> g = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : r.s.clubVisits(u.id).entrySet()) {
            if (e.getKey().startsWith("a")) continue;
            g.put(Records.team(r.s, e.getKey(), ""), String.valueOf(e.getValue()));
        }
        return Json.obj("g", Json.raw(Json.obj(g)));
    }
}
