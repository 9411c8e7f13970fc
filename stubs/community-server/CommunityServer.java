/*
 * Stand-in for the operator community server (SPR / NXT / CNG ...) the game's Messenger talks to.
 * The real service cannot be had; this one keeps accounts (name, numeric password, subscriber),
 * scores and ratings in memory and answers each request from them. Plain JDK, loopback only.
 *
 *   java stubs/community-server/CommunityServer.java PORT [OFFER ...]
 *
 * Each request is a GET; the answer is UTF-8 text: a status line (0 done, -40 no account,
 * other negative values refused), then the lines the game shows.
 *   /account?sub=S                 the account name of subscriber S, or -40
 *   /signin?name=N[&pw=P][&sub=S]  signs N in (password checked) or registers N
 *   /score?name=N&score=V          stores a score, answers its page id
 *   /rate?name=N&rating=R          stores N's rating (1..10), answers the average
 *   /list?start=K[&filter=F]       each player's best score, best first, from row K
 *   /offers                        the OFFER arguments given on the command line
 *   /page?id=I                     the ranking of score I; I = -1: the three best scores
 *   /lobby?game=G                  the lobby page the phone's browser opens: the players and their best scores
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommunityServer {
    private final Map<String, String> passwords = new HashMap<>();  // name -> password ("" = none)
    private final Map<String, String> subscribers = new HashMap<>(); // subscriber -> name
    private final List<String> scoreNames = new ArrayList<>();
    private final List<Integer> scoreValues = new ArrayList<>();
    private final Map<String, Integer> ratings = new LinkedHashMap<>();
    private final List<String> offers = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        CommunityServer cs = new CommunityServer();
        for (int i = 1; i < args.length; i++) {
            cs.offers.add(args[i]);
        }
        cs.start(Integer.parseInt(args[0]));
        System.out.println("community stand-in on http://127.0.0.1:" + cs.port() + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), q);
        }
        System.out.println(exchange.getRequestURI() + " -> " + answer.replace('\n', '|'));
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(String request, Map<String, String> q) {
        String name = q.getOrDefault("name", "");
        switch (request) {
            case "account": {
                String account = subscribers.get(q.getOrDefault("sub", ""));
                return account == null ? "-40\n" : "0\n" + account;
            }
            case "signin": {
                String pw = q.getOrDefault("pw", "");
                if (name.isEmpty()) {
                    return "-42\nPlease enter a name.";
                }
                if (!pw.matches("[0-9]*")) {
                    return "-43\nThe password must be a number.";
                }
                String known = passwords.get(name);
                if (known != null && !known.equals(pw)) {
                    return "-41\nWrong password for " + name + ".";
                }
                if (q.containsKey("sub")) {
                    subscribers.put(q.get("sub"), name);
                }
                if (known != null) {
                    return "0\nWelcome back, " + name + "!";
                }
                passwords.put(name, pw);
                return "0\nWelcome, " + name + "! Your account is ready.";
            }
            case "score": {
                scoreNames.add(name);
                scoreValues.add(Integer.valueOf(q.get("score")));
                return "0\n" + (scoreValues.size() - 1);
            }
            case "rate": {
                int rating = Integer.parseInt(q.get("rating"));
                if (rating < 1 || rating > 10) {
                    return "-44\nRatings go from 1 to 10.";
                }
                ratings.put(name, rating);
                int sum = 0;
                for (int r : ratings.values()) {
                    sum += r;
                }
                int tenths = (sum * 10 + ratings.size() / 2) / ratings.size();
                return "0\nYou rated the game " + rating + "/10.\nAverage: " + tenths / 10 + "." + tenths % 10
                        + "/10 from " + ratings.size() + (ratings.size() == 1 ? " player." : " players.");
            }
            case "list": {
                List<String> rows = best(q.getOrDefault("filter", ""));
                StringBuilder out = new StringBuilder("0");
                for (int i = Integer.parseInt(q.getOrDefault("start", "0")); i < rows.size(); i++) {
                    out.append('\n').append(i + 1).append(". ").append(rows.get(i));
                }
                return out.toString();
            }
            case "offers":
                return "0" + (offers.isEmpty() ? "" : "\n" + String.join("\n", offers));
            case "page": {
                int id = Integer.parseInt(q.get("id"));
                if (id == -1) {
                    List<String> rows = best("");
                    StringBuilder out = new StringBuilder("0\nBest scores:");
                    for (int i = 0; i < Math.min(3, rows.size()); i++) {
                        out.append('\n').append(i + 1).append(". ").append(rows.get(i));
                    }
                    return out.toString();
                }
                if (id < 0 || id >= scoreValues.size()) {
                    return "-45\nNo such page.";
                }
                int value = scoreValues.get(id);
                int rank = 1;
                for (int v : scoreValues) {
                    if (v > value) {
                        rank++;
                    }
                }
                return "0\n" + scoreNames.get(id) + ": " + value + " points.\nRank " + rank + " of "
                        + scoreValues.size() + " scores.";
            }
            case "lobby":
                return "0\nLobby of " + q.getOrDefault("game", "") + "\n" + String.join("\n", best(""));
            default:
                return "-46\nUnknown request.";
        }
    }

    /** "NAME SCORE" for each player's best score, best first; names starting with filter. */
    private List<String> best(String filter) {
        Map<String, Integer> best = new HashMap<>();
        for (int i = 0; i < scoreValues.size(); i++) {
            if (scoreNames.get(i).startsWith(filter)) {
                best.merge(scoreNames.get(i), scoreValues.get(i), Math::max);
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(best.entrySet());
        entries.sort((a, b) -> b.getValue() != a.getValue().intValue() ? b.getValue() - a.getValue()
                : a.getKey().compareTo(b.getKey()));
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            rows.add(e.getKey() + " " + e.getValue());
        }
        return rows;
    }
}
