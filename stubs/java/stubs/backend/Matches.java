package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): match visits: adding,
 * editing, deleting, searching matches, my and friends' visits by year/ground/club, who else was
 * there, visit photos, best matches, form and head to head, check-ins. Replies as MatchActivity,
 * MatchSearchActivity, MatchViewActivity, HistMatchActivity, AtMatchActivity, MatchPicsActivity,
 * YearPickerActivity, FutureMatchActivity and the app's GroundhopperApplication parse them.
 */
final class Matches {

    private Matches() {
    }

    static void register() {
        Server.route("/addmatchvisit", Matches::add);
        Server.route("/updatematchvisit", Matches::update);
        Server.route("/deletematchvisit2", Matches::delete);
        Server.route("/searchmatches2ext", r -> search(r, "ground"));
        Server.route("/searchmatches3ext", r -> search(r, "comp"));
        Server.route("/searchclubmatchesext", r -> search(r, "club"));
        Server.route("/searchcountrymatches2", r -> search(r, "club"));
        Server.route("/searchwomenscountrymatches2", r -> search(r, "club"));
        Server.route("/countyearmatches", r -> {
            String y = r.s.matchesPerYear(r.get("gUserDBID"));
            return y.isEmpty() ? Store.today().substring(0, 4) + ":0" : y;
        });
        Server.route("/getuservisitsbatchext", Matches::batch);
        Server.route("/getuservisitsbatch2", Matches::batch);
        Server.route("/getuservisitsyearext", Matches::year);
        Server.route("/getfriendvisitsyearext", Matches::year);
        Server.route("/getuservisitsyearextfirstdate", Matches::yearFirstDate);
        Server.route("/getuservisitsgroundext", Matches::groundVisits);
        Server.route("/getuservisitsclubext", Matches::clubVisits);
        Server.route("/getuservisitscountry", Matches::clubVisits);
        Server.route("/getuservisitsclubfcext", Matches::clubVisits);
        Server.route("/getuservisitsnatfc", Matches::clubVisits);
        Server.route("/getmvdetailswithfriends2", Matches::details);
        Server.route("/othermv", r -> others(r, true));
        Server.route("/othermvandre", r -> others(r, false));
        Server.route("/othermvpk", r -> others(r, true));
        Server.route("/othermvpkfxid", r -> String.valueOf(r.s.usersAt(r.get("fxid"), "").size()));
        Server.route("/checkmvpic", r -> {
            if (r.user() == null) return Server.AUTH_ERROR;
            Store.Visit v = r.s.visits.get(r.get("mvid"));
            return v != null && v.picture ? "1" : "0";
        });
        Server.route("/uploadmpandroid", Matches::uploadPicture);
        Server.route("/setbestmatch", r -> best(r, false));
        Server.route("/setbestmatchyear", r -> best(r, true));
        Server.route("/ownbestmatchext", Matches::ownBest);
        Server.route("/mvhist", Matches::myHeadToHead);
        Server.route("/last5clubmatchesext", r -> form(r, false));
        Server.route("/getpreviousencounters", r -> form(r, true));
        Server.route("/getpicstreammatch", Matches::matchPictures);
        Server.route("/getcheckins", Matches::checkins);
        Server.route("/getaddedclubs", Matches::addedClubs);
    }

    /** A team from homeTeamID / homeTeamName ("0" + "dbID|name" for national and user-added teams). */
    private static String[] team(Server.Req r, String side) {
        String id = r.get(side + "TeamID");
        String name = "";
        if (id.equals("0") || id.isEmpty()) {
            String[] p = r.get(side + "TeamName").split("\\|", 2);
            id = p[0];
            name = p.length > 1 ? p[1] : "";
        }
        Store.Club c = r.s.clubs.get(id);
        if (c != null) name = c.name;
        return new String[]{id, name};
    }

    /**
     * Stores a visit: "<visitID>|<matchID>", or with badgestats=1 JSON {mvid, mid, badges}. The
     * match is the fixture (fixtureID) or the stored match of that day, ground and teams, else a
     * new one. A match the user already has gives an error.
     */
    private static String add(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String[] h = team(r, "home"), a = team(r, "away");
        String ground = r.get("groundID"), date = r.get("matchDate");
        if (h[0].isEmpty() || a[0].isEmpty() || !s.grounds.containsKey(ground) || !date.matches("[0-9]{8}")) {
            return "error: match incomplete";
        }
        Store.Match m = s.matches.get(r.get("fixtureID"));
        if (m == null) m = s.findMatch(date, ground, h[0], a[0]);
        if (m == null) {
            m = new Store.Match();
            m.id = s.newId();
            m.date = date;
            m.ground = ground;
            m.home = h[0];
            m.away = a[0];
            m.hs = Account.num(r.get("homeScore"));
            m.as = Account.num(r.get("awayScore"));
            m.attendance = r.get("attendance");
            s.matches.put(m.id, m);
        }
        if (s.visitOfUserAt(u.id, m.id) != null) return "error: match already registered";
        Store.Visit v = s.visitOf(u.id, m);
        v.id = s.newId();
        v.homeName = h[1];
        v.awayName = a[1];
        if (m.hs < 0) {
            v.prov = true;
            v.hs = Account.num(r.get("homeScore"));
            v.as = Account.num(r.get("awayScore"));
        }
        if (!r.get("attendance").isEmpty()) v.attendance = r.get("attendance");
        v.notes = r.get("notes");
        List<Store.Badge> earned = Badges.earn(s, v);
        s.visits.put(v.id, v);
        s.badges.addAll(earned);
        if (!"1".equals(r.get("badgestats"))) return v.id + "|" + m.id;
        List<String> b = new ArrayList<>();
        for (Store.Badge x : earned) b.add(x.type + "#" + x.value + "#" + x.level);
        return Json.obj("mvid", v.id, "mid", m.id, "badges", String.join(",", b));
    }

    /** matchVisitID (+ the add fields): changes my visit; "<visitID>|<matchID>". */
    private static String update(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Visit v = r.s.visits.get(r.get("matchVisitID"));
        if (v == null || !v.user.equals(u.id)) return "error: no such visit";
        String[] h = team(r, "home"), a = team(r, "away");
        if (!h[0].isEmpty()) {
            v.home = h[0];
            v.homeName = h[1];
        }
        if (!a[0].isEmpty()) {
            v.away = a[0];
            v.awayName = a[1];
        }
        if (r.get("matchDate").matches("[0-9]{8}")) v.date = r.get("matchDate");
        if (r.s.grounds.containsKey(r.get("groundID"))) v.ground = r.get("groundID");
        v.hs = Account.num(r.get("homeScore"));
        v.as = Account.num(r.get("awayScore"));
        v.attendance = r.get("attendance");
        v.notes = r.get("notes");
        Store.Match m = r.s.matches.get(v.match);
        if (m != null && (!m.home.equals(v.home) || !m.away.equals(v.away) || !m.date.equals(v.date))) v.match = "";
        return v.id + "|" + v.match;
    }

    /** matchVisitID: "" when deleted. */
    private static String delete(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Visit v = r.s.visits.get(r.get("matchVisitID"));
        if (v == null || !v.user.equals(u.id)) return "error: no such visit";
        r.s.visits.remove(v.id);
        r.s.badges.removeIf(b -> v.id.equals(b.visit));
        r.s.pictures.remove(v.id);
        return "";
    }

    /**
     * Played matches of a ground (groundID), competition (comp) or team (clubID) in a year:
     * {matchID: [date, home, away, hs, as, comp(, ground)(, registered)]}.
     */
    private static String search(Server.Req r, String by) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        String year = r.get("year");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Match m : s.matches.values()) {
            if (m.hs < 0 || m.date.compareTo(Store.today()) > 0) continue;
            if (!year.isEmpty() && !m.date.startsWith(year)) continue;
            boolean hit;
            if (by.equals("ground")) hit = m.ground.equals(r.get("groundID"));
            else if (by.equals("club")) hit = m.home.equals(r.get("clubID")) || m.away.equals(r.get("clubID"));
            else hit = compMatches(s, m, r.get("comp"));
            if (!hit) continue;
            boolean mine = s.visitOfUserAt(u.id, m.id) != null;
            out.put(m.id, Records.matchArray(s, m, !by.equals("ground"), mine));
        }
        return Json.obj(out);
    }

    /** A competition key: a league or cup id, or a competition name. */
    static boolean compMatches(Store s, Store.Match m, String comp) {
        if (comp.isEmpty()) return false;
        if (comp.equals(m.league) || comp.equals(m.cup)) return true;
        String name = comp.contains("|") ? comp.substring(comp.indexOf('|') + 1) : comp;
        if (name.contains("@")) name = name.substring(name.indexOf('@') + 1);
        if (name.endsWith(" Final") && "Final".equalsIgnoreCase(m.stage)) {
            return Records.compName(s, m).equalsIgnoreCase(name.substring(0, name.length() - 6));
        }
        return Records.compName(s, m).equalsIgnoreCase(name);
    }

    /** of, lmt: a page of my visits {visitID: record}. */
    private static String batch(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        List<Store.Visit> all = r.s.visitsOf(u.id);
        int of = Account.num(r.get("of")), lmt = Math.max(1, Account.num(r.get("lmt")));
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = of; i < all.size() && i < of + lmt; i++) out.put(all.get(i).id, Json.raw(Records.visit(r.s, all.get(i))));
        return Json.obj(out);
    }

    /** The user whose visits are asked for: friendDBID / gFriendDBID / bioID, else me. */
    private static String whose(Server.Req r, Store.User me) {
        for (String k : new String[]{"friendDBID", "gFriendDBID", "bioID"}) {
            if (!r.get(k).isEmpty()) return r.get(k);
        }
        return me.id;
    }

    private static String visits(Server.Req r, String user, java.util.function.Predicate<Store.Visit> keep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Visit v : r.s.visitsOf(user)) if (keep.test(v)) out.put(v.id, Json.raw(Records.visit(r.s, v)));
        return Json.obj(out);
    }

    /** year (+ friendDBID): the visits of that year. */
    private static String year(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String y = r.get("year");
        return visits(r, whose(r, u), v -> v.date.startsWith(y));
    }

    /**
     * year [, winter=1 for the season from July]: my visits of that year or season, and for each
     * ground visited then the date of my first visit ever, under key "s<groundID>".
     */
    private static String yearFirstDate(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        int y = Account.num(r.get("year"));
        boolean winter = "1".equals(r.get("winter"));
        String from = winter ? y + "0701" : y + "0101", to = winter ? (y + 1) + "0630" : y + "1231";
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, String> first = new LinkedHashMap<>();
        for (Store.Visit v : r.s.visitsOf(u.id)) {
            first.putIfAbsent(v.ground, v.date);
            if (v.date.compareTo(from) >= 0 && v.date.compareTo(to) <= 0) {
                out.put(v.id, Json.raw(Records.visit(r.s, v)));
                out.put("s" + v.ground, first.get(v.ground));
            }
        }
        return Json.obj(out);
    }

    /** gFriendDBID, groundID: that user's visits at the ground. */
    private static String groundVisits(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        String g = r.get("groundID");
        return visits(r, whose(r, u), v -> v.ground.equals(g));
    }

    /** clubID [, bioID]: that user's visits of matches of the club. */
    private static String clubVisits(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        String c = r.get("clubID");
        return visits(r, whose(r, u), v -> c.equals(v.home) || c.equals(v.away));
    }

    /** The match a visit id (or match id) names. */
    private static Store.Match matchOf(Store s, String id) {
        Store.Visit v = s.visits.get(id);
        return s.matches.get(v != null ? v.match : id);
    }

    /**
     * gUserDBID, mvid (visit or match id): users at the match %@%@ badges of the visit %@%@ my
     * friends there %@%@ attendance %@%@ info %@%@ home score %@%@ away score.
     */
    private static String details(Server.Req r) {
        Store s = r.s;
        String me = r.get("gUserDBID");
        Store.Visit v = s.visits.get(r.get("mvid"));
        Store.Match m = matchOf(s, r.get("mvid"));
        if (v == null && m != null) v = s.visitOfUserAt(me, m.id);
        List<String> at = m == null ? new ArrayList<>() : s.usersAt(m.id, "");
        List<String> badges = new ArrayList<>(), friends = new ArrayList<>();
        if (v != null) {
            for (Store.Badge b : s.badges) if (v.id.equals(b.visit)) badges.add(b.type + "#" + b.value + "#" + b.level);
        }
        for (String f : at) if (!f.equals(me) && s.areFriends(me, f)) friends.add(f);
        String att = v != null ? v.attendance : m != null ? m.attendance : "";
        String info = v != null ? v.notes : "";
        int hs = v != null ? v.hs : m != null ? Math.max(m.hs, 0) : 0, as = v != null ? v.as : m != null ? Math.max(m.as, 0) : 0;
        return at.size() + "%@%@" + String.join(":", badges) + "%@%@" + String.join(":", friends) + "%@%@" + att
                + "%@%@" + Records.clean(info) + "%@%@" + hs + "%@%@" + as;
    }

    /**
     * mvDBID (my visit id when own, else the match id) [, onlyNumber=1]: the users at that match
     * as a number or a JSON array of {dbid, fn, ln, nat, pp}, me left out.
     */
    private static String others(Server.Req r, boolean visitId) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Match m = matchOf(s, r.get("mvDBID"));
        List<String> at = m == null ? new ArrayList<>() : s.usersAt(m.id, u.id);
        if ("1".equals(r.get("onlyNumber"))) return String.valueOf(at.size());
        List<Object> out = new ArrayList<>();
        for (String id : at) {
            Store.User o = s.users.get(id);
            out.add(Json.raw(Json.obj("dbid", o.id, "fn", o.first, "ln", o.last, "nat", o.nat, "pp", o.pp ? "1" : "0")));
        }
        return Json.arr(out);
    }

    /** Raw image body with header mvid: the photo of my visit; first line "ok". */
    private static String uploadPicture(Server.Req r) {
        String mvid = r.header("mvid");
        Store.Visit v = mvid == null ? null : r.s.visits.get(mvid);
        if (v == null || r.body.length == 0) return "error: no such visit";
        r.s.images.put(v.id + ".jpg", r.body);
        v.picture = true;
        Store.Picture p = new Store.Picture();
        p.id = v.id;
        p.visit = v.id;
        p.user = v.user;
        p.ts = Store.now();
        r.s.pictures.put(p.id, p);
        return "ok";
    }

    /**
     * mvDBID [, year]: marks my visit best ever (or best of its year); again on the marked one
     * clears it ("reset"). Best ever answers the match's competition.
     */
    private static String best(Server.Req r, boolean ofYear) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.Visit v = r.s.visits.get(r.get("mvDBID"));
        if (v == null || !v.user.equals(u.id)) return "error";
        String year = v.date.substring(0, 4);
        if (ofYear ? v.bestYear : v.best) {
            if (ofYear) v.bestYear = false;
            else v.best = false;
            return "reset";
        }
        for (Store.Visit w : r.s.visitsOf(u.id)) {
            if (ofYear && w.date.startsWith(year)) w.bestYear = false;
            if (!ofYear) w.best = false;
        }
        if (ofYear) {
            v.bestYear = true;
            return "1";
        }
        v.best = true;
        return v.comp.length() > 1 ? Records.clean(v.comp) : "1";
    }

    /** My best ever match: date%%ground%%home%%away%%h-a%%visitID%%competition, or "". */
    private static String ownBest(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        for (Store.Visit v : r.s.visitsOf(u.id)) {
            if (!v.best) continue;
            return People.match(r.s, v);
        }
        return "";
    }

    /** mvid: my other visits of matches between the same two teams {visitID: record}. */
    private static String myHeadToHead(Server.Req r) {
        Store.Visit v = r.s.visits.get(r.get("mvid"));
        Store.Match m = v == null ? r.s.matches.get(r.get("mvid")) : null;
        String user = v != null ? v.user : r.get("gUserDBID");
        String h = v != null ? v.home : m != null ? m.home : "", a = v != null ? v.away : m != null ? m.away : "";
        String except = v != null ? v.id : "";
        return visits(r, user, w -> !w.id.equals(except)
                && (w.home.equals(h) && w.away.equals(a) || w.home.equals(a) && w.away.equals(h)));
    }

    /**
     * fixtureDBID: the last five played matches of each of its teams (or, with h2h, the earlier
     * matches between them): {matchID: [date, home, away, hs, as, comp, ground]}.
     */
    private static String form(Server.Req r, boolean h2h) {
        Store s = r.s;
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        Store.Match f = s.matches.get(r.get("fixtureDBID"));
        if (f == null) return "{}";
        List<Store.Match> played = new ArrayList<>();
        for (Store.Match m : s.matches.values()) if (m.hs >= 0 && m.date.compareTo(f.date) <= 0 && m != f) played.add(m);
        played.sort((x, y) -> y.date.compareTo(x.date));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String team : new String[]{f.home, f.away}) {
            int n = 0;
            for (Store.Match m : played) {
                boolean in = h2h ? (m.home.equals(f.home) && m.away.equals(f.away) || m.home.equals(f.away) && m.away.equals(f.home))
                        : (m.home.equals(team) || m.away.equals(team));
                if (in && (h2h || n++ < 5)) out.put(m.id, h2h ? meeting(s, m) : Records.matchArray(s, m, true, false));
            }
            if (h2h) break;
        }
        return Json.obj(out);
    }

    /** A meeting as getpreviousencounters carries it: clubs by bare id (the screen looks up known clubs only). */
    private static String meeting(Store s, Store.Match m) {
        String h = Records.national(s, m.home) ? m.home.substring(1) : m.home;
        String a = Records.national(s, m.away) ? m.away.substring(1) : m.away;
        return Records.array(List.of(m.date, h, a, String.valueOf(m.hs), String.valueOf(m.as), Records.comp(s, m),
                Records.ground(s, m.ground)));
    }

    /** gid, dato, offset: photos of visits at that ground on that day: "n/---/user@@name@@photo/-/...". */
    private static String matchPictures(Server.Req r) {
        List<String> out = new ArrayList<>();
        for (Store.Picture p : r.s.picturesNewestFirst()) {
            Store.Visit v = r.s.visits.get(p.visit);
            Store.User u = r.s.users.get(p.user);
            if (v == null || u == null || !v.ground.equals(r.get("gid")) || !v.date.equals(r.get("dato"))) continue;
            out.add(u.id + "@@" + Records.clean(u.first + " " + u.last) + "@@" + p.id);
        }
        int of = Account.num(r.get("offset"));
        List<String> page = out.subList(Math.min(of, out.size()), Math.min(of + 50, out.size()));
        return page.isEmpty() ? "nophotos" : out.size() + "/---/" + String.join("/-/", page);
    }

    /** date: today's checked-in matches, "count@@fixture" separated by "/-/". */
    private static String checkins(Server.Req r) {
        if (r.user() == null) return Server.AUTH_ERROR;
        String date = r.get("date").isEmpty() ? Store.today() : r.get("date");
        List<String> out = new ArrayList<>();
        for (Store.Match m : r.s.matches.values()) {
            if (!m.date.equals(date)) continue;
            int n = r.s.usersAt(m.id, "").size();
            if (n > 0) out.add(n + "@@" + Records.fixture(r.s, m, false));
        }
        return String.join("/-/", out);
    }

    /** My own added teams (from my visits): "a17|Name%%a18|Name". */
    private static String addedClubs(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Map<String, String> added = new LinkedHashMap<>();
        for (Store.Visit v : r.s.visitsOf(u.id)) {
            if (v.home.startsWith("a")) added.put(v.home, v.homeName);
            if (v.away.startsWith("a")) added.put(v.away, v.awayName);
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : added.entrySet()) out.add(e.getKey() + "|" + Records.clean(e.getValue()));
        return String.join("%%", out);
    }
}
