package stubs.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend stand-in: the record formats the app's GroundhopperApplication parses
 * (ground, club, fixture and match visit records, fields in the order its parsers read them).
 */
final class Records {

    private Records() {
    }

    /** dbID|name|countryDBID|latitude|longitude|capacity|city|demolished */
    static String ground(Store s, String id) {
        Store.Ground g = s.grounds.get(id);
        if (g == null) return id == null ? "" : id;
        return g.id + "|" + clean(g.name) + "|" + g.country + "|" + g.lat + "|" + g.lng + "|" + g.capacity
                + "|" + clean(g.city) + "|0";
    }

    /** Club: dbID|name|countryDBID|leagueDBID|groundRecord; national team: n<nk>|name; added: a<n>|name. */
    static String club(Store s, String id) {
        if (id == null) return "";
        Store.Club c = s.clubs.get(id);
        if (c == null) return id;
        if (c.national) return c.id + "|" + clean(c.name);
        if (c.id.startsWith("a")) return c.id + "|" + clean(c.name);
        String g = c.ground == null || c.ground.isEmpty() ? "" : "|" + ground(s, c.ground);
        return c.id + "|" + clean(c.name) + "|" + c.country + "|" + (c.league == null ? "" : c.league) + g;
    }

    static boolean national(Store s, String clubId) {
        Store.Club c = s.clubs.get(clubId);
        return c != null && c.national;
    }

    /** The competition as fixtures carry it: "n|Name" (men's) / "w|Name" for national teams. */
    static String comp(Store s, Store.Match m) {
        String name = compName(s, m);
        if (national(s, m.home)) return (m.home.startsWith("w") ? "w|" : "n|") + name;
        return name;
    }

    static String compName(Store s, Store.Match m) {
        if (m.comp != null && !m.comp.isEmpty()) return clean(m.comp);
        Store.League l = s.leagues.get(m.league);
        if (l != null) return clean(l.name);
        Store.Cup c = s.cups.get(m.cup);
        return c == null ? "" : clean(c.name);
    }

    /** Ticket field: always there (lists asked with ticket=1), only before badge types, never (badges from index 7). */
    static final int TICKET = 2, TICKET_IF_BADGES = 1, NO_TICKET = 0;

    static List<String> fixtureFields(Store s, Store.Match m, boolean ticket) {
        return fixtureFields(s, m, ticket ? TICKET : TICKET_IF_BADGES);
    }

    /** The fixture's fields: date, home, away, kickoff, fixtureID, competition, ground[, ticket][, badge types]. */
    static List<String> fixtureFields(Store s, Store.Match m, int ticket) {
        List<String> f = new ArrayList<>();
        f.add(m.date);
        f.add(listTeam(s, m.home));
        f.add(listTeam(s, m.away));
        f.add(m.kickoff == null || m.kickoff.isEmpty() ? "00:00" : m.kickoff);
        f.add(m.id);
        f.add(comp(s, m));
        f.add(ground(s, m.ground));
        List<Integer> badges = s.matchBadges(m);
        if (ticket == TICKET || ticket == TICKET_IF_BADGES && !badges.isEmpty()) f.add(m.ticketUrl.isEmpty() ? "0" : "1");
        for (int i = 0; i < badges.size() && i < 2; i++) f.add(String.valueOf(badges.get(i)));
        return f;
    }

    /**
     * A team in the fixture and match lists: a national team by its number (the list's
     * competition "n|Name" gives the prefix), a club by its record.
     */
    static String listTeam(Store s, String id) {
        return national(s, id) ? id.substring(1) : club(s, id);
    }

    /** A played match as the match list replies carry it: date, home, away, hs, as, comp[, ground][, registered]. */
    static String matchArray(Store s, Store.Match m, boolean withGround, boolean registered) {
        List<String> f = new ArrayList<>();
        f.add(m.date);
        f.add(listTeam(s, m.home));
        f.add(listTeam(s, m.away));
        f.add(String.valueOf(Math.max(m.hs, 0)));
        f.add(String.valueOf(Math.max(m.as, 0)));
        f.add(comp(s, m));
        if (withGround) f.add(ground(s, m.ground));
        if (registered) f.add("1");
        return array(f);
    }

    /** The text of a JSON array of strings. */
    static String array(List<String> fields) {
        List<String> q = new ArrayList<>();
        for (String x : fields) q.add(Json.str(x));
        return "[" + String.join(",", q) + "]";
    }

    /** Fixture string: fields joined by "@@". */
    static String fixture(Store s, Store.Match m, boolean ticket) {
        return String.join("@@", fixtureFields(s, m, ticket));
    }

    /** A fixture as the JSON list replies carry it: the text of a JSON array of strings. */
    static String fixtureArray(Store s, Store.Match m, boolean ticket) {
        return array(fixtureFields(s, m, ticket));
    }

    static String team(Store s, String id, String name) {
        if (id == null || id.isEmpty()) return "";
        if (id.startsWith("a")) return id + "|" + clean(name);
        if (national(s, id)) return id;
        return club(s, id);
    }

    static String teamName(Store s, String id, String name) {
        Store.Club c = s.clubs.get(id);
        return c != null ? c.name : name == null ? "" : name;
    }

    /** The match visit record (JSON object). */
    static String visit(Store s, Store.Visit v) {
        List<String> b = new ArrayList<>();
        for (Store.Badge x : s.badges) if (v.id.equals(x.visit)) b.add(x.type + "#" + x.value + "#" + x.level);
        return Json.obj("mvid", v.id, "mid", v.match, "date", v.date, "g", ground(s, v.ground),
                "h", team(s, v.home, v.homeName), "a", team(s, v.away, v.awayName),
                "hn", teamName(s, v.home, v.homeName), "an", teamName(s, v.away, v.awayName),
                "hs", v.hs, "as", v.as, "att", v.attendance, "comp", v.comp, "info", v.notes,
                "pic", v.picture ? "1" : "0", "badges", String.join(",", b), "ts", v.ts, "yt", "",
                "prov", v.prov ? "1" : "0");
    }

    /** Text without the record separators. */
    static String clean(String t) {
        if (t == null) return "";
        return t.replace("|", " ").replace("@", " ").replace("%%", "%").replace("/-/", "-").replace("::", ":")
                .replace(",", " ").trim();
    }
}
