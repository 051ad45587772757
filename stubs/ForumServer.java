/*
 * Stand-in for the game's forum server, which can't be had: a small HTTP server on a loopback port
 * that keeps the forums in memory, keyed by j. The game reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Run: java ForumServer PORT (0 picks a free port).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumServer implements Runnable {
    static final String NOTICE = "欢迎来到江湖论坛";

    private final ServerSocket server;
    private final Map<String, List<String>> forums = new HashMap<String, List<String>>();

    public ForumServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                break;
            }
        }
        String request = new String(head.toByteArray(), "UTF-8");
        String line = request.substring(0, Math.max(request.indexOf("\r\n"), 0));
        int start = line.indexOf(' ');
        int end = line.lastIndexOf(" HTTP/");
        String body = start < 0 || end <= start ? null : answer(line.substring(start + 1, end));
        byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    /** Answers one request target, absolute or not; null when it asks for nothing known. */
    String answer(String target) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        int query = target.indexOf('?');
        for (String pair : target.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        List<String> posts = forums.get(params.get("j"));
        if (posts == null) {
            posts = new ArrayList<String>();
            forums.put(params.get("j"), posts);
        }
        String command = params.get("c");
        if ("getNotify".equals(command)) {
            return NOTICE;
        } else if ("sendMSG".equals(command)) {
            posts.add(params.get("uname") + "|" + params.get("msg"));
            return "OK";
        } else if ("getMSG".equals(command)) {
            int perPage = Integer.parseInt(params.get("rc"));
            int page = Integer.parseInt(params.get("page"));
            StringBuilder text = new StringBuilder();
            for (int i = (page - 1) * perPage; i >= 0 && i < page * perPage && i < posts.size(); i++) {
                text.append(text.length() > 0 ? "|" : "").append(posts.get(posts.size() - 1 - i));
            }
            return text.toString();
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        ForumServer forum = new ForumServer(Integer.parseInt(args[0]));
        System.out.println("forum stand-in on 127.0.0.1:" + forum.getPort());
        forum.run();
    }
}
