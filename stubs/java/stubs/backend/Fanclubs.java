package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): fan clubs: a club's fan
 * clubs, details, number ones, members and their stats, joining with an invitation code, leaving,
 * photos. Replies as FanclubListActivity, FanclubActivity, FanclubAdminActivity,
 * FanclubProfileActivity and PictureStreamActivity2 parse them.
 */
final class Fanclubs {

    private Fanclubs() {
    }

    static void register() {
        Server.route("/getfanclubsforclub", Fanclubs::ofClub);
        Server.route("/getfanclubdetails2", Fanclubs::details);
        Server.route("/fanclubno1", Fanclubs::numberOnes);
        Server.route("/getfanclubmembers", Fanclubs::members);
        Server.route("/removeuserfromfanclub", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            Store.Fanclub f = r.s.fanclubs.get(r.get("fcid"));
            return f != null && f.members.remove(u.id) ? "1" : "error: not a member";
        });
        Server.route("/getfanclubsforuserext", Fanclubs::mine);
        Server.route("/checkcode", r -> code(r, false));
        Server.route("/processcodeext", r -> code(r, true));
        Server.route("/userbiofcext", Fanclubs::memberBio);
        Server.route("/getpicstreamfcext", Fanclubs::pictures);
        Server.route("/createfanclub", r -> {
            r.type = "text/html; charset=utf-8";
            return "<html><body><h3>Create a fan club</h3><p>Ask us for a fan club: its name, its club and the "
                    + "e-mail of its admin. You get the invitation code for its members.</p>"
                    + "<p><a href=\"returntonative\">Back</a></p></body></html>";
        });
    }

    /** fanclubID/-/name/-/parent club (record or national team key). */
    private static String record(Store s, Store.Fanclub f) {
        return f.id + "/-/" + Records.clean(f.name) + "/-/" + Records.team(s, f.club, "");
    }

    /** clubID: "fanclubID/-/name/-/countryID" records, "%%%" separated. */
    private static String ofClub(Server.Req r) {
        if (r.user() == null) return "0";
        List<String> out = new ArrayList<>();
        for (Store.Fanclub f : r.s.fanclubs.values()) {
            if (f.club.equals(r.get("clubID"))) out.add(f.id + "/-/" + Records.clean(f.name) + "/-/" + f.country);
        }
        return out.isEmpty() ? "0" : String.join("%%%", out);
    }

    /** dbid: country%%%twitter%%%web%%%logo%%%members%%%ground%%%previous ground%%%blur%%%narrow. */
    private static String details(Server.Req r) {
        if (r.user() == null) return "0";
        Store.Fanclub f = r.s.fanclubs.get(r.get("dbid"));
        if (f == null) return "0";
        String g = f.ground.isEmpty() ? "-" : Records.ground(r.s, f.ground);
        String pg = f.prevGround.isEmpty() ? "-" : Records.ground(r.s, f.prevGround);
        return f.country + "%%%" + (f.twitter.isEmpty() ? "-" : f.twitter) + "%%%" + (f.web.isEmpty() ? "-" : f.web)
                + "%%%-%%%" + f.members.size() + "%%%" + g + "%%%" + pg + "%%%" + (f.blur ? "1" : "0") + "%%%0";
    }

    /** A member stat: the member with the highest value, as {dbid, fn, ln, c, pp}. */
    private static String best(Store s, Store.Fanclub f, java.util.function.ToIntFunction<String> stat) {
        String who = "0";
        int n = 0;
        for (String m : f.members) {
            int v = stat.applyAsInt(m);
            if (v > n) {
                n = v;
                who = m;
            }
        }
        Store.User u = s.users.get(who);
        return Json.obj("dbid", who, "fn", u == null ? "" : u.first, "ln", u == null ? "" : u.last, "c", n,
                "pp", u != null && u.pp ? "1" : "0");
    }

    /** The matches of the fan club's club that member m saw. */
    private static int clubMatches(Store s, String m, String club) {
        int n = 0;
        for (Store.Visit v : s.visitsOf(m)) if (club.equals(v.home) || club.equals(v.away)) n++;
        return n;
    }

    /** fcID: the members with most matches of the club, visits at the ground and the previous ground, grounds, countries. */
    private static String numberOnes(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return "0";
        Store.Fanclub f = s.fanclubs.get(r.get("fcID"));
        if (f == null) return "0";
        Map<String, Object> o = new java.util.LinkedHashMap<>();
        o.put("gh1", Json.raw(best(s, f, m -> clubMatches(s, m, f.club))));
        if (!f.ground.isEmpty()) o.put("gh1g1", Json.raw(best(s, f, m -> s.groundVisits(m).getOrDefault(f.ground, 0))));
        if (!f.prevGround.isEmpty()) o.put("gh1g2", Json.raw(best(s, f, m -> s.groundVisits(m).getOrDefault(f.prevGround, 0))));
        o.put("gh1most", Json.raw(best(s, f, m -> s.groundVisits(m).size())));
        o.put("gh1mostc", Json.raw(best(s, f, m -> s.countriesVisited(m).size())));
        return Json.obj(o);
    }

    /** dbid: [{dbid, fn, ln, cc (matches of the club), ug, g1, g2, uc, pp}] of the members. */
    private static String members(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return "0";
        Store.Fanclub f = s.fanclubs.get(r.get("dbid"));
        if (f == null) return "0";
        List<Object> out = new ArrayList<>();
        for (String m : f.members) {
            Store.User u = s.users.get(m);
            if (u == null) continue;
            Map<String, Integer> g = s.groundVisits(m);
            out.add(Json.raw(Json.obj("dbid", u.id, "fn", u.first, "ln", u.last, "cc", clubMatches(s, m, f.club),
                    "ug", g.size(), "g1", g.getOrDefault(f.ground, 0), "g2", g.getOrDefault(f.prevGround, 0),
                    "uc", s.countriesVisited(m).size(), "pp", u.pp ? "1" : "0")));
        }
        return Json.arr(out);
    }

    /** My fan clubs: records "%%%" separated. */
    private static String mine(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "0";
        List<String> out = new ArrayList<>();
        for (Store.Fanclub f : r.s.fanclubsOf(u.id)) out.add(record(r.s, f));
        return out.isEmpty() ? "0" : String.join("%%%", out);
    }

    /** invCode: "0" error, "1" wrong code, "2" already a member; else the fan club (joining with process). */
    private static String code(Server.Req r, boolean join) {
        Store.User u = r.user();
        if (u == null) return "0";
        String c = r.get("invCode").trim();
        for (Store.Fanclub f : r.s.fanclubs.values()) {
            if (!f.code.equalsIgnoreCase(c)) continue;
            if (f.members.contains(u.id)) return "2";
            if (!join) return Records.clean(f.name);
            f.members.add(u.id);
            return record(r.s, f);
        }
        return "1";
    }

    /** bioID, clubID: rank/-/nationality/-/first match/-/latest match of the member with the club. */
    private static String memberBio(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return "0";
        Store.User u = s.users.get(r.get("bioID"));
        String club = r.get("clubID");
        if (u == null) return "0";
        List<Store.Visit> with = new ArrayList<>();
        for (Store.Visit v : s.visitsOf(u.id)) if (club.equals(v.home) || club.equals(v.away)) with.add(v);
        int rank = s.clubRank(club, u.id);
        String first = with.isEmpty() ? "" : bioMatch(s, with.get(0));
        String last = with.isEmpty() ? "" : bioMatch(s, with.get(with.size() - 1));
        return rank + "/-/" + u.nat + "/-/" + first + "/-/" + last;
    }

    private static String bioMatch(Store s, Store.Visit v) {
        return v.date + "%%" + Records.ground(s, v.ground) + "%%" + Records.team(s, v.home, v.homeName) + "%%"
                + Records.team(s, v.away, v.awayName) + "%%" + v.hs + "-" + v.as;
    }

    /** fcid: the photos of the members, as getpicstream2ext. */
    private static String pictures(Server.Req r) {
        Store s = r.s;
        Store.Fanclub f = s.fanclubs.get(r.get("fcid"));
        if (f == null) return "";
        List<String> out = new ArrayList<>();
        for (Store.Picture p : s.picturesNewestFirst()) {
            Store.Visit v = s.visits.get(p.visit);
            Store.User u = s.users.get(p.user);
            if (v == null || u == null || !f.members.contains(u.id)) continue;
            out.add(Records.ground(s, v.ground) + "@@" + v.date + "%%" + Records.team(s, v.home, v.homeName) + "%%"
                    + Records.team(s, v.away, v.awayName) + "@@" + Records.clean(u.first + " " + u.last) + "@@" + p.id);
        }
        return String.join("/-/", out);
    }
}
