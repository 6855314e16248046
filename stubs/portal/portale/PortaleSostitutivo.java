/*
 * Portale sostitutivo (stand-in) del portale del sistema di allerta, che qui non è raggiungibile.
 * Server HTTPS su 127.0.0.1:443, con certificato autofirmato per app.service.example (server.p12);
 * l'app lo raggiunge tramite il file hosts e il truststore indicati nell'argLine di surefire.
 * Avviato dai test e dal comando di avvio, non fa parte dell'app.
 */
package portale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortaleSostitutivo {

    // Segreto condiviso con l'app (Utils.makeHash)
    private static final String SEGRETO = "PRIVATE_PASS_PLACEHOLDER";
    private static final List<String> PAGINE = List.of("/home.php", "/notifications.php", "/config.php", "/page.php");

    // Ping ricevuti con hash valido: request, v, vc, t, l, d
    public final BlockingQueue<Map<String, String>> ping = new LinkedBlockingQueue<>();

    private final HttpsServer server;

    public PortaleSostitutivo() throws Exception {
        char[] password = "portale".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/portal/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::gestisci);
        server.start();
    }

    public void ferma() {
        server.stop(0);
    }

    private void gestisci(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api.php") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            rispondi(exchange, 200, "application/json", api(decodifica(body)).getBytes(StandardCharsets.UTF_8));
        } else if (PAGINE.contains(path)) {
            String query = exchange.getRequestURI().getQuery();
            String html = "<!DOCTYPE html><html><body><h1>" + path.substring(1) + "</h1><p>"
                    + (query == null ? "" : query.replace("&", "&amp;").replace("<", "&lt;")) + "</p></body></html>";
            rispondi(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".pdf")) {
            rispondi(exchange, 200, "application/pdf", pdf(path).getBytes(StandardCharsets.US_ASCII));
        } else {
            rispondi(exchange, 404, "text/plain", "Pagina non trovata".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String api(Map<String, String> campi) {
        if (!hashValido(campi)) {
            return "{\"error\": \"hash non valido\"}";
        }
        switch (campi.getOrDefault("request", "")) {
            case "ping":
                Map<String, String> ricevuto = new LinkedHashMap<>(campi);
                ricevuto.remove("_s");
                System.out.println("Portale: ping ricevuto " + ricevuto);
                ping.add(ricevuto);
                return "{\"ok\": true}";
            case "update_token":
                return "{\"token\": \"" + campi.getOrDefault("new", "").replace("\"", "") + "\"}";
            default:
                return "{\"error\": \"richiesta sconosciuta\"}";
        }
    }

    // Le coppie etichetta:valore ordinate, poi _xxx: e il segreto, concatenate e passate a MD5
    private static boolean hashValido(Map<String, String> campi) {
        List<String> parti = new ArrayList<>();
        for (Map.Entry<String, String> campo : campi.entrySet()) {
            if (!campo.getKey().equals("_s")) {
                parti.add(campo.getKey() + ":" + campo.getValue());
            }
        }
        Collections.sort(parti);
        parti.add("_xxx:" + SEGRETO);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.join("", parti).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).equals(campi.get("_s"));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> decodifica(String body) {
        Map<String, String> campi = new LinkedHashMap<>();
        for (String coppia : body.split("&")) {
            int uguale = coppia.indexOf('=');
            if (uguale > 0) {
                campi.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
                        URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
            }
        }
        return campi;
    }

    // Un PDF minimo di una pagina, con il nome del file come titolo
    private static String pdf(String path) {
        String titolo = path.substring(path.lastIndexOf('/') + 1).replaceAll("[()\\\\]", "");
        return "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 200 200]>> endobj\n"
                + "4 0 obj <</Title (" + titolo + ")>> endobj\n"
                + "trailer <</Root 1 0 R /Info 4 0 R>>\n%%EOF\n";
    }

    private static void rispondi(HttpExchange exchange, int stato, String tipo, byte[] corpo) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(stato, corpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(corpo);
        }
    }
}
