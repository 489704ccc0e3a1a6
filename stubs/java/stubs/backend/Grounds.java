package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): grounds: details, top
 * visitors, search, grounds near a position, favourites, proposing a new ground, the largest
 * grounds lists. Replies as GroundLogoActivity, ConfedActivity, GroundTop10Activity,
 * PositionMapActivity, MapViewActivity, AddGroundActivity, FriendGroundsActivity and
 * LeaguesTournActivity parse them.
 */
final class Grounds {

    private Grounds() {
    }

    static void register() {
        Server.route("/extrainfo4ext", Grounds::extraInfo);
        Server.route("/gh1", Grounds::topVisitor);
        Server.route("/imgattr", r -> {
            if (r.user() == null) return Server.AUTH_ERROR;
            Store.Ground g = r.s.grounds.get(r.get("groundID"));
            return g == null ? "" : g.credit;
        });
        Server.route("/checkmatches", Grounds::matchYears);
        Server.route("/uploadfavgrounds", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            u.favGrounds = ids(r.get("fc"));
            return "ok";
        });
        Server.route("/uploadfavclubs", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            u.favClubs = ids(r.get("fc"));
            return "ok";
        });
        Server.route("/groundsearch", Grounds::search);
        Server.route("/top25perground", r -> top(r, r.s.groundRanking(r.get("groundID"))));
        Server.route("/top25perclub", r -> top(r, r.s.clubRanking(r.get("clubID"))));
        Server.route("/top25pernat", r -> top(r, r.s.clubRanking(r.get("clubID"))));
        Server.route("/exgroundsnearby", Grounds::nearby);
        Server.route("/getgrounds", Grounds::records);
        Server.route("/addusergroundfromappwithdesc", Grounds::propose);
        Server.route("/gc100ids.txt", r -> {
            Set<String> c = new LinkedHashSet<>();
            for (Store.Ground g : r.s.grounds.values()) if (!g.proposed) c.add(g.country);
            return String.join(",", c);
        });
        Server.route("/crussia", r -> {
            r.type = "text/html; charset=utf-8";
            return "<html><body><p>Some countries' clubs and grounds are not shown in this app.</p>"
                    + "<p><a href=\"returntonative\">Back</a></p></body></html>";
        });
    }

    /** The ids of a comma list whose entries may be records ("id|..."). */
    static List<String> ids(String csv) {
        List<String> out = new ArrayList<>();
        for (String e : Account.list(csv)) {
            String id = e.split("\\|")[0].trim();
            if (!id.isEmpty() && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** groundID: address^capacity^clubs (clubRecord%%leagueID, "::" separated)^wikipedia^next fixture. */
    private static String extraInfo(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return Server.AUTH_ERROR;
        Store.Ground g = s.grounds.get(r.get("groundID"));
        if (g == null) return "Server Error: no such ground";
        List<String> clubs = new ArrayList<>();
        for (Store.Club c : s.clubs.values()) {
            // the ground page reads a league key for every club: a club without a league has its
            // country's no-league bucket ("99" + country); national teams have none and are left out
            if (g.id.equals(c.ground) && !c.national) clubs.add(Records.club(s, c.id) + "%%"
                    + (c.league == null || c.league.isEmpty() ? "99" + c.country : c.league));
        }
        String wiki = g.wiki.isEmpty() ? "https://en.wikipedia.org/wiki/" + g.name.replace(' ', '_') : g.wiki;
        String next = "";
        for (Store.Match m : s.fixturesFrom(Store.today(), "99991231")) {
            if (m.ground.equals(g.id)) {
                next = Records.fixture(s, m, false);
                break;
            }
        }
        return (g.address.isEmpty() ? g.city : g.address).replace("^", " ") + "^" + g.capacity + "^"
                + String.join("::", clubs) + "^" + wiki + "^" + next;
    }

    /** groundID: the user with most visits there {dbid, fn, ln, uid, c, ct, pp}, or {}. */
    private static String topVisitor(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<String[]> rank = r.s.groundRanking(r.get("groundID"));
        if (rank.isEmpty()) return "{}";
        Store.User u = r.s.users.get(rank.get(0)[0]);
        return Json.obj("dbid", u.id, "fn", u.first, "ln", u.last, "uid", u.uid, "c", rank.get(0)[1],
                "ct", rank.size(), "pp", u.pp ? "1" : "0");
    }

    /** groundID: the years with played matches there, space separated ("" = none). */
    private static String matchYears(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        Set<String> years = new java.util.TreeSet<>(java.util.Comparator.reverseOrder());
        for (Store.Match m : r.s.matches.values()) {
            if (m.ground.equals(r.get("groundID")) && m.hs >= 0) years.add(m.date.substring(0, 4));
        }
        return String.join(" ", years);
    }

    /** gn: grounds whose name or city contains the text, records "@" separated. */
    private static String search(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        String q = r.get("gn").trim().toLowerCase();
        if (q.isEmpty()) return "";
        List<String> out = new ArrayList<>();
        for (Store.Ground g : r.s.grounds.values()) {
            if (!g.proposed && (g.name.toLowerCase().contains(q) || g.city.toLowerCase().contains(q))) out.add(Records.ground(r.s, g.id));
        }
        return String.join("@", out);
    }

    /** A ranking as [{userdbid, fn, ln, uid, count, pic}], at most 25; "" for nobody. */
    private static String top(Server.Req r, List<String[]> rank) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < rank.size() && i < 25; i++) {
            Store.User u = r.s.users.get(rank.get(i)[0]);
            out.add(Json.raw(Json.obj("userdbid", u.id, "fn", u.first, "ln", u.last, "uid", u.uid,
                    "count", Json.raw(rank.get(i)[1]), "pic", u.pp ? "1" : "0")));
        }
        return out.isEmpty() ? "" : Json.arr(out);
    }

    /** lat, long, radius (metres): grounds within, records "@" separated. */
    private static String nearby(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        double lat, lng, radius;
        try {
            lat = Double.parseDouble(r.get("lat"));
            lng = Double.parseDouble(r.get("long"));
            radius = r.get("radius").isEmpty() ? 5000 : Double.parseDouble(r.get("radius"));
        } catch (NumberFormatException e) {
            return "Search error";
        }
        List<String> out = new ArrayList<>();
        for (Store.Ground g : r.s.grounds.values()) {
            if (!g.proposed && Store.distance(lat, lng, g.lat, g.lng) <= radius) out.add(Records.ground(r.s, g.id));
        }
        return String.join("@", out);
    }

    /** groundids: ground records "/-/" separated. */
    private static String records(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        List<String> out = new ArrayList<>();
        for (String id : ids(r.get("groundids"))) if (r.s.grounds.containsKey(id)) out.add(Records.ground(r.s, id));
        return String.join("/-/", out);
    }

    /**
     * A proposed new ground (kept for review, not listed): gUserDBID, lat, long, name, address,
     * cap, email, cid, desc. "ok", "dup" (same name in the country, or a ground within 100 m) or
     * "max" (five proposals waiting).
     */
    private static String propose(Server.Req r) {
        Store s = r.s;
        Store.User u = s.users.get(r.get("gUserDBID"));
        if (u == null || !s.countries.containsKey(r.get("cid")) || r.get("name").trim().isEmpty()) return "error";
        double lat, lng;
        try {
            lat = Double.parseDouble(r.get("lat"));
            lng = Double.parseDouble(r.get("long"));
        } catch (NumberFormatException e) {
            return "error";
        }
        int waiting = 0;
        for (Store.Ground g : s.grounds.values()) {
            if (g.proposed && g.addedBy.equals(u.id)) waiting++;
            if (g.country.equals(r.get("cid")) && g.name.equalsIgnoreCase(r.get("name").trim())
                    || Store.distance(lat, lng, g.lat, g.lng) < 100) return "dup";
        }
        if (waiting >= 5) return "max";
        Store.Ground g = new Store.Ground();
        g.id = s.newId();
        g.name = Records.clean(r.get("name"));
        g.country = r.get("cid");
        g.lat = lat;
        g.lng = lng;
        g.address = r.get("address");
        g.city = "";
        g.capacity = Account.num(r.get("cap"));
        g.description = r.get("desc");
        g.addedBy = u.id;
        g.proposed = true;
        s.grounds.put(g.id, g);
        return "ok";
    }
}
