package stubs.backend;

/** Part of the backend stand-in: registers every endpoint group's routes. */
final class Endpoints {

    private Endpoints() {
    }

    static void register() {
        Account.register();
        Session.register();
        Matches.register();
        Grounds.register();
        Fixtures.register();
        Clubs.register();
        People.register();
        Fanclubs.register();
        Badges.register();
        Stats.register();
        Tournaments.register();
    }
}
