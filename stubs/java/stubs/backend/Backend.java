package stubs.backend;

/**
 * Stand-in for the app's backend servers (which can't be had here): entry point.
 *
 * start() runs the stand-in HTTP server on this machine (port from system property "backend.port",
 * default 0 = any free port) and points every http/https URL the app opens at it; when system
 * property "backend.address" (host:port) is set before the first start, no server is started and
 * the URLs go to that address instead. The server, its store and the URL mapping are JVM-wide: they
 * live in the copy of these classes the system class loader owns, so Robolectric's sandbox class
 * loaders all reach the same ones. reset() reloads the seed data.
 */
public final class Backend {

    private Backend() {
    }

    /** Starts the stand-in (once per JVM) and returns its address "host:port". */
    public static String start() {
        return (String) call("startShared");
    }

    /** Reloads the store from the seed file (forgetting all changes since). */
    public static void reset() {
        call("resetShared");
    }

    /** The address the app's URLs go to, or null before start(). */
    public static String address() {
        return (String) call("addressShared");
    }

    private static Object call(String method) {
        Class<?> c = Server.class;
        try {
            c = Class.forName(Server.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // not on the system class path: use this loader's copy
        }
        try {
            return c.getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("backend stand-in: " + method, e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Runs the server alone: java stubs.backend.Backend [port]; with --world prints the app's
     * world file (res/raw/world.json) made from the seed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--world")) {
            Store s = new Store();
            s.load();
            System.out.println(World.json(s));
            return;
        }
        if (args.length > 0) System.setProperty("backend.port", args[0]);
        System.out.println("backend stand-in at http://" + Server.serve());
        Thread.currentThread().join();
    }
}
