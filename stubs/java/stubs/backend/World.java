/*
 * Builds the world JSON from the store: each country lists its leagues with their club ids and
 * distinct ground ids, a flag for its grounds used by no league club, and its cups; cups with no
 * country go under confedcups and are flagged when another cup names them as its qualification.
 */
package stubs.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in: the app's bundled world file (res/raw/world.json, format in the
 * app's GroundhopperApplication) written from the seed, so that the app's countries, leagues and
 * cups have the store's ids. Printed by: java stubs.backend.Backend --world
 */
final class World {

    private World() {
    }

    static String json(Store s) {
        List<Object> countries = new ArrayList<>();
        for (Store.Country c : s.countries.values()) {
            List<Object> leagues = new ArrayList<>();
            Set<String> inLeagues = new LinkedHashSet<>();
            for (Store.League l : s.leagues.values()) {
                if (!l.country.equals(c.id)) continue;
                Set<String> grounds = new LinkedHashSet<>();
                List<String> clubs = new ArrayList<>();
                for (Store.Club cl : s.clubs.values()) {
                    if (!l.id.equals(cl.league)) continue;
                    clubs.add(cl.id);
                    if (cl.ground != null && !cl.ground.isEmpty()) grounds.add(cl.ground);
                }
                inLeagues.addAll(grounds);
                leagues.add(Json.raw(Json.obj("id", l.id, "name", l.name, "level", Json.raw("" + l.level),
                        "women", Json.raw("" + l.women), "table", l.table, "grounds", String.join(",", grounds),
                        "clubs", String.join(",", clubs))));
            }
            boolean other = false;
            for (Store.Ground g : s.grounds.values()) other |= g.country.equals(c.id) && !inLeagues.contains(g.id);
            List<Object> cups = new ArrayList<>();
            for (Store.Cup cu : s.cups.values()) {
                if (c.id.equals(cu.country)) {
                    cups.add(Json.raw(Json.obj("id", cu.id, "name", cu.name, "level", Json.raw("1"), "logo", "", "tment", "")));
                }
            }
            Map<String, Object> co = new LinkedHashMap<>();
            co.put("id", c.id);
            co.put("name", c.name);
            co.put("iso", c.iso2);
            co.put("confed", Json.raw(c.confed));
            co.put("nk", Json.raw("" + c.nk));
            co.put("former", Json.raw("false"));
            co.put("othergrounds", Json.raw("" + other));
            co.put("leagues", leagues);
            co.put("cups", cups);
            co.put("tournaments", new ArrayList<>());
            countries.add(Json.raw(Json.obj(co)));
        }
        List<Object> confedCups = new ArrayList<>();
        for (Store.Cup cu : s.cups.values()) {
            if (cu.country != null && !cu.country.isEmpty()) continue;
            // a tournament's qualification (qualificationid) is marked, so the app lists it only on the tournament
            boolean qualification = false;
            for (Store.Cup o : s.cups.values()) qualification |= cu.id.equals(o.qualification);
            // national-team tournaments carry their list key (tment): the app lists their editions
            confedCups.add(Json.raw(Json.obj("id", cu.id, "name", cu.name, "confed", Json.raw(cu.confed),
                    "level", Json.raw("1"), "qualification", Json.raw("" + qualification), "qualificationid", cu.qualification,
                    "tment", cu.code, "logo", "", "champion", "")));
        }
        return Json.obj("countries", countries, "confedcups", confedCups);
    }
}
