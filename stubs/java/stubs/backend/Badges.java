package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in: the badges a new visit earns, worked out from the user's visits
 * (types as the app's formats: 0 league complete, 1 ground anniversary, 2 new country, 3 grounds
 * count, 4/5 home/away team matches, 21 match visits, derby categories).
 */
final class Badges {

    private static final int[] COUNTS = {1, 5, 10, 25, 50, 75, 100, 150, 200, 250, 300, 400, 500, 750, 1000};
    private static final int[] ANNIVERSARIES = {10, 25, 50, 100, 200};

    private Badges() {
    }

    private static boolean in(int[] list, int n) {
        for (int x : list) if (x == n) return true;
        return false;
    }

    /** The badges visit v (not yet stored) earns its user. */
    static List<Store.Badge> earn(Store s, Store.Visit v) {
        List<Store.Badge> out = new ArrayList<>();
        String u = v.user;
        Map<String, Integer> grounds = s.groundVisits(u);
        Map<String, Integer> clubs = s.clubVisits(u);
        Set<String> countries = s.countriesVisited(u);
        List<String> completeBefore = s.completeLeagues(u, false);
        List<String> completeClubsBefore = s.completeLeagues(u, true);
        int matches = s.visitsOf(u).size() + 1;
        int atGround = grounds.getOrDefault(v.ground, 0) + 1;
        if (atGround == 1 && in(COUNTS, grounds.size() + 1)) out.add(badge(v, 3, grounds.size() + 1));
        if (in(ANNIVERSARIES, atGround)) out.add(badge(v, 1, atGround));
        Store.Ground g = s.grounds.get(v.ground);
        if (g != null && !countries.contains(g.country)) out.add(badge(v, 2, countries.size() + 1));
        if (in(COUNTS, matches) && matches > 1) out.add(badge(v, 21, matches));
        int home = clubs.getOrDefault(v.home, 0) + 1, away = clubs.getOrDefault(v.away, 0) + 1;
        if (home >= 10 && in(COUNTS, home)) out.add(badge(v, 4, home));
        if (away >= 10 && in(COUNTS, away)) out.add(badge(v, 5, away));
        for (Store.BadgeCat c : s.badgeCats.values()) {
            if (c.club.isEmpty() || !(c.club.equals(v.home) || c.club.equals(v.away))) continue;
            int seen = clubs.getOrDefault(c.club, 0) + 1;
            String level = seen == c.gold ? "gold" : seen == c.silver ? "silver" : seen == c.bronze ? "bronze" : "";
            if (!level.isEmpty()) {
                Store.Badge b = badge(v, c.type, seen);
                b.level = level;
                out.add(b);
            }
        }
        Store.Match m = s.matches.get(v.match);
        if (m != null) {
            for (int t : s.matchBadges(m)) {
                boolean had = false;
                for (Store.Badge b : s.badges) had |= b.user.equals(u) && b.type == t;
                if (!had) out.add(badge(v, t, 1));
            }
        }
        // league completeness with this visit counted
        s.visits.put(v.id, v);
        try {
            for (String l : s.completeLeagues(u, false)) if (!completeBefore.contains(l)) out.add(badge(v, 0, l));
            for (String l : s.completeLeagues(u, true)) if (!completeClubsBefore.contains(l)) out.add(badge(v, 518, l));
        } finally {
            s.visits.remove(v.id);
        }
        return out;
    }

    /** A club badge's level for times seen: "", bronze, silver or gold. */
    static String level(Store.BadgeCat c, int seen) {
        return seen >= c.gold ? "gold" : seen >= c.silver ? "silver" : seen >= c.bronze ? "bronze" : "";
    }

    static void register() {
        Server.route("/requestbadges", Badges::request);
        Server.route("/userclubbadgevalues", Badges::clubValues);
        Server.route("/getuserbadgesforcat", Badges::ofCategory);
        Server.route("/getclubbadgeranking", Badges::ranking);
        Server.route("/getstreakbadgeranking", Badges::ranking);
        Server.route("/getclubbadgematchesext", Badges::matches);
        Server.route("/getstreakbadgematchesext", Badges::matches);
    }

    /** The badge categories file: type@@grid@@gridorder@@txt@@url@@retired@@isDerby@@rival1@@rival2@@countryid@@userAdd@@club@@bronze@@silver@@gold@@streak@@dateString, "/-/" separated. */
    static String categories(Store s) {
        List<String> out = new ArrayList<>();
        for (Store.BadgeCat c : s.badgeCats.values()) {
            out.add(c.type + "@@" + c.grid + "@@" + c.gridorder + "@@" + Records.clean(c.name) + "@@" + c.url + "@@"
                    + (c.retired ? "1" : "0") + "@@" + (c.derby ? "1" : "0") + "@@" + Records.club(s, c.rival1) + "@@" + Records.club(s, c.rival2) + "@@"
                    + c.country + "@@" + (c.grid == 2 ? "1" : "0") + "@@" + (c.club.isEmpty() ? "" : Records.club(s, c.club))
                    + "@@" + c.bronze + "@@" + c.silver + "@@" + c.gold + "@@@@");
        }
        return DataFiles.encode(String.join("/-/", out));
    }

    /**
     * btype, cid: the user asks for the badges of a category that their stored visits earn and
     * they do not hold yet (a derby: each visit to a match of the two rivals; a country's badges
     * (the category's country, or cid): the first visit at each ground of the country; else each
     * visit to a match that counts for the category). The number of badges made.
     */
    private static String request(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        Store.BadgeCat c = s.badgeCats.get(String.valueOf(Account.num(r.get("btype"))));
        if (c == null) return "error: no such badge";
        String country = c.country.isEmpty() ? r.get("cid") : c.country;
        Set<String> held = new java.util.HashSet<>(), grounds = new java.util.HashSet<>();
        for (Store.Badge b : s.badges) if (b.user.equals(u.id) && b.type == c.type) held.add(b.visit);
        int made = 0, n = held.size();
        for (Store.Visit v : s.visitsOf(u.id)) {
            Store.Match m = s.matches.get(v.match);
            Store.Ground g = s.grounds.get(v.ground);
            boolean counts;
            if (c.derby) counts = c.rival1.equals(v.home) && c.rival2.equals(v.away) || c.rival1.equals(v.away) && c.rival2.equals(v.home);
            else if (!country.isEmpty()) counts = g != null && country.equals(g.country) && grounds.add(g.id);
            else counts = m != null && s.matchBadges(m).contains(c.type);
            if (!counts || held.contains(v.id)) continue;
            Store.Badge b = badge(v, c.type, ++n);
            s.badges.add(b);
            made++;
        }
        return String.valueOf(made);
    }

    /** uid, types (club badge types): "type:level,..." by the times the user saw each club. */
    private static String clubValues(Server.Req r) {
        Map<String, Integer> seen = r.s.clubVisits(r.get("uid"));
        List<String> out = new ArrayList<>();
        for (String t : Account.list(r.get("types"))) {
            Store.BadgeCat c = r.s.badgeCats.get(t.trim());
            if (c == null || c.club.isEmpty()) continue;
            String level = level(c, seen.getOrDefault(c.club, 0));
            if (!level.isEmpty()) out.add(c.type + ":" + level);
        }
        return String.join(",", out);
    }

    /** userid, bcat: that user's badges of the category {k: "{date, type, data, league, text, match}"}. */
    private static String ofCategory(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        int cat = Account.num(r.get("bcat"));
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        int i = 0;
        for (Store.Badge b : s.badges) {
            if (!b.user.equals(r.get("userid")) || b.type != cat) continue;
            Map<String, Object> o = new java.util.LinkedHashMap<>();
            o.put("date", b.date);
            o.put("type", String.valueOf(b.type));
            o.put("data", b.value.matches("[0-9]+") ? b.value : "0");
            if (b.type == 0 || b.type == 518) {
                Store.League l = s.leagues.get(b.value);
                o.put("data", b.value);
                o.put("league", l == null ? "" : l.name);
            }
            Store.Visit v = s.visits.get(b.visit);
            if (v != null) {
                o.put("match", v.date + "%%" + Records.ground(s, v.ground) + "%%" + badgeTeam(s, v.home, v.homeName)
                        + "%%" + badgeTeam(s, v.away, v.awayName));
            }
            out.put("b" + (i++), Json.obj(o));
        }
        return Json.obj(out);
    }

    /** A team in a badge's match: club record with "@@" for "|", national team key, added "a17|Name". */
    private static String badgeTeam(Store s, String id, String name) {
        if (id.startsWith("a")) return id + "|" + Records.clean(name);
        if (Records.national(s, id)) return id;
        return Records.club(s, id).replace("|", "@@");
    }

    /** badgeID: users by times seen the badge's club [{dbid, fn, ln, nat, count, p}]. */
    private static String ranking(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return Server.AUTH_ERROR;
        Store.BadgeCat c = s.badgeCats.get(r.get("badgeID"));
        if (c == null || c.club.isEmpty()) return "";
        List<Object> out = new ArrayList<>();
        for (String[] e : s.clubRanking(c.club)) {
            Store.User u = s.users.get(e[0]);
            out.add(Json.raw(Json.obj("dbid", u.id, "fn", u.first, "ln", u.last, "nat", u.nat, "count", e[1],
                    "p", Integer.parseInt(e[1]) >= 2 * c.gold ? "1" : "0")));
        }
        return out.isEmpty() ? "" : Json.arr(out);
    }

    /** badgeID: my visits that count for the badge's club {visitID: [date, home, away, hs, as, comp, ground]}. */
    private static String matches(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        Store.BadgeCat c = s.badgeCats.get(r.get("badgeID"));
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        if (c == null || c.club.isEmpty()) return "{}";
        for (Store.Visit v : s.visitsOf(u.id)) {
            if (!c.club.equals(v.home) && !c.club.equals(v.away)) continue;
            out.put(v.id, Records.array(List.of(v.date, Records.listTeam(s, v.home), Records.listTeam(s, v.away),
                    String.valueOf(v.hs), String.valueOf(v.as), Records.clean(v.comp), Records.ground(s, v.ground))));
        }
        return Json.obj(out);
    }

    private static Store.Badge badge(Store.Visit v, int type, Object value) {
        Store.Badge b = new Store.Badge();
        b.user = v.user;
        b.type = type;
        b.value = String.valueOf(value);
        b.visit = v.id;
        b.date = v.date;
        return b;
    }
}
