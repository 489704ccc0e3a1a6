package stubs.backend;

import java.util.List;

/**
 * Part of the backend stand-in (the app's backend servers can't be had): the account endpoints
 * (log in, profile creation and checks, Google id check and link, profile update, subscription
 * status, password reset page). Replies are those LoginActivity, FBLoginActivity,
 * CreateProfileActivity, EditProfileActivity, SubscriptionActivity and UserDrawerActivity parse.
 */
final class Account {

    private Account() {
    }

    static void register() {
        Server.route("/loginuserext", Account::login);
        Server.route("/loginuser2ext", Account::loginById);
        Server.route("/checkgoogleid", Account::checkGoogleId);
        Server.route("/loginapplegoogleuser", Account::googleUser);
        Server.route("/creategoogleuser", Account::createGoogleUser);
        Server.route("/adduser2", Account::addUser);
        Server.route("/emailexists", r -> r.s.userByEmail(r.get("gEmail")) != null ? "1" : "0");
        Server.route("/profileexists", r -> r.s.userByUid(r.get("gUid")) != null ? "1" : "0");
        Server.route("/updateprofiledbid2", Account::updateProfile);
        Server.route("/registerremoteid", Account::registerRemoteId);
        Server.route("/uploadgptoken", Account::uploadToken);
        Server.route("/rpw1", Account::resetPage);
        Server.route("/static/faq_en.html", r -> page(r, "Questions and answers",
                "How do I add a match? Pick a ground, a year and the match, or add it by hand with its teams and score.",
                "How are rankings made? From the matches everybody has added: the more matches of a club you saw, the higher you rank among its supporters."));
        Server.route("/pp", r -> page(r, "Privacy", "We keep your profile, your matches, photos and messages to show them to you "
                + "and, as you choose, to your friends. Ask us to delete your account and its data at any time."));
        Server.route("/tua", r -> page(r, "Terms of use", "Add only matches you went to and photos you took. "
                + "Premium is a subscription you can end in the store at any time."));
    }

    /** The country code at the end of the app's User-Agent "<app> Android <version> <CC>". */
    private static String nat(Server.Req r, String fallback) {
        String ua = r.header("User-Agent");
        if (ua != null) {
            String[] w = ua.trim().split(" ");
            String cc = w[w.length - 1];
            if (w.length > 2 && cc.matches("[A-Za-z]{2}")) return cc.toUpperCase();
        }
        return fallback;
    }

    /**
     * gUserDBID = the user id (or e-mail) typed, gUserPasswordHash. The app's hidden "override"
     * hash is refused like any wrong password: the stand-in has no administrators.
     */
    private static String login(Server.Req r) {
        String uid = r.get("gUserDBID");
        String hash = r.get("gUserPasswordHash");
        Store.User u = r.s.userByUid(uid);
        if (u == null) u = r.s.userByEmail(uid);
        if (u != null && (u.pw.isEmpty() || !u.pw.equalsIgnoreCase(hash))) u = null;
        if (u == null) return "NoneType: no user with this user id and password";
        return Json.obj("firstName", u.first, "lastName", u.last, "emailAddress", u.email, "uid", u.id,
                "sid", r.s.newSession(u), "nat", u.nat);
    }

    /** After a Google sign-in: gUserDBID = the user's DB id. */
    private static String loginById(Server.Req r) {
        Store.User u = r.s.users.get(r.get("gUserDBID"));
        if (u == null) return "NoneType: no such user";
        return Json.obj("ghuid", u.uid, "firstName", u.first, "lastName", u.last, "emailAddress", u.email,
                "uid", u.id, "sid", r.s.newSession(u), "nat", u.nat);
    }

    /**
     * gUserGoogleID [, gUserEmail]: the DB id of the user linked to this Google id (> 0); else, when
     * the e-mail belongs to another account, minus that account's id; else 0.
     */
    private static String checkGoogleId(Server.Req r) {
        Store.User u = r.s.userByGoogle(r.get("gUserGoogleID"));
        if (u != null) return u.id;
        Store.User byMail = r.get("gUserEmail").isEmpty() ? null : r.s.userByEmail(r.get("gUserEmail"));
        return byMail != null ? "-" + byMail.id : "0";
    }

    /** pID = Google id, p=Google: "<dbid>|<user id>" for a linked account; else "0". */
    private static String googleUser(Server.Req r) {
        Store.User u = "Google".equalsIgnoreCase(r.get("p")) ? r.s.userByGoogle(r.get("pID")) : null;
        return u == null ? "0" : u.id + "|" + u.uid;
    }

    /** A new account for a Google id: "OK|<dbid>|<sid>". */
    private static String createGoogleUser(Server.Req r) {
        String gid = r.get("gUserGoogleID");
        String email = r.get("gUserEmailAddress").toLowerCase();
        if (gid.isEmpty() || r.s.userByGoogle(gid) != null) return "error: Google id already registered";
        if (!email.isEmpty() && r.s.userByEmail(email) != null) return "emailex";
        String uid = r.get("gUserUid").replaceAll("[^A-Za-z0-9]", "");
        if (uid.length() < 3) uid = "user" + uid;
        String base = uid;
        for (int i = 2; r.s.userByUid(uid) != null; i++) uid = base + i;
        Store.User u = newUser(r, uid, email);
        u.googleId = gid;
        u.pw = "";
        u.location = r.get("gUserLocation");
        return "OK|" + u.id + "|" + r.s.newSession(u);
    }

    /** A new account: "uidex" | "emailex" | "<dbid>|<sid>". */
    private static String addUser(Server.Req r) {
        String uid = r.get("gUserUid");
        String email = r.get("gUserEmailAddress").toLowerCase();
        if (r.s.userByUid(uid) != null) return "uidex";
        if (r.s.userByEmail(email) != null) return "emailex";
        Store.User u = newUser(r, uid, email);
        u.pw = r.get("gUserPasswordHash");
        u.answer = r.get("gUserAnswer");
        u.question = num(r.get("gUserSecretQuestion"));
        return u.id + "|" + r.s.newSession(u);
    }

    private static Store.User newUser(Server.Req r, String uid, String email) {
        Store.User u = new Store.User();
        u.id = r.s.newId();
        u.uid = uid;
        u.email = email;
        u.first = r.get("gUserFirstName");
        u.last = r.get("gUserLastName");
        u.nat = nat(r, "");
        u.created = Store.today();
        r.s.users.put(u.id, u);
        return u;
    }

    /** No session sent: the user is named by gUserDBID. "" = saved; "uidex"/"emailex" = taken. */
    private static String updateProfile(Server.Req r) {
        Store.User u = r.s.users.get(r.get("gUserDBID"));
        if (u == null) return "error: no such user";
        String uid = r.get("gUserUID");
        String email = r.get("gUserEmailAddress").toLowerCase();
        Store.User other = r.s.userByUid(uid);
        if (other != null && other != u) return "uidex";
        other = r.s.userByEmail(email);
        if (other != null && other != u) return "emailex";
        if (!uid.isEmpty()) u.uid = uid;
        if (!email.isEmpty()) u.email = email;
        u.first = r.get("gUserFirstName");
        u.last = r.get("gUserLastName");
        if (!r.get("gUserPasswordHash").isEmpty()) u.pw = r.get("gUserPasswordHash");
        u.answer = r.get("gUserAnswer");
        u.question = num(r.get("gUserSecretQuestion"));
        u.location = r.get("gUserLocation");
        if (r.p.containsKey("gUserNat")) u.nat = r.get("gUserNat");
        return "";
    }

    /** Links a Google id (provider g) to the user: 1 = connected, -1 = id used by another user. */
    private static String registerRemoteId(Server.Req r) {
        Store.User u = r.s.users.get(r.get("gUserDBID"));
        String gid = r.get("remoteID");
        if (u == null || gid.isEmpty() || !"g".equals(r.get("provider"))) return "0";
        Store.User other = r.s.userByGoogle(gid);
        if (other != null && other != u) return "-1";
        u.googleId = gid;
        return "1";
    }

    /**
     * token, ptime, productID, orderID: a purchase makes the user subscribed; none ends a
     * subscription (expired). Users who never had one are "free".
     */
    private static String uploadToken(Server.Req r) {
        Store.User u = r.user();
        if (u == null) return Server.AUTH_ERROR;
        if (!r.get("token").isEmpty() && !r.get("productID").isEmpty()) {
            // as the store's check of the token: only the app's own subscriptions count
            if (!List.of("premium_monthly", "premium_yearly").contains(r.get("productID"))) return u.premium;
            u.premium = "subscribed";
            u.token = r.get("token");
        } else if ("subscribed".equals(u.premium) || "grace".equals(u.premium)) {
            u.premium = "expired";
        }
        return u.premium;
    }

    /**
     * The password reset page (rpw1?LANG): a form for user id, secret answer and new password;
     * a right answer sets the new password.
     */
    private static String resetPage(Server.Req r) {
        r.type = "text/html; charset=utf-8";
        String msg = "";
        if (r.p.containsKey("uid")) {
            Store.User u = r.s.userByUid(r.get("uid"));
            if (u == null) u = r.s.userByEmail(r.get("uid"));
            if (u == null || u.answer.isEmpty() || !u.answer.equalsIgnoreCase(r.get("answer").trim())) {
                msg = "<p>User id and answer do not match.</p>";
            } else if (r.get("pw").isEmpty()) {
                msg = "<p>Enter a new password.</p>";
            } else {
                u.pw = Store.sha1(r.get("pw"));
                msg = "<p>Your password is changed. <a href=\"returntonative\">Back to the app</a></p>";
            }
        }
        return "<html><head><title>Reset password</title></head><body><h2>Reset password</h2>" + msg
                + "<form method=\"post\" action=\"rpw1\">User id or e-mail: <input name=\"uid\"><br>"
                + "Answer to your secret question: <input name=\"answer\"><br>"
                + "New password: <input type=\"password\" name=\"pw\"><br>"
                + "<input type=\"submit\" value=\"Reset\"></form></body></html>";
    }

    /** A plain web page with a title and paragraphs. */
    private static String page(Server.Req r, String title, String... paragraphs) {
        r.type = "text/html; charset=utf-8";
        StringBuilder sb = new StringBuilder("<html><head><title>").append(title).append("</title></head><body><h2>")
                .append(title).append("</h2>");
        for (String p : paragraphs) sb.append("<p>").append(p).append("</p>");
        return sb.append("</body></html>").toString();
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static List<String> list(String csv) {
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }
}
