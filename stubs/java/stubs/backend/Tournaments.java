package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): cups and tournaments:
 * the editions of a tournament, an edition's grounds and matches, which of them I have been to.
 * Replies as TournamentListActivity, TournamentsActivity and TournamentMatchActivity parse them.
 */
final class Tournaments {

    private Tournaments() {
    }

    static void register() {
        Server.route("/gettournaments2", r -> editions(r, true));
        Server.route("/gettournaments3", r -> editions(r, false));
        Server.route("/checktournvisits", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            List<String> out = new ArrayList<>();
            for (String id : Account.list(r.get("mids"))) {
                String mid = id.trim().replace("h", "");
                if (r.s.visitOfUserAt(u.id, mid) != null) out.add(id.trim());
            }
            return String.join(",", out);
        });
    }

    private static List<Store.Match> matchesOf(Store s, String edition) {
        List<Store.Match> out = new ArrayList<>();
        for (Store.Match m : s.matches.values()) if (edition.equals(m.edition)) out.add(m);
        out.sort((a, b) -> a.date.compareTo(b.date));
        return out;
    }

    /**
     * tment (the tournament list key, e.g. em, or a cup id): its editions {id: [name, year, host,
     * host2, grounds]}; gettournaments3 sends the edition id instead of the grounds.
     */
    private static String editions(Server.Req r, boolean withGrounds) {
        Store s = r.s;
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        String t = r.get("tment");
        Map<String, Object> out = new LinkedHashMap<>();
        for (Store.Edition e : s.editions.values()) {
            Store.Cup c = s.cups.get(e.cup);
            if (c == null || !(t.equalsIgnoreCase(c.code) || t.equals(c.id))) continue;
            String last;
            if (withGrounds) {
                Set<String> g = new LinkedHashSet<>();
                for (Store.Match m : matchesOf(s, e.id)) g.add(Records.ground(s, m.ground));
                last = String.join("@", g);
            } else {
                last = e.id;
            }
            out.put(e.id, Records.array(List.of(Records.clean(e.name), String.valueOf(e.year), e.host, e.host2, last)));
        }
        return Json.obj(out);
    }

    /**
     * An edition's file: its grounds ("@@" separated) -@--@- its matches ("/-/" separated):
     * id@@date@@home@@away@@stage@@ground@@hs@@as (played, id "h<id>") or ...@@kickoff (fixture, "f<id>").
     */
    static String file(Store s, String edition) {
        List<Store.Match> ms = matchesOf(s, edition);
        if (ms.isEmpty()) return null;
        Set<String> g = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        for (Store.Match m : ms) {
            g.add(Records.ground(s, m.ground));
            boolean nat = Records.national(s, m.home);
            String stage = (nat ? (m.home.startsWith("w") ? "w|" : "n|") : "") + Records.clean(m.stage.isEmpty() ? Records.compName(s, m) : m.stage);
            String head = (m.hs >= 0 ? "h" : "f") + m.id + "@@" + m.date + "@@" + Records.listTeam(s, m.home) + "@@"
                    + Records.listTeam(s, m.away) + "@@" + stage + "@@" + m.ground;
            out.add(m.hs >= 0 ? head + "@@" + m.hs + "@@" + m.as : head + "@@" + m.kickoff);
        }
        return String.join("@@", g) + "-@--@-" + String.join("/-/", out);
    }
}
