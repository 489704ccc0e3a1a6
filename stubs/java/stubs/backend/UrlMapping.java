package stubs.backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Part of the backend stand-in: sends every http/https URL opened in this JVM to the stand-in's
 * address, whatever its host (the original host goes along in header X-Original-Host). Hosts listed
 * in system property "backend.direct" (comma separated; default the Maven repository Robolectric
 * fetches from) keep their real address.
 */
final class UrlMapping implements URLStreamHandlerFactory {

    // URLs made before the factory is installed keep the JDK's own handlers; new URLs built with
    // one of these as context inherit that handler.
    private static URL httpBase;
    private static URL httpsBase;
    private static volatile String target;
    private static boolean installed;
    private static final Set<String> direct = new HashSet<>();

    static synchronized void install(String address) {
        target = address;
        if (installed) return;
        try {
            httpBase = new URL("http://127.0.0.1/");
            httpsBase = new URL("https://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        direct.addAll(Arrays.asList(System.getProperty("backend.direct",
                "repo1.maven.org,repo.maven.apache.org").split(",")));
        try {
            URL.setURLStreamHandlerFactory(new UrlMapping());
        } catch (Error e) {
            System.err.println("backend stand-in: another URL handler factory is installed; URLs are not mapped");
        }
        installed = true;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"http".equals(protocol) && !"https".equals(protocol)) return null;
        return new Handler(protocol);
    }

    private static final class Handler extends URLStreamHandler {
        private final String protocol;

        Handler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            String host = u.getHost() == null ? "" : u.getHost();
            if (direct.contains(host)) {
                return new URL("https".equals(protocol) ? httpsBase : httpBase, u.toExternalForm()).openConnection(p);
            }
            String file = u.getFile();
            if (file == null || file.isEmpty()) file = "/";
            URL to = new URL(httpBase, "http://" + target + file);
            HttpURLConnection c = (HttpURLConnection) to.openConnection(Proxy.NO_PROXY);
            c.setRequestProperty("X-Original-Host", host);
            return c;
        }

        @Override
        protected int getDefaultPort() {
            return "https".equals(protocol) ? 443 : 80;
        }

        // No name look-ups for URL equality and hashing: compare the text.
        @Override
        protected synchronized InetAddress getHostAddress(URL u) {
            return null;
        }

        @Override
        protected boolean hostsEqual(URL u1, URL u2) {
            // The JDK's own URLStreamHandler compares resolved addresses when both hosts resolve;
            // this handler compares only the host names, ignoring case.
            return u1.getHost() == null ? u2.getHost() == null : u1.getHost().equalsIgnoreCase(u2.getHost());
        }

        @Override
        protected int hashCode(URL u) {
            // The JDK's default hashes the protocol, resolved host address, port, file and ref one
            // by one; here the whole external form is hashed, case and all, which fits the exact
            // text comparison in equals below.
            return u.toExternalForm().hashCode();
        }

        @Override
        protected boolean equals(URL u1, URL u2) {
            return u1.toExternalForm().equals(u2.toExternalForm());
        }
    }
}
