/*
 * Stand-in for the app's servers and the shopping SDK's server, which can't be had: the hosts that
 * the code names (*.example, the guide files on s3.amazonaws.com, the weather API) are answered
 * here, on this machine. It runs in the JVM that runs the app (the tests, the start example).
 *
 * The JVM's proxy settings point the placeholder hosts at it: start() listens on a free loopback
 * port as the http and https proxy of the JVM. An https request arrives as a CONNECT tunnel, whose
 * TLS it ends with a certificate for the hosts that the build makes (pom.xml, standin.hosts) and
 * that the JVM trusts (surefire's argLine sets the trust store); a plain http request arrives as
 * itself. Either way the request then goes to a local HTTP server, which hands it to the site of
 * its Host header. No URL of the code changes.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandIn {

    /** The folder of the stand-in's data: seed accounts, voyages, guides, menus. */
    public static final File DATA = new File(System.getProperty("standin.data", "stubs/server/data"));

    private static StandIn running;

    private final Map<String, Site> sites = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer origin;
    private final ServerSocket proxy;
    private SSLContext tls;

    /** One host of the stand-in: it answers each request that names it. */
    public interface Site {
        void serve(Call call) throws Exception;
    }

    private StandIn() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        origin = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        origin.setExecutor(threads);
        origin.createContext("/", exchange -> {
            Call call = new Call(exchange);
            Site site = sites.get(call.host);
            try {
                if (site == null) {
                    call.reply(404, "no such host: " + call.host);
                } else {
                    site.serve(call);
                }
            } catch (Exception e) {
                e.printStackTrace();
                call.reply(500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        origin.start();
        proxy = new ServerSocket(0, 50, loopback);
        threads.execute(this::accept);
        reset();
    }

    /** Answers every host anew from the data folder, forgetting what the sites were sent. */
    public synchronized StandIn reset() {
        sites.clear();
        // the guide data store (content, files, graphics) and S3's other buckets, the weather API
        serve("guide-data.example", new GuideFiles(""));
        serve("s3.amazonaws.com", new S3Buckets("/ios.container.data.preview"));
        serve("api.openweathermap.org", new Weather());
        try {
            File app = new File(DATA, "app");
            Accounts accounts = new Accounts(app);
            Voyages voyages = new Voyages(accounts, app);
            serve("accounts.example", accounts);
            serve("voyages.tourguide.example", voyages).serve("api.tourguide.example", voyages);
            serve("guide-sync.example", new GuideSync(accounts, app));
            // the travellers' journals, and the guide's suggestion box
            serve("travelapp.example", new Journals(accounts)).serve("suggest.tourguide.example", new Suggestions());
            // coupons, push bindings, single sign-on links, guide profiles
            serve("coupons.example", new Coupons(app));
            Push push = new Push(accounts);
            serve("api.tourapp.example", push).serve("api.company.example", push);
            Links links = new Links(accounts);
            serve("links.tourapp.example", links).serve("links.guideapp.example", links);
            serve("prod-profile.travel-app.example", new Profiles(new File(DATA, "profile")));
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in's data: " + e, e);
        }
        // the shopping SDK's server
        GrabSite.register(this);
        return this;
    }

    /**
     * Starts the stand-in once for this JVM (its data as the data folder holds it) and makes it the
     * JVM's http and https proxy; returns the running one after that.
     */
    public static synchronized StandIn start() throws IOException {
        if (running == null) {
            running = new StandIn();
        }
        String port = String.valueOf(running.proxy.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return running;
    }

    /** The JVM reaches no server again, as a device that is offline: its proxy settings go. */
    public static void stop() {
        for (String key : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(key);
        }
    }

    /** Answers the host (without port) with the site from now on. */
    public StandIn serve(String host, Site site) {
        sites.put(host.toLowerCase(Locale.ROOT), site);
        return this;
    }

    /** The site that answers the host now (what it holds), or null. */
    public Site site(String host) {
        return sites.get(host.toLowerCase(Locale.ROOT));
    }

    private void accept() {
        while (true) {
            try {
                Socket client = proxy.accept();
                threads.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One proxy connection: a CONNECT tunnel whose TLS ends here, or plain http requests. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String head = readHead(in);
            Socket from = client;
            byte[] first = head.getBytes(StandardCharsets.ISO_8859_1);
            if (head.startsWith("CONNECT ")) {
                String host = head.substring(8, head.indexOf(' ', 8)).replaceFirst(":\\d+$", "");
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(client, host, 443, true);
                secure.setUseClientMode(false);
                secure.startHandshake();
                from = secure;
                first = new byte[0];
            }
            // Unlike a standard proxy, which passes a CONNECT tunnel on to the host and port it
            // names, this one ends the TLS itself as if on port 443. It then sends every
            // connection, whatever host or port it names, to the local origin server.
            Socket to = new Socket(InetAddress.getLoopbackAddress(), origin.getAddress().getPort());
            to.getOutputStream().write(first);
            Socket source = from;
            threads.execute(() -> copy(source, to));
            copy(to, source);
        } catch (Exception e) {
            close(client);
        }
    }

    /** The request's head up to its blank line, read byte by byte so that nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /**
     * The server side of TLS, made on the first tunnel (by then the JVM's security providers are
     * those of the app's host) from the key that the build made beside the trust store.
     */
    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File keys = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "server.p12");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            tls = context;
        }
        return tls;
    }
}
