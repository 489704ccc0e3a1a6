/*
 * Holds every record in memory in maps keyed by id, most of them LinkedHashMaps, so iteration
 * follows the seed file's order. load clears all collections, resets the id counter and reads the
 * seed resource line by line, skipping blank and "#" lines and passing each "|"-split line to
 * seed, which dispatches on the first field; a missing resource or any failing line ends in
 * IllegalStateException. Lines that point at other records (ticket, visit, picture and the user
 * lists) need those records on earlier lines, since a failed lookup there throws. Dates are
 * yyyyMMdd strings made from day offsets against today, so a reload moves them with the calendar
 * and string comparison orders them. Counts and rankings are not cached: each call rescans the
 * visits, and friendships and chats are keyed by pair(), which orders the two ids so either order
 * finds the same entry.
 */
package stubs.backend;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): the in-memory store,
 * loaded from the seed file stubs/backend/seed.txt. Counts, rankings and "who else was there" are
 * computed from the visits.
 */
final class Store {

    static final DateTimeFormatter DB = DateTimeFormatter.BASIC_ISO_DATE;

    static final class Confed {
        String id, name;
    }

    static final class Country {
        String id, iso2, name, confed;
        int nk;
    }

    static final class League {
        String id, country, name, table = "";
        int level;
        boolean women;
    }

    /** Cups and tournaments: national cups (country set) and international ones (confed set). */
    static final class Cup {
        String id, country, confed, name, code = "", qualification = "";
        boolean national, women;
    }

    static final class Club {
        String id, name, country, league, ground, twitter = "", wiki = "";
        boolean national, women;
    }

    static final class Ground {
        String id, name, country, city, address = "", wiki = "", credit = "";
        double lat, lng;
        int capacity, opened;
        String addedBy = "";
        boolean proposed;
        String description = "";
    }

    /** A match: played (scores set) or a fixture (scores -1). */
    static final class Match {
        String id, date, kickoff = "", home, away, ground, comp = "", league = "", cup = "", attendance = "", ticketUrl = "";
        String edition = "", stage = "";
        int hs = -1, as = -1;
        List<Integer> badges = new ArrayList<>();
    }

    /** A user's visit to a match (matchId set) or one added by hand (teams/ground set here). */
    static final class Visit {
        String id, user, match = "", date, ground, home, away, homeName = "", awayName = "";
        String attendance = "", notes = "", comp = "";
        int hs, as;
        long ts;
        boolean best, bestYear, prov, picture;
    }

    static final class User {
        String id, uid, email, first, last, pw, answer = "", nat = "", googleId = "", location = "";
        /** "lat,lng" the app last sent (getnearbyondate): where the session's near matches are. */
        String pos = "";
        int question;
        String created, premium = "free", favClub = "", token = "";
        List<String> favClubs = new ArrayList<>(), favGrounds = new ArrayList<>(), fixtures = new ArrayList<>();
        Set<String> blocked = new HashSet<>();
        boolean allowChat = true, pp;
    }

    static final class Request {
        String from, to;
        long ts;
    }

    static final class Message {
        String sender, text;
        long ts;
    }

    static final class Picture {
        String id, user, visit, fanclub = "";
        long ts;
    }

    static final class Fanclub {
        String id, name, shortName, club, country, ground = "", prevGround = "", code, twitter = "", web = "", admin;
        boolean blur;
        List<String> members = new ArrayList<>();
    }

    /** An edition of a cup or tournament (a season or a final tournament). */
    static final class Edition {
        String id, cup, name, host = "", host2 = "";
        int year;
    }

    static final class BadgeCat {
        int type, grid = -1, gridorder, bronze, silver, gold;
        String name, url = "", icon = "", country = "", rival1 = "", rival2 = "", club = "";
        boolean derby, retired;
    }

    /** An earned badge: type, value (count or league id) and level, on a visit. */
    static final class Badge {
        String user, date, visit = "", value = "", level = "";
        int type;
    }

    final Map<String, Confed> confeds = new LinkedHashMap<>();
    final Map<String, Country> countries = new LinkedHashMap<>();
    final Map<String, League> leagues = new LinkedHashMap<>();
    final Map<String, Cup> cups = new LinkedHashMap<>();
    final Map<String, Edition> editions = new LinkedHashMap<>();
    final Map<String, Club> clubs = new LinkedHashMap<>();
    final Map<String, Ground> grounds = new LinkedHashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final Map<String, Visit> visits = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Set<String> friends = new HashSet<>();
    final List<Request> requests = new ArrayList<>();
    final Map<String, List<Message>> chats = new TreeMap<>();
    final Map<String, Picture> pictures = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Fanclub> fanclubs = new LinkedHashMap<>();
    final Map<String, BadgeCat> badgeCats = new LinkedHashMap<>();
    final List<Badge> badges = new ArrayList<>();
    final List<String[]> news = new ArrayList<>();
    private long nextId;

    /** (Re)loads everything from the seed file. */
    void load() {
        for (Map<?, ?> m : List.of(confeds, countries, leagues, cups, editions, clubs, grounds, matches, visits, users,
                sessions, chats, pictures, images, fanclubs, badgeCats)) m.clear();
        friends.clear();
        requests.clear();
        badges.clear();
        news.clear();
        nextId = 900000;
        InputStream in = Store.class.getResourceAsStream("/stubs/backend/seed.txt");
        if (in == null) throw new IllegalStateException("backend stand-in: stubs/backend/seed.txt not on the class path");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                seed(line.split("\\|", -1));
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: bad seed line: " + e, e);
        }
    }

    private void seed(String[] f) {
        switch (f[0]) {
            case "confed": {
                Confed c = new Confed();
                c.id = f[1];
                c.name = f[2];
                confeds.put(c.id, c);
                break;
            }
            case "country": {
                Country c = new Country();
                c.id = f[1];
                c.iso2 = f[2];
                c.name = f[3];
                c.confed = f[4];
                c.nk = Integer.parseInt(f[5]);
                countries.put(c.id, c);
                break;
            }
            case "league": {
                League l = new League();
                l.id = f[1];
                l.country = f[2];
                l.level = Integer.parseInt(f[3]);
                l.women = "1".equals(f[4]);
                l.name = f[5];
                if (f.length > 6) l.table = f[6];
                leagues.put(l.id, l);
                break;
            }
            case "cup": {
                Cup c = new Cup();
                c.id = f[1];
                c.country = f[2];
                c.confed = f[3];
                c.national = "1".equals(f[4]);
                c.name = f[5];
                c.code = f.length > 6 ? f[6] : "";
                if (f.length > 7) c.qualification = f[7];
                cups.put(c.id, c);
                break;
            }
            case "edition": { // edition|id|cup|year|name|host|host2
                Edition e = new Edition();
                e.id = f[1];
                e.cup = f[2];
                e.year = Integer.parseInt(f[3]);
                e.name = f[4];
                e.host = f[5];
                e.host2 = f[6];
                editions.put(e.id, e);
                break;
            }
            case "ground": {
                Ground g = new Ground();
                g.id = f[1];
                g.country = f[2];
                g.name = f[3];
                g.city = f[4];
                g.lat = Double.parseDouble(f[5]);
                g.lng = Double.parseDouble(f[6]);
                g.capacity = Integer.parseInt(f[7]);
                g.opened = Integer.parseInt(f[8]);
                g.address = f[9];
                if (f.length > 10) g.credit = f[10];
                grounds.put(g.id, g);
                break;
            }
            case "club": {
                Club c = new Club();
                c.id = f[1];
                c.country = f[2];
                c.league = f[3];
                c.ground = f[4];
                c.name = f[5];
                if (f.length > 6) c.twitter = f[6];
                c.national = c.id.startsWith("n") || c.id.startsWith("w");
                c.women = c.id.startsWith("w");
                clubs.put(c.id, c);
                break;
            }
            case "match": { // match|id|dayOffset|HH:MM|home|away|ground|hs|as|league|cup|comp|attendance
                Match m = new Match();
                m.id = f[1];
                m.date = day(f[2]);
                m.kickoff = f[3];
                m.home = f[4];
                m.away = f[5];
                m.ground = f[6];
                m.hs = f[7].isEmpty() ? -1 : Integer.parseInt(f[7]);
                m.as = f[8].isEmpty() ? -1 : Integer.parseInt(f[8]);
                m.league = f[9];
                m.cup = f[10];
                m.comp = f[11];
                m.attendance = f[12];
                if (f.length > 14) {
                    m.edition = f[13];
                    m.stage = f[14];
                }
                matches.put(m.id, m);
                break;
            }
            case "user": { // user|id|uid|password|email|first|last|nat|question|answer|favClub|premium|createdDayOffset
                User u = new User();
                u.id = f[1];
                u.uid = f[2];
                u.pw = sha1(f[3]);
                u.email = f[4];
                u.first = f[5];
                u.last = f[6];
                u.nat = f[7];
                u.question = Integer.parseInt(f[8]);
                u.answer = f[9];
                u.favClub = f[10];
                u.premium = f[11];
                u.created = day(Integer.parseInt(f[12]));
                users.put(u.id, u);
                break;
            }
            case "crowd": { // crowd|first id|count|nat|match,match   (other users, each with these visits)
                for (int i = 0, id = Integer.parseInt(f[1]); i < Integer.parseInt(f[2]); i++, id++) {
                    seed(new String[]{"user", "" + id, "hopper" + id, "hopper" + id, "hopper" + id + "@example.org",
                            "Hopper", "" + id, f[3], "0", "", "", "free", "-30"});
                    String[] ms = f[4].split(",");
                    for (int k = 0; k < ms.length; k++) seed(new String[]{"visit", "" + (id * 10 + k), "" + id, ms[k], ""});
                }
                break;
            }
            case "ticket": // ticket|match|ticket page
                matches.get(f[1]).ticketUrl = f[2];
                break;
            case "google":
                users.get(f[1]).googleId = f[2];
                break;
            case "session": // session|userId|sid
                sessions.put(f[2], f[1]);
                break;
            case "favclubs":
                users.get(f[1]).favClubs.addAll(List.of(f[2].split(",")));
                break;
            case "favgrounds":
                users.get(f[1]).favGrounds.addAll(List.of(f[2].split(",")));
                break;
            case "myfixtures":
                users.get(f[1]).fixtures.addAll(List.of(f[2].split(",")));
                break;
            case "visit": { // visit|id|user|match|notes
                Match m = matches.get(f[3]);
                Visit v = visitOf(f[2], m);
                v.id = f[1];
                v.notes = f[4];
                v.ts = dateMs(v.date) + 20 * 3600000L;
                v.prov = m.hs < 0;
                visits.put(v.id, v);
                break;
            }
            case "picture": { // picture|visit|minutesAgo
                Visit v = visits.get(f[1]);
                v.picture = true;
                Picture p = new Picture();
                p.id = v.id;
                p.visit = v.id;
                p.user = v.user;
                p.ts = now() - Long.parseLong(f[2]) * 60000L;
                pictures.put(p.id, p);
                break;
            }
            case "badge": { // badge|user|type|value|level|visit
                Badge b = new Badge();
                b.user = f[1];
                b.type = Integer.parseInt(f[2]);
                b.value = f[3];
                b.level = f[4];
                b.visit = f[5];
                Visit v = visits.get(b.visit);
                b.date = v != null ? v.date : today();
                badges.add(b);
                break;
            }
            case "friend":
                friends.add(pair(f[1], f[2]));
                break;
            case "request": {
                Request q = new Request();
                q.from = f[1];
                q.to = f[2];
                q.ts = now();
                requests.add(q);
                break;
            }
            case "message": { // message|from|to|minutesAgo|text
                Message m = new Message();
                m.sender = f[1];
                m.ts = now() - Long.parseLong(f[3]) * 60000L;
                m.text = f[4];
                chats.computeIfAbsent(pair(f[1], f[2]), k -> new ArrayList<>()).add(m);
                break;
            }
            case "fanclub": { // fanclub|id|club|country|name|short|code|admin|members[|blur]
                Fanclub c = new Fanclub();
                c.id = f[1];
                c.club = f[2];
                c.country = f[3];
                c.name = f[4];
                c.shortName = f[5];
                c.code = f[6];
                c.admin = f[7];
                c.members.addAll(List.of(f[8].split(",")));
                c.blur = f.length > 9 && "1".equals(f[9]);
                Club club = clubs.get(c.club);
                if (club != null) c.ground = club.ground;
                fanclubs.put(c.id, c);
                break;
            }
            case "badgecat": { // badgecat|type|grid|gridorder|derby|name|country|rival1|rival2
                BadgeCat b = new BadgeCat();
                b.type = Integer.parseInt(f[1]);
                b.grid = Integer.parseInt(f[2]);
                b.gridorder = Integer.parseInt(f[3]);
                b.derby = "1".equals(f[4]);
                b.name = f[5];
                b.country = f[6];
                b.rival1 = f[7];
                b.rival2 = f[8];
                if (f.length > 12) {
                    b.club = f[9];
                    b.bronze = Integer.parseInt(f[10]);
                    b.silver = Integer.parseInt(f[11]);
                    b.gold = Integer.parseInt(f[12]);
                }
                b.retired = f.length > 13 && "1".equals(f[13]);
                badgeCats.put(String.valueOf(b.type), b);
                break;
            }
            case "news": // news|type|code|dayOffset|countryID|text
                news.add(new String[]{f[1], f[2], day(Integer.parseInt(f[3])), f[4], f[5]});
                break;
            default:
                throw new IllegalArgumentException(f[0]);
        }
    }

    // ---- helpers ----

    static String day(int offset) {
        return LocalDate.now().plusDays(offset).format(DB);
    }

    /** A seed date: day offset ("-3") or years back ("-1y" = this day a year ago). */
    static String day(String offset) {
        if (offset.endsWith("y")) return LocalDate.now().plusYears(Integer.parseInt(offset.substring(0, offset.length() - 1))).format(DB);
        return day(Integer.parseInt(offset));
    }

    /** Epoch ms of a yyyyMMdd date, local midnight. */
    static long dateMs(String d) {
        return LocalDate.parse(d, DB).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String today() {
        return day(0);
    }

    static long now() {
        return new java.util.Date().getTime();
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
    }

    static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(text.getBytes(StandardCharsets.ISO_8859_1))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new visit of user u to match m (copying the match's teams, ground, date and score). */
    Visit visitOf(String u, Match m) {
        Visit v = new Visit();
        v.user = u;
        v.match = m.id;
        v.date = m.date;
        v.ground = m.ground;
        v.home = m.home;
        v.away = m.away;
        v.hs = Math.max(m.hs, 0);
        v.as = Math.max(m.as, 0);
        v.attendance = m.attendance;
        v.comp = m.comp;
        v.ts = now();
        return v;
    }

    // ---- users and sessions ----

    User session(String userId, String sid) {
        if (userId == null || sid == null || sid.isEmpty()) return null;
        String u = sessions.get(sid);
        return u != null && u.equals(userId) ? users.get(u) : null;
    }

    String newSession(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.id);
        return sid;
    }

    User userByUid(String uid) {
        for (User u : users.values()) if (u.uid.equalsIgnoreCase(uid)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User userByGoogle(String gid) {
        if (gid == null || gid.isEmpty()) return null;
        for (User u : users.values()) if (u.googleId.equals(gid)) return u;
        return null;
    }

    boolean areFriends(String a, String b) {
        return friends.contains(pair(a, b));
    }

    List<String> friendsOf(String u) {
        List<String> out = new ArrayList<>();
        for (String p : friends) {
            String[] ab = p.split(":");
            if (ab[0].equals(u)) out.add(ab[1]);
            else if (ab[1].equals(u)) out.add(ab[0]);
        }
        out.sort(null);
        return out;
    }

    // ---- visits and what is computed from them ----

    List<Visit> visitsOf(String u) {
        List<Visit> out = new ArrayList<>();
        for (Visit v : visits.values()) if (v.user.equals(u)) out.add(v);
        out.sort(Comparator.comparing((Visit v) -> v.date).thenComparing(v -> v.id));
        return out;
    }

    /** ground id -> number of visits, for user u. */
    Map<String, Integer> groundVisits(String u) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Visit v : visitsOf(u)) out.merge(v.ground, 1, Integer::sum);
        return out;
    }

    /** club id -> times seen, for user u. */
    Map<String, Integer> clubVisits(String u) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Visit v : visitsOf(u)) {
            if (v.home != null && !v.home.isEmpty()) out.merge(v.home, 1, Integer::sum);
            if (v.away != null && !v.away.isEmpty()) out.merge(v.away, 1, Integer::sum);
        }
        return out;
    }

    /** "year:count,year:count", newest year first. */
    String matchesPerYear(String u) {
        TreeMap<String, Integer> years = new TreeMap<>(Comparator.reverseOrder());
        for (Visit v : visitsOf(u)) years.merge(v.date.substring(0, 4), 1, Integer::sum);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : years.entrySet()) out.add(e.getKey() + ":" + e.getValue());
        return String.join(",", out);
    }

    /** Leagues whose grounds (byClubs false) or clubs (true) user u has all visited/seen. */
    List<String> completeLeagues(String u, boolean byClubs) {
        Set<String> seen = byClubs ? clubVisits(u).keySet() : groundVisits(u).keySet();
        List<String> out = new ArrayList<>();
        for (League l : leagues.values()) {
            boolean any = false, all = true;
            for (Club c : clubs.values()) {
                if (!l.id.equals(c.league)) continue;
                String key = byClubs ? c.id : c.ground;
                if (key == null || key.isEmpty()) continue;
                any = true;
                all &= seen.contains(key);
            }
            if (any && all) out.add(l.id);
        }
        return out;
    }

    List<Integer> badgeTypes(String u) {
        List<Integer> out = new ArrayList<>();
        for (Badge b : badges) if (b.user.equals(u) && !out.contains(b.type)) out.add(b.type);
        return out;
    }

    List<Fanclub> fanclubsOf(String u) {
        List<Fanclub> out = new ArrayList<>();
        for (Fanclub f : fanclubs.values()) if (f.members.contains(u)) out.add(f);
        return out;
    }

    /** The club user u saw most: [clubId, count], or null. */
    String[] mostSeenClub(String u) {
        String best = null;
        int n = 0;
        for (Map.Entry<String, Integer> e : clubVisits(u).entrySet()) {
            if (e.getValue() > n) {
                best = e.getKey();
                n = e.getValue();
            }
        }
        return best == null ? null : new String[]{best, String.valueOf(n)};
    }

    Set<String> countriesVisited(String u) {
        Set<String> out = new HashSet<>();
        for (String g : groundVisits(u).keySet()) {
            Ground gr = grounds.get(g);
            if (gr != null) out.add(gr.country);
        }
        return out;
    }

    /** Other users who visited match m. */
    List<String> usersAt(String matchId, String except) {
        List<String> out = new ArrayList<>();
        if (matchId == null || matchId.isEmpty()) return out;
        for (Visit v : visits.values())
            if (matchId.equals(v.match) && !v.user.equals(except) && !out.contains(v.user)) out.add(v.user);
        return out;
    }

    /** Users ranked by how often they saw club c (most first): [userId, count]. */
    List<String[]> clubRanking(String c) {
        List<String[]> out = new ArrayList<>();
        for (User u : users.values()) {
            Integer n = clubVisits(u.id).get(c);
            if (n != null && n > 0) out.add(new String[]{u.id, String.valueOf(n)});
        }
        out.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return out;
    }

    /** 1-based rank of user u among the supporters of club c, by times seen; 0 = not ranked. */
    int clubRank(String c, String u) {
        List<String[]> r = clubRanking(c);
        for (int i = 0; i < r.size(); i++) if (r.get(i)[0].equals(u)) return i + 1;
        return 0;
    }

    /** Users ranked by visits at ground g (most first): [userId, count]. */
    List<String[]> groundRanking(String g) {
        List<String[]> out = new ArrayList<>();
        for (User u : users.values()) {
            Integer n = groundVisits(u.id).get(g);
            if (n != null && n > 0) out.add(new String[]{u.id, String.valueOf(n)});
        }
        out.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        return out;
    }

    List<Match> fixturesFrom(String fromDate, String toDate) {
        List<Match> out = new ArrayList<>();
        for (Match m : matches.values())
            if (m.hs < 0 && m.date.compareTo(fromDate) >= 0 && m.date.compareTo(toDate) <= 0) out.add(m);
        out.sort(Comparator.comparing((Match m) -> m.date).thenComparing(m -> m.kickoff));
        return out;
    }

    /** Badge types a match counts for: the derbies between its two teams. */
    List<Integer> matchBadges(Match m) {
        List<Integer> out = new ArrayList<>(m.badges);
        for (BadgeCat b : badgeCats.values()) {
            if (b.derby && (b.rival1.equals(m.home) && b.rival2.equals(m.away) || b.rival1.equals(m.away) && b.rival2.equals(m.home))
                    && !out.contains(b.type)) out.add(b.type);
        }
        return out;
    }

    /** The match played on date at ground between home and away, if the store has it. */
    Match findMatch(String date, String ground, String home, String away) {
        for (Match m : matches.values()) {
            if (m.date.equals(date) && m.home.equals(home) && m.away.equals(away) && (ground == null || ground.isEmpty() || m.ground.equals(ground))) return m;
        }
        return null;
    }

    Visit visitOfUserAt(String u, String matchId) {
        for (Visit v : visits.values()) if (v.user.equals(u) && matchId.equals(v.match)) return v;
        return null;
    }

    List<Picture> picturesNewestFirst() {
        List<Picture> out = new ArrayList<>(pictures.values());
        out.sort((a, b) -> Long.compare(b.ts, a.ts));
        return out;
    }

    byte[] picture(String fileName) {
        return images.get(fileName);
    }

    /** Distance in metres between two positions. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
