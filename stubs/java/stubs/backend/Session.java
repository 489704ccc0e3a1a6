/*
 * Answers the start and home screen requests from an in-memory Store: register binds each path to
 * a handler, and every handler resolves the caller with r.user() (the picture upload instead
 * checks the gUserDBID and gSID headers) before building its reply from Store queries and Records
 * strings. Refused callers get Server.AUTH_ERROR on most paths, but renew answers "login", updates
 * and provResults put "error: " before it, and nearbyOnDate gives an empty string. Replies are
 * JSON objects or strings joined with separators such as ",", "/-/", "%%%" and "@@". Some handlers
 * change the shared store: the push token, the profile picture image and flag, provisional visits
 * whose match now has a score, and the last position, which renew's near matches read later, so
 * those stay empty until getnearbyondate has sent a valid "lat,lng".
 */
package stubs.backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): the start and home screen
 * endpoints: session renewal with the user's data, the user's grounds and club visits, friends'
 * details, news (acts), provisional results, nearby matches, profile picture upload. Replies as
 * UserDrawerActivity and the app's GroundhopperApplication parse them.
 */
final class Session {

    private Session() {
    }

    static void register() {
        Server.route("/renewsessionappen", Session::renew);
        Server.route("/userbio2extclubs", Session::bio);
        Server.route("/getgrounddetails", Session::groundDetails);
        Server.route("/getuserinfo", Session::userInfo);
        Server.route("/getuserupdates9ext", Session::updates);
        Server.route("/getmatchdata", Session::provResults);
        Server.route("/getmatchdetails", Session::matchDetails);
        Server.route("/getnearbyondate", Session::nearbyOnDate);
        Server.route("/uploadpushtoken", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            u.token = r.get("token");
            return "ok";
        });
        Server.route("/uploadppandroid", Session::uploadProfilePicture);
    }

    /** gUserDBID, gSID, lang, gf=json, haschat: "login" for a refused session, else the user's data. */
    private static String renew(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return "login";
        String id = u.id;
        boolean premium = "subscribed".equals(u.premium) || "grace".equals(u.premium);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("newsession", "0");
        o.put("premium", u.premium);
        o.put("yearlimit", premium ? "1850" : "2013");
        o.put("maxpics", premium ? "500" : "5");
        int rank = u.favClub.isEmpty() ? 0 : s.clubRank(u.favClub, id);
        o.put("srank", rank > 0 ? Records.team(s, u.favClub, "") + "," + rank : "");
        o.put("badgelist", join(s.badgeTypes(id)));
        o.put("py", "1");
        List<Store.Visit> mine = s.visitsOf(id);
        o.put("onboard", mine.isEmpty() ? "1" : "0");
        o.put("shopnat", "GB".equals(u.nat) ? ".co.uk" : List.of("NO", "SE", "DE", "ES", "FR", "IT", "NL", "DK", "FI").contains(u.nat)
                ? "." + u.nat.toLowerCase() : ".net");
        o.put("datecreated", u.created);
        o.put("forcegvload", "0");
        o.put("ott", onThisDay(s, mine));
        o.put("connected", u.googleId.isEmpty() ? "0" : "1");
        int pics = 0;
        for (Store.Picture p : s.pictures.values()) if (p.user.equals(id)) pics++;
        o.put("piccount", pics);
        String year = Store.today().substring(0, 4);
        int yearCount = 0;
        for (Store.Visit v : mine) if (v.date.startsWith(year)) yearCount++;
        o.put("yearcount", yearCount);
        o.put("answer", u.answer);
        o.put("question", u.question);
        int fix = 0;
        for (String f : u.fixtures) {
            Store.Match m = s.matches.get(f);
            if (m != null && m.date.compareTo(Store.today()) >= 0) fix++;
        }
        o.put("myfixcount", fix);
        o.put("promotion", "");
        o.put("crussia", "0");
        o.put("promotionurl", "");
        o.put("pp", u.pp ? "1" : "0");
        String bm = "", bmYear = "";
        List<String> bmy = new ArrayList<>();
        for (Store.Visit v : mine) {
            if (v.best) {
                bm = v.id;
                bmYear = v.date.substring(0, 4);
            }
            if (v.bestYear) bmy.add(v.id + ":" + v.date.substring(0, 4));
        }
        o.put("bm", bm);
        o.put("bmy", String.join(",", bmy));
        o.put("bmyear", bmYear);
        List<String> fcs = new ArrayList<>();
        for (Store.Fanclub f : s.fanclubsOf(id)) fcs.add(f.id);
        o.put("nfanclubs", String.join(",", fcs));
        o.put("acts", acts(s, u));
        String[] uc1 = s.mostSeenClub(id);
        o.put("uc1", uc1 == null ? "" : Records.team(s, uc1[0], "") + "," + uc1[1]);
        List<String> fav = new ArrayList<>();
        for (String c : u.favClubs) fav.add(Records.team(s, c, ""));
        o.put("favclubs", String.join(",", fav));
        List<String> favg = new ArrayList<>();
        for (String g : u.favGrounds) favg.add(Records.ground(s, g));
        o.put("favgrounds", String.join(",", favg));
        o.put("allowchat", u.allowChat ? "1" : "0");
        o.put("nearmatches", near(s, u.pos, Store.today()));
        o.put("crank", crank(s));
        List<String> ch = new ArrayList<>();
        for (Map.Entry<String, List<Store.Message>> e : s.chats.entrySet()) {
            if (!List.of(e.getKey().split(":")).contains(id) || e.getValue().isEmpty()) continue;
            ch.add(e.getKey() + "-" + e.getValue().get(e.getValue().size() - 1).ts);
        }
        o.put("channels", String.join(",", ch));
        o.put("friends", friends(s, id));
        o.put("frr", Json.raw(requests(s, id, true)));
        o.put("frs", Json.raw(requests(s, id, false)));
        return Json.obj(o);
    }

    static String join(List<?> l) {
        List<String> out = new ArrayList<>();
        for (Object o : l) out.add(String.valueOf(o));
        return String.join(",", out);
    }

    /** My visits on this day in earlier years: "pic@@<visit record>" separated by "/-/". */
    private static String onThisDay(Store s, List<Store.Visit> mine) {
        String today = Store.today();
        List<String> out = new ArrayList<>();
        for (Store.Visit v : mine) {
            if (v.date.substring(4).equals(today.substring(4)) && v.date.compareTo(today) < 0) {
                out.add((v.picture ? "1" : "0") + "@@" + Records.visit(s, v));
            }
        }
        return String.join("/-/", out);
    }

    /** Countries with a club ranking: "countryID:number of clubs with ranked fans". */
    static String crank(Store s) {
        Map<String, java.util.Set<String>> per = new LinkedHashMap<>();
        for (Store.User u : s.users.values()) {
            Store.Club c = s.clubs.get(u.favClub);
            if (c != null) per.computeIfAbsent(c.country, k -> new java.util.HashSet<>()).add(c.id);
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, java.util.Set<String>> e : per.entrySet()) out.add(e.getKey() + ":" + e.getValue().size());
        return String.join(",", out);
    }

    /** "friendID:latestEntry,..." (latest entry = newest visit time; changes make the app fetch details). */
    static String friends(Store s, String id) {
        List<String> out = new ArrayList<>();
        for (String f : s.friendsOf(id)) out.add(f + ":" + latest(s, f));
        return String.join(",", out);
    }

    static String latest(Store s, String u) {
        long ts = 0;
        int n = 0;
        for (Store.Visit v : s.visits.values()) {
            if (v.user.equals(u)) {
                ts = Math.max(ts, v.ts);
                n++;
            }
        }
        Store.User user = s.users.get(u);
        return n + "x" + ts + (user != null && user.pp ? "p" : "");
    }

    /** Friend requests received (or sent) as a JSON array of {dbid, fn, ln, nat}. */
    static String requests(Store s, String id, boolean received) {
        List<Object> out = new ArrayList<>();
        for (Store.Request q : s.requests) {
            String other = received ? q.from : q.to;
            if (!(received ? q.to : q.from).equals(id)) continue;
            Store.User o = s.users.get(other);
            if (o != null) out.add(Json.raw(Json.obj("dbid", o.id, "fn", o.first, "ln", o.last, "nat", o.nat)));
        }
        return Json.arr(out);
    }

    /**
     * The news feed items for user u: friends' visits (0) and photos (5), newest first, and the
     * news messages (2). Records separated by "/-/", fields by "@@".
     */
    static String acts(Store s, Store.User u) {
        List<Object[]> items = new ArrayList<>();
        List<String> fr = s.friendsOf(u.id);
        String since = LocalDate.now().minusDays(500).format(Store.DB);
        for (Store.Visit v : s.visits.values()) {
            if (!fr.contains(v.user) || v.date.compareTo(since) < 0) continue;
            boolean newGround = true;
            for (Store.Visit w : s.visits.values()) {
                if (w.user.equals(v.user) && w.ground.equals(v.ground) && w.date.compareTo(v.date) < 0) newGround = false;
            }
            List<String> b = new ArrayList<>();
            for (Store.Badge x : s.badges) if (v.id.equals(x.visit)) b.add(x.type + "#" + x.value + "#" + x.level);
            long ts = Math.min(v.ts, Store.dateMs(v.date) + 86399000L);
            items.add(new Object[]{ts, "0@@" + v.user + "@@" + ts + "@@" + v.id + "@@" + (newGround ? "1" : "0")
                    + "@@" + String.join(":", b) + "@@" + Records.visit(s, v)});
        }
        for (Store.Picture p : s.pictures.values()) {
            Store.Visit v = s.visits.get(p.visit);
            if (v == null || !fr.contains(p.user)) continue;
            items.add(new Object[]{p.ts, "5@@" + p.user + "@@" + p.ts + "@@" + v.id + "@@" + v.date + "@@"
                    + Records.ground(s, v.ground)});
        }
        for (String[] n : s.news) {
            long ts = Store.dateMs(n[2]);
            items.add(new Object[]{ts, "2@@" + n[1] + "@@" + n[2] + "@@" + ts + "@@" + n[3] + "@@" + Records.clean(n[4])});
        }
        items.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.size() && i < 60; i++) out.add((String) items.get(i)[1]);
        return String.join("/-/", out);
    }

    /**
     * bioID's grounds and club visits: {"gc": grounds, "g": {groundID: visits}, "gstring":
     * "gid:n,...", "cc": "clubID:n,..."}.
     */
    private static String bio(Server.Req r) {
        Store.User me = r.user();
        if (me == null) return Server.AUTH_ERROR;
        String id = r.get("bioID").isEmpty() ? me.id : r.get("bioID");
        if (!r.s.users.containsKey(id)) return "{}";
        Map<String, Integer> g = r.s.groundVisits(id);
        Map<String, Object> gd = new LinkedHashMap<>();
        List<String> gs = new ArrayList<>();
        for (Map.Entry<String, Integer> e : g.entrySet()) {
            gd.put(e.getKey(), String.valueOf(e.getValue()));
            gs.add(e.getKey() + ":" + e.getValue());
        }
        return Json.obj("gc", g.size(), "g", Json.raw(Json.obj(gd)), "gstring", String.join(",", gs),
                "cc", clubVisits(r.s, id));
    }

    static String clubVisits(Store s, String id) {
        List<String> cc = new ArrayList<>();
        for (Map.Entry<String, Integer> e : s.clubVisits(id).entrySet()) {
            if (!e.getKey().startsWith("a")) cc.add(e.getKey() + ":" + e.getValue());
        }
        return String.join(",", cc);
    }

    /** groundids (comma list): "groundRecord@myVisits" entries separated by "/-/". */
    private static String groundDetails(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Map<String, Integer> mine = r.s.groundVisits(u.id);
        List<String> out = new ArrayList<>();
        for (String g : Account.list(r.get("groundids"))) {
            if (!r.s.grounds.containsKey(g.trim())) continue;
            out.add(Records.ground(r.s, g.trim()) + "@" + mine.getOrDefault(g.trim(), 0));
        }
        return String.join("/-/", out);
    }

    /** ulist (space separated user ids): {id: details} for the app's friend list. */
    private static String userInfo(Server.Req r) {
        Store.User me = r.user();
        if (me == null) return Server.AUTH_ERROR;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String id : r.get("ulist").trim().split("\\s+")) {
            Store.User f = r.s.users.get(id);
            if (f != null) out.put(id, Json.raw(details(r.s, f)));
        }
        return Json.obj(out);
    }

    static String details(Store s, Store.User f) {
        int rank = f.favClub.isEmpty() ? 0 : s.clubRank(f.favClub, f.id);
        int fix = 0;
        for (String x : f.fixtures) {
            Store.Match m = s.matches.get(x);
            if (m != null && m.date.compareTo(Store.today()) >= 0) fix++;
        }
        int pics = 0;
        for (Store.Picture p : s.pictures.values()) if (p.user.equals(f.id)) pics++;
        return Json.obj("fn", f.first, "ln", f.last, "nat", f.nat, "lt", latest(s, f.id),
                "m", s.visitsOf(f.id).size(), "g", s.groundVisits(f.id).size(), "c", s.countriesVisited(f.id).size(),
                "sr", rank > 0 ? rank : -1, "src", rank > 0 ? Records.team(s, f.favClub, "") : "",
                "pp", f.pp ? "1" : "0", "fc", fix, "pc", pics, "cl", s.completeLeagues(f.id, false).size(),
                "clc", s.completeLeagues(f.id, true).size(), "mpy", s.matchesPerYear(f.id),
                "chat", f.allowChat ? "1" : "0", "badgelist", join(s.badgeTypes(f.id)));
    }

    /** News since the last look: {"acts", "frr", "frs"}. */
    private static String updates(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        return Json.obj("acts", acts(r.s, u), "frr", Json.raw(requests(r.s, u.id, true)),
                "frs", Json.raw(requests(r.s, u.id, false)));
    }

    /**
     * mvids (comma list of my provisional check-ins): "mvid,homeScore,awayScore" entries separated
     * by ":" for those whose match now has its result (they stop being provisional).
     */
    private static String provResults(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        List<String> out = new ArrayList<>();
        for (String id : Account.list(r.get("mvids"))) {
            Store.Visit v = r.s.visits.get(id.trim());
            if (v == null || !v.user.equals(u.id)) continue;
            Store.Match m = r.s.matches.get(v.match);
            if (m == null || m.hs < 0) continue;
            v.hs = m.hs;
            v.as = m.as;
            v.prov = false;
            out.add(v.id + "," + v.hs + "," + v.as);
        }
        return String.join(":", out);
    }

    /** mvid: the match visit record. */
    private static String matchDetails(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Visit v = r.s.visits.get(r.get("mvid"));
        return v == null ? "" : Records.visit(r.s, v);
    }

    /** uid, gSID, latlng, date: fixtures on that day within 2 km, "%%%" separated. */
    private static String nearbyOnDate(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "";
        if (r.get("latlng").split(",").length < 2) return "";
        u.pos = r.get("latlng");
        return near(r.s, u.pos, r.get("date").isEmpty() ? Store.today() : r.get("date"));
    }

    /**
     * The fixtures on a day within 2 km of "lat,lng", "%%%" separated; none for an unknown position
     * (the session's near matches: the server only knows where the app last said it was).
     */
    static String near(Store s, String latlng, String date) {
        String[] ll = latlng.split(",");
        if (ll.length < 2) return "";
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        List<String> out = new ArrayList<>();
        for (Store.Match m : s.fixturesFrom(date, date)) {
            Store.Ground g = s.grounds.get(m.ground);
            if (g != null && Store.distance(lat, lng, g.lat, g.lng) <= 2000) out.add(Records.fixture(s, m, false));
        }
        return String.join("%%%", out);
    }

    /** Raw image body, headers gUserDBID and gSID: stored as the user's profile picture. */
    private static String uploadProfilePicture(Server.Req r) {
        Store.User u = r.s.session(r.header("gUserDBID"), r.header("gSID"));
        if (u == null) return Server.AUTH_ERROR;
        if (r.body.length == 0) return "empty";
        r.s.images.put(u.id + ".png", r.body);
        u.pp = true;
        return "ok";
    }
}
