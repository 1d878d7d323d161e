/*
 * Installs a JVM-wide URL stream handler factory that sends http and https requests for hosts
 * ending in .example to the local site at SITE, while other hosts go through the JDK's handlers.
 * The system property makes install a no-op after the first call, because the factory can be set
 * only once per JVM.
 */
package org.dratatro;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Routes the app's site hosts (*.example) to the web-site stand-in of stubs/site on this machine.
 * Installed only by tests and the start example; the app's own URLs stay as written.
 */
public final class SiteRouting {
    public static final String SITE = "http://127.0.0.1:" + System.getenv().getOrDefault("SITE_PORT", "8765") + "/";

    public static synchronized void install() throws IOException {
        if (System.getProperty("site.routing") != null) {
            return;
        }
        // URLs made before the factory keep the JDK's own handlers; other hosts go through them.
        final URL site = new URL(SITE);
        final URL https = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        if (url.getHost().endsWith(".example")) {
                            return new URL(site, url.getFile()).openConnection();
                        }
                        // An absolute spec with the context's protocol reuses the context's JDK
                        // handler, so the connection does not loop back through this factory.
                        return new URL(protocol.equals("http") ? site : https, url.toString()).openConnection();
                    }
                });
        System.setProperty("site.routing", "1");
    }
}
