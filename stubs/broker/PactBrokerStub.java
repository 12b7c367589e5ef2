/*
 * A stand-in for a Pact Broker, with only the endpoints that pact-jvm's PactBrokerClient.uploadPactFile
 * uses: GET / (the HAL index with the pb:publish-pact link) and
 * PUT /pacts/provider/{provider}/consumer/{consumer}/version/{version}, answered 201 (new) or 200 (again)
 * with the pact as a broker shows it. Each upload is kept as the file <consumer>-<provider>.json in the
 * store directory (latest upload per pair): the pact plus the version it was published under
 * (_embedded.consumerVersion.number) and a self link. The index leaves out pb:publish-contracts, which
 * would make the client POST /contracts/publish instead. Listens on the loopback address only.
 * Run: java stubs/broker/PactBrokerStub.java <port> <storeDir>
 */
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PactBrokerStub {

    private static final String PUBLISH_PACT_TEMPLATE =
            "/pacts/provider/{provider}/consumer/{consumer}/version/{consumerApplicationVersion}";
    private static final Pattern PACT_PATH =
            Pattern.compile("/pacts/provider/([^/]+)/consumer/([^/]+)/version/([^/]+)");
    private static final String HAL_JSON = "application/hal+json;charset=utf-8";

    private final HttpServer server;
    private final Path storeDir;
    /** consumer/provider/version triples published so far: a repeated one answers 200, a new one 201. */
    private final Set<String> published = new HashSet<>();

    public PactBrokerStub(final int port, final Path storeDir) {
        try {
            this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        this.storeDir = storeDir;
        server.createContext("/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void start() {
        try {
            Files.createDirectories(storeDir);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String host = exchange.getRequestHeaders().getFirst("Host");
            final String base = "http://" + (host != null ? host : "localhost:" + port());
            final Matcher pact = PACT_PATH.matcher(exchange.getRequestURI().getRawPath());
            if ("GET".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 200, "{\"_links\":{"
                        + "\"self\":{\"href\":" + quote(base) + ",\"title\":\"Index\"},"
                        + "\"pb:publish-pact\":{\"href\":" + quote(base + PUBLISH_PACT_TEMPLATE)
                        + ",\"title\":\"Publish a pact\",\"templated\":true}}}");
            } else if ("PUT".equals(exchange.getRequestMethod()) && pact.matches()) {
                publish(exchange, decode(pact.group(1)), decode(pact.group(2)), decode(pact.group(3)), base);
            } else {
                log(exchange, 404);
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void publish(final HttpExchange exchange, final String provider, final String consumer,
            final String version, final String base) throws IOException {
        final String content =
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).strip();
        if (!content.startsWith("{") || !content.endsWith("}")) {
            respond(exchange, 400, "{\"errors\":{\"pact\":[\"is not a JSON object\"]}}");
            return;
        }
        // the pact as a broker shows it: the content plus the consumer version and a self link
        final String name = "Pact between " + consumer + " (" + version + ") and " + provider;
        final String body = content.substring(0, content.length() - 1).stripTrailing()
                + (content.substring(1, content.length() - 1).isBlank() ? "" : ",")
                + "\"_embedded\":{\"consumerVersion\":{\"number\":" + quote(version) + "}},"
                + "\"_links\":{\"self\":{\"title\":\"Pact\",\"name\":" + quote(name)
                + ",\"href\":" + quote(base + exchange.getRequestURI().getRawPath()) + "}}}";
        Files.writeString(storeDir.resolve(fileName(consumer) + "-" + fileName(provider) + ".json"), body);
        respond(exchange, published.add(consumer + "/" + provider + "/" + version) ? 201 : 200, body);
    }

    private static void respond(final HttpExchange exchange, final int status, final String body)
            throws IOException {
        log(exchange, status);
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", HAL_JSON);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void log(final HttpExchange exchange, final int status) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    /** Decodes a path segment; '+' stays a plus, as in a path. */
    private static String decode(final String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String fileName(final String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String quote(final String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(final String[] args) {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/broker/PactBrokerStub.java <port> <storeDir>");
            System.exit(2);
        }
        final PactBrokerStub stub = new PactBrokerStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        stub.start();
        System.out.println("Pact Broker stub on http://localhost:" + stub.port() + ", pacts go to " + args[1]);
    }
}
