// Stand-in for the game's online score server (a game's server, not rebuilt): one table of player
// best scores for each MaxSize, answered in the line format HighScores.restoreFrom reads.
// Start: java stubs/server/ScoreServer.java PORT   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
    /** A player's best score; the name stays in the hex form the phone sends. */
    static final class Row
    {
        final int uid;
        int score;
        String name;

        Row(int uid, int score, String name)
        {
            this.uid = uid;
            this.score = score;
            this.name = name;
        }
    }

    private final Map<String, List<Row>> tables = new HashMap<>();
    private int lastUid;

    public static void main(String[] args) throws IOException
    {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", scores::handle);
        server.start();
        System.out.println("score server listening on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] reply = answer(parse(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    static Map<String, String> parse(String query)
    {
        Map<String, String> fields = new HashMap<>();
        if (query == null) return fields;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    static int number(Map<String, String> fields, String key, int fallback)
    {
        try
        {
            return Integer.parseInt(fields.get(key));
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    synchronized String answer(Map<String, String> fields)
    {
        int uid = number(fields, "UID", -1);
        if (uid < 0) uid = ++lastUid;
        int top = number(fields, "Top", 10);
        int score = number(fields, "Score", -1);
        String name = fields.get("Name");
        List<Row> table = tables.computeIfAbsent(fields.getOrDefault("MaxSize", ""), k -> new ArrayList<>());

        Row posted = null;
        if (score >= 0 && name != null)
        {
            for (Row r : table) if (r.uid == uid) posted = r;
            if (posted == null) table.add(posted = new Row(uid, -1, name));
            posted.name = name;
            if (score > posted.score)
            {
                // A better score moves the row below the rows that score as much or more.
                table.remove(posted);
                posted.score = score;
                int at = 0;
                while (at < table.size() && table.get(at).score >= score) at++;
                table.add(at, posted);
            }
        }

        int count = Math.min(Math.max(top, 0), table.size());
        int row = posted == null ? -1 : table.indexOf(posted);
        if (row >= count) row = -1;
        StringBuilder out = new StringBuilder();
        out.append(uid).append('\n').append(row).append('\n').append(count).append('\n');
        for (int i = 0; i < count; i++) out.append(table.get(i).score).append(' ').append(table.get(i).name).append('\n');
        return out.toString();
    }
}
