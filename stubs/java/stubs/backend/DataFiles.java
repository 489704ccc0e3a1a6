package stubs.backend;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the backend stand-in: the static .data files, produced from the store. Files the app
 * passes through GroundhopperApplication.decrypt are Base64 of UTF-8 text; the others (parsed by
 * their screens as they come) plain text.
 */
final class DataFiles {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private DataFiles() {
    }

    /** The file's content, or null for an unknown file. */
    static String produce(String name, Store s) {
        String base = name.substring(0, name.length() - ".data".length());
        if (base.equals("newfixtures")) return newFixtures(s);
        if (base.equals("picsext")) return pictures(s);
        if (base.equals("adfixext")) return Fixtures.derbyFile(s);
        if (base.startsWith("bcats")) return Badges.categories(s);
        if (base.equals("statsext")) return Stats.file(s);
        if (base.startsWith("atopext")) return Stats.numberOnes(s, base.substring("atopext".length()));
        if (base.startsWith("tournext")) return Tournaments.file(s, base.substring("tournext".length()));
        if (base.startsWith("tourn")) return Tournaments.file(s, base.substring("tourn".length()));
        if (base.startsWith("fxclbticket")) return Fixtures.dayFile(s, base.substring("fxclbticket".length()));
        if (base.startsWith("lg_") || base.startsWith("jplg_")) {
            String[] p = base.substring(base.indexOf('_') + 1).split("_");
            return p.length == 2 ? encode(league(s, p[0], p[1])) : null;
        }
        if (base.startsWith("100_")) return encode(largest(s, base.substring(4), 100));
        if (base.matches("confed[0-6]")) return encode(largestOfConfed(s, Integer.parseInt(base.substring(6))));
        if (s.countries.containsKey(base)) return encode(otherGrounds(s, base));
        return null;
    }

    static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The fixture updates tab: uid@@msg@@code@@date@@timestamp@@countryID@@text, "/-/" separated. */
    private static String newFixtures(Store s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        for (String[] n : s.news) {
            String stamp = Instant.ofEpochMilli(Store.dateMs(n[2]) + 12 * 3600000L + (i++) * 60000L)
                    .atZone(ZoneId.systemDefault()).format(STAMP);
            out.add("0@@" + n[0] + "@@" + n[1] + "@@" + n[2] + "@@" + stamp + "@@" + n[3] + "@@" + Records.clean(n[4]));
        }
        return String.join("/-/", out);
    }

    /**
     * The photo stream: ground@@date%%home%%away@@uploader name@@photo id@@uploader id, newest
     * first, "/-/" separated.
     */
    private static String pictures(Store s) {
        List<String> out = new ArrayList<>();
        for (Store.Picture p : s.picturesNewestFirst()) {
            Store.Visit v = s.visits.get(p.visit);
            Store.User u = s.users.get(p.user);
            if (v == null || u == null) continue;
            out.add(Records.ground(s, v.ground) + "@@" + v.date + "%%" + Records.team(s, v.home, v.homeName)
                    + "%%" + Records.team(s, v.away, v.awayName) + "@@" + Records.clean(u.first + " " + u.last)
                    + "@@" + p.id + "@@" + u.id);
        }
        return String.join("/-/", out);
    }

    /** A league's clubs (league 99: the country's clubs without a league), records "::" separated. */
    static String league(Store s, String country, String league) {
        List<String> out = new ArrayList<>();
        for (Store.Club c : s.clubs.values()) {
            if (c.national || !country.equals(c.country)) continue;
            boolean none = c.league == null || c.league.isEmpty() || !s.leagues.containsKey(c.league);
            if (league.equals("99") ? none : league.equals(c.league)) out.add(Records.club(s, c.id));
        }
        return String.join("::", out);
    }

    /** The country's grounds no club plays at, records "/-/" separated. */
    static String otherGrounds(Store s, String country) {
        Set<String> used = new HashSet<>();
        for (Store.Club c : s.clubs.values()) if (!c.national && c.ground != null) used.add(c.ground);
        List<String> out = new ArrayList<>();
        for (Store.Ground g : s.grounds.values()) {
            if (g.country.equals(country) && !used.contains(g.id) && !g.proposed) out.add(Records.ground(s, g.id));
        }
        return String.join("/-/", out);
    }

    /** The largest grounds of a confederation (6 = the world), records "@" separated, largest first. */
    static String largestOfConfed(Store s, int confed) {
        List<Store.Ground> l = new ArrayList<>();
        for (Store.Ground g : s.grounds.values()) {
            Store.Country c = s.countries.get(g.country);
            if (!g.proposed && c != null && (confed == 6 || c.confed.equals(String.valueOf(confed)))) l.add(g);
        }
        l.sort((a, b) -> b.capacity - a.capacity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.size() && i < 100; i++) out.add(Records.ground(s, l.get(i).id));
        return String.join("@", out);
    }

    /** The largest grounds of a country ("" = all), records with capacity "@" separated. */
    static String largest(Store s, String country, int max) {
        List<Store.Ground> l = new ArrayList<>();
        for (Store.Ground g : s.grounds.values()) {
            if (!g.proposed && (country.isEmpty() || g.country.equals(country))) l.add(g);
        }
        l.sort((a, b) -> b.capacity - a.capacity);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.size() && i < max; i++) out.add(Records.ground(s, l.get(i).id));
        return String.join("@", out);
    }
}
