package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): people: profiles, friend
 * requests, user search, friends' stats, chat channels and messages, the photo stream. Replies as
 * OtherUserActivity, AddFriendsActivity, FriendStatsActivity, MessagesActivity, ChatActivity and
 * PicStreamFragment parse them.
 */
final class People {

    private People() {
    }

    static void register() {
        Server.route("/userbio7ext", People::profile);
        Server.route("/requestfriend", People::request);
        Server.route("/removefriend", r -> {
            Store.User u = r.user();
            if (u == null) return Server.AUTH_ERROR;
            r.s.friends.remove(Store.pair(u.id, r.get("gFriendDBID")));
            r.s.requests.removeIf(q -> q.from.equals(u.id) && q.to.equals(r.get("gFriendDBID")));
            return "ok";
        });
        Server.route("/confirmfriend", r -> answer(r, true));
        Server.route("/declinefriend", r -> answer(r, false));
        Server.route("/searchusers", People::search);
        Server.route("/loadfriendstats", People::friendStats);
        Server.route("/getmessages", People::messages);
        Server.route("/setallowchat", r -> {
            Store.User u = r.s.users.get(r.get("gUserDBID"));
            if (u == null) return "error";
            u.allowChat = !"0".equals(r.get("allow"));
            return "ok";
        });
        Server.route("/senddirectchatmessage", People::send);
        Server.route("/blockuser", r -> block(r, true));
        Server.route("/unblockuser", r -> block(r, false));
        Server.route("/getpicstream2ext", People::pictureStream);
    }

    /** A match as the profile shows it: date%%ground%%home%%away%%h-a%%visitID%%competition. */
    static String match(Store s, Store.Visit v) {
        if (v == null) return "";
        return v.date + "%%" + Records.ground(s, v.ground) + "%%" + Records.team(s, v.home, v.homeName) + "%%"
                + Records.team(s, v.away, v.awayName) + "%%" + v.hs + "-" + v.as + "%%" + v.id + "%%" + Records.clean(v.comp);
    }

    /** The other user of a channel "a:b", or "". */
    static String other(String channel, String me) {
        String[] p = channel.split(":");
        if (p.length != 2) return "";
        return p[0].equals(me) ? p[1] : p[1].equals(me) ? p[0] : "";
    }

    /** Who blocked the chat between a and b ("0" = nobody). */
    static String blocker(Store s, String a, String b) {
        Store.User ua = s.users.get(a), ub = s.users.get(b);
        if (ua != null && ua.blocked.contains(b)) return a;
        if (ub != null && ub.blocked.contains(a)) return b;
        return "0";
    }

    /** bioID: the user's profile, counts, rank, latest/best/first match, badges and chat state. */
    private static String profile(Server.Req r) {
        Store s = r.s;
        Store.User me = r.user();
        if (me == null) return Server.AUTH_ERROR;
        Store.User u = s.users.get(r.get("bioID"));
        if (u == null) return "";
        List<Store.Visit> v = s.visitsOf(u.id);
        Store.Visit best = null;
        List<String> bmy = new ArrayList<>();
        for (Store.Visit x : v) {
            if (x.best) best = x;
            if (x.bestYear) bmy.add(x.id + ":" + x.date.substring(0, 4));
        }
        int rank = u.favClub.isEmpty() ? 0 : s.clubRank(u.favClub, u.id);
        int pics = 0;
        for (Store.Picture p : s.pictures.values()) if (p.user.equals(u.id)) pics++;
        int fix = 0;
        for (String f : u.fixtures) {
            Store.Match m = s.matches.get(f);
            if (m != null && m.date.compareTo(Store.today()) >= 0) fix++;
        }
        // haschat: the user takes part in chat at all (has a conversation with anyone)
        boolean chats = false;
        for (String ch : s.chats.keySet()) chats |= List.of(ch.split(":")).contains(u.id);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("fn", u.first);
        o.put("ln", u.last);
        o.put("uid", u.uid);
        o.put("mc", v.size());
        o.put("cc", s.countriesVisited(u.id).size());
        o.put("gc", s.groundVisits(u.id).size());
        o.put("nat", u.nat);
        o.put("rank", rank > 0 ? Records.team(s, u.favClub, "") + "," + rank : "");
        o.put("piccount", pics);
        o.put("pp", u.pp ? "1" : "0");
        o.put("myfixes", fix);
        o.put("last3", v.isEmpty() ? "" : match(s, v.get(v.size() - 1)));
        o.put("bestever", match(s, best));
        o.put("firstever", v.isEmpty() ? "" : match(s, v.get(0)));
        o.put("bmy", String.join(",", bmy));
        o.put("badgelist", Session.join(s.badgeTypes(u.id)));
        o.put("allowchat", u.allowChat ? "1" : "0");
        o.put("blocked", blocker(s, me.id, u.id).equals("0") ? "0" : "1");
        o.put("haschat", chats ? "1" : "0");
        return Json.obj(o);
    }

    /** gFriendDBID: a friend request (accepted at once when the other user had asked me). */
    private static String request(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String to = r.get("gFriendDBID");
        if (!r.s.users.containsKey(to) || to.equals(u.id)) return "error: no such user";
        if (r.s.areFriends(u.id, to)) return "ok";
        for (Store.Request q : r.s.requests) {
            if (q.from.equals(to) && q.to.equals(u.id)) {
                r.s.requests.remove(q);
                r.s.friends.add(Store.pair(u.id, to));
                return "ok";
            }
            if (q.from.equals(u.id) && q.to.equals(to)) return "ok";
        }
        Store.Request q = new Store.Request();
        q.from = u.id;
        q.to = to;
        q.ts = Store.now();
        r.s.requests.add(q);
        return "ok";
    }

    /** gFriendDBID: accept or decline that user's request to me. */
    private static String answer(Server.Req r, boolean accept) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String from = r.get("gFriendDBID");
        boolean had = r.s.requests.removeIf(q -> q.from.equals(from) && q.to.equals(u.id));
        if (!had) return accept ? "error: no such request" : "none";
        if (accept) r.s.friends.add(Store.pair(u.id, from));
        return "ok";
    }

    /** searchString: users whose user id or name contains it {id: [id, first, last]}. */
    private static String search(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        String q = r.get("searchString").trim().toLowerCase();
        Map<String, Object> out = new LinkedHashMap<>();
        if (q.isEmpty()) return "{}";
        for (Store.User o : r.s.users.values()) {
            if (o == u) continue;
            String all = (o.uid + " " + o.first + " " + o.last).toLowerCase();
            if (all.contains(q) || (o.first + " " + o.last).toLowerCase().contains(q)) {
                out.put(o.id, Records.array(List.of(o.id, Records.clean(o.first).replace("\"", ""), Records.clean(o.last).replace("\"", ""))));
            }
        }
        return Json.obj(out);
    }

    /** My friends' totals {friendID: "grounds,matches,countries"}. */
    private static String friendStats(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : r.s.friendsOf(u.id)) {
            out.put(f, r.s.groundVisits(f).size() + "," + r.s.visitsOf(f).size() + "," + r.s.countriesVisited(f).size());
        }
        return Json.obj(out);
    }

    /**
     * channels ("a:b-lastSeenMs,..."): the newer messages of those channels
     * {"a:b": {cp, fn, ln, b, msgs: ["{sid, ts, msg}", ...]}}; "" when none of them is mine.
     */
    private static String messages(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return "error: " + Server.AUTH_ERROR;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String e : Account.list(r.get("channels"))) {
            int dash = e.lastIndexOf('-');
            String ch = dash > 0 ? e.substring(0, dash) : e;
            long since = 0;
            try {
                since = dash > 0 ? Long.parseLong(e.substring(dash + 1)) : 0;
            } catch (NumberFormatException ex) {
                since = 0;
            }
            String cp = other(ch, u.id);
            Store.User o = s.users.get(cp);
            if (o == null) continue;
            List<String> msgs = new ArrayList<>();
            for (Store.Message m : s.chats.getOrDefault(Store.pair(u.id, cp), List.of())) {
                if (m.ts <= since) continue;
                msgs.add(Json.obj("sid", m.sender, "ts", String.valueOf(m.ts), "msg", m.text).replace("'", "\\u0027"));
            }
            out.put(Store.pair(u.id, cp), Json.raw(Json.obj("cp", cp, "fn", o.first, "ln", o.last,
                    "b", blocker(s, u.id, cp), "msgs", msgs)));
        }
        return out.isEmpty() ? "" : Json.obj(out);
    }

    /** recpid, channelID, msg: "ok <channelID> <time ms>"; refused when blocked or not allowed. */
    private static String send(Server.Req r) {
        Store s = r.s;
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        Store.User to = s.users.get(r.get("recpid"));
        String text = r.get("msg").trim();
        if (to == null || text.isEmpty()) return "error";
        if (!blocker(s, u.id, to.id).equals("0")) return "blocked";
        if (!to.allowChat && !s.areFriends(u.id, to.id)) return "friendsonly";
        Store.Message m = new Store.Message();
        m.sender = u.id;
        m.text = text;
        m.ts = Store.now();
        String ch = Store.pair(u.id, to.id);
        s.chats.computeIfAbsent(ch, k -> new ArrayList<>()).add(m);
        return "ok " + ch + " " + m.ts;
    }

    /** channelID: I block (or unblock) the other user of the channel. */
    private static String block(Server.Req r, boolean on) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        String other = other(r.get("channelID"), u.id);
        if (other.isEmpty()) return "error: no such channel";
        if (on) u.blocked.add(other);
        else u.blocked.remove(other);
        return "ok";
    }

    /** offset: the next 20 photos, newest first: ground@@date%%home%%away@@name@@photo, "/-/" separated. */
    private static String pictureStream(Server.Req r) {
        Store s = r.s;
        if (r.user() == null) return "error: " + Server.AUTH_ERROR;
        List<String> out = new ArrayList<>();
        List<Store.Picture> all = s.picturesNewestFirst();
        int of = Account.num(r.get("offset"));
        for (int i = of; i < all.size() && i < of + 20; i++) {
            Store.Picture p = all.get(i);
            Store.Visit v = s.visits.get(p.visit);
            Store.User u = s.users.get(p.user);
            if (v == null || u == null) continue;
            out.add(Records.ground(s, v.ground) + "@@" + v.date + "%%" + Records.team(s, v.home, v.homeName) + "%%"
                    + Records.team(s, v.away, v.awayName) + "@@" + Records.clean(u.first + " " + u.last) + "@@" + p.id);
        }
        return String.join("/-/", out);
    }
}
