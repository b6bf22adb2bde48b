// Stands in for every web host the app calls: anidb.app, hls.anidb.app, cdn.anidb.app,
// graphql.anilist.co, api.jikan.moe, api.aniskip.com and anineko.to. One local HTTPS server is the
// JVM's HTTPS proxy (https.proxyHost/https.proxyPort): it answers each CONNECT, then speaks TLS with
// a certificate made here for those hosts and trusted through javax.net.ssl.trustStore, so the
// app's clients reach it unchanged. Replies computes each answer from the catalogue.
package com.lanbelio.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Robolectric may load this class in several class loaders, while the server, its certificate and
 * the JVM's cached SSL contexts exist once per JVM, so the state lives in System properties: the
 * port of the running server, the trust store's path and the failing hosts.
 */
public final class StubServer {
    public static final String[] HOSTS = {"anidb.app", "hls.anidb.app", "cdn.anidb.app", "graphql.anilist.co", "api.jikan.moe", "api.aniskip.com", "anineko.to"};
    private static final String PORT = "stubs.port";
    private static final String FAILING = "stubs.failing";
    private static final String PASSWORD = "stubs";

    private StubServer() {
    }

    /** Starts the server and points the JVM's HTTPS proxy and trust store at it, once per JVM. */
    public static synchronized void start() {
        if (System.getProperty(PORT) != null) return;
        try {
            HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("Lanbelio stand-ins");
            for (String host : HOSTS) builder.addSubjectAlternativeName(host);
            HeldCertificate certificate = builder.build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stubs", certificate.certificate());
            File file = File.createTempFile("stubs-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
            MockWebServer server = new MockWebServer();
            // Every host is served this one locally made certificate. Clients accept it only
            // through the trust store set above, not through the usual certificate authorities.
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
            server.setDispatcher(new Proxy());
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
            System.setProperty(PORT, String.valueOf(server.getPort()));
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server did not start", e);
        }
    }

    /** Makes requests whose host + path starts with hostOrPrefix (e.g. "anidb.app/browse") answer 503 until reset(). */
    public static synchronized void fail(String hostOrPrefix) {
        String now = System.getProperty(FAILING, "");
        System.setProperty(FAILING, now.isEmpty() ? hostOrPrefix : now + "\n" + hostOrPrefix);
    }

    /** Makes every host answer normally again. */
    public static synchronized void reset() {
        System.clearProperty(FAILING);
    }

    private static boolean failing(String hostAndPath) {
        return Arrays.stream(System.getProperty(FAILING, "").split("\n")).anyMatch(p -> !p.isEmpty() && hostAndPath.startsWith(p));
    }

    /** Opens a TLS tunnel for each CONNECT, then answers for the host the request names. */
    private static final class Proxy extends Dispatcher {
        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) return peek();
            // HTTP/2 names the host in ":authority", HTTP/1.1 in "Host".
            String authority = request.getHeader(":authority") != null ? request.getHeader(":authority") : request.getHeader("Host");
            String host = authority == null ? "" : authority.replaceFirst(":\\d+$", "");
            if (failing(host + request.getPath())) return new MockResponse().setResponseCode(503).setBody("Failing on purpose: " + host);
            try {
                return Replies.reply(host, request);
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
    }
}
