// Stand-in for the licence server, which can't be had here. It answers the form posts of
// org.chromium.shieldretrofit.Api in JSON and always refuses a licence; it keeps each device's
// trial start and each installation it is told of in STATE_FILE.
// Run: java stubs/licence-server/LicenceServer.java PORT STATE_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenceServer {
    // The refusal code; RegistrationResponseCodesMapper.map gives its reason.
    private static final int UNKNOWN_KEY = 1;

    private final Path stateFile;
    private final Properties state = new Properties();

    LicenceServer(Path stateFile) throws IOException {
        this.stateFile = stateFile;
        if (Files.exists(stateFile)) {
            try (Reader reader = Files.newBufferedReader(stateFile)) {
                state.load(reader);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = new LicenceServer(Paths.get(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/appinstallation.php")) {
            System.out.println("installation: " + form);
            state.setProperty("installation." + form.get("machineid"), form.toString());
            save();
            answer(exchange, 200, "{}");
        } else if (form.containsKey("trialcheck")) {
            long now = System.currentTimeMillis() / 1000;
            String key = "trial." + form.get("mac");
            if (state.getProperty(key) == null) {
                state.setProperty(key, String.valueOf(now));
                save();
            }
            long seconds = now - Long.parseLong(state.getProperty(key));
            answer(exchange, 200, "{\"status\":1,\"secondssincetrialstart\":" + seconds + "}");
        } else if (form.containsKey("isregistered")) {
            answer(exchange, 200, "{\"status\":1}");
        } else if (form.containsKey("keystatus") || form.containsKey("activate")) {
            answer(exchange, 200, "{\"status\":1,\"code\":" + UNKNOWN_KEY + ",\"hash\":\"\"}");
        } else {
            // keydetails: no key has details.
            answer(exchange, 404, "{}");
        }
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void save() throws IOException {
        try (Writer writer = Files.newBufferedWriter(stateFile)) {
            state.store(writer, "Licence server stand-in: trial starts (epoch seconds) and installations");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
