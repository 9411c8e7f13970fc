package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online community client. Each request is an HTTP GET to the server whose address the JAD
 * property COMMUNITYSERVERURL gives (e.g. http://127.0.0.1:8765/), made on a thread of its own.
 * The answer is UTF-8 text: the first line a status (0 = done, -40 = no account for this phone,
 * other negative values = refused), the following lines the text to show. While the server cannot
 * be reached the request is repeated every RETRY_MS; setting cancelled and notifying this object
 * (MenuCanvas.stopMessenger) ends it without an answer. Answers go to GameEngine.onAnswer with the
 * request they belong to (the value awaitResponse stores in pendingRequest).
 * The JAD property COMMUNITYSUBSCRIBER names the phone's subscriber, as an operator's gateway would.
 */
public class Messenger {
    public static final int ACCOUNT = 24;
    public static final int SIGN_IN = 26;
    public static final int SIGN_IN_PASSWORD = 27;
    public static final int RATING = 31;
    public static final int LIST = 35;
    public static final int OFFERS = 3;
    public static final int PAGE = 43;
    public static final int SCORE = -1;
    static final int RETRY_MS = 2000;

    public volatile boolean cancelled;

    public Messenger() {
    }

    /** Asks for community page id (the ranking of a sent score, -1 = the best scores). */
    public void request(int id, String text, Object data, MenuCanvas canvas) {
        // The query is kept relative here; send puts the server address in front of it once every
        // parameter is in place.
        StringBuffer query = new StringBuffer("page?id=").append(id);
        param(query, "name", new String(canvas.getAccountName(false)));
        if (text != null && text.length() != 0) {
            param(query, "text", text);
        }
        if (data != null) {
            param(query, "data", data.toString());
        }
        send(PAGE, query, canvas);
    }

    /** Asks whether this phone's subscriber has an account (answer: its name, or -40). */
    public void checkAccount(MenuCanvas canvas) {
        send(ACCOUNT, new StringBuffer("account?"), canvas);
    }

    /** Signs in, or registers a new name; password is null where the operator asks for none. */
    public void signIn(String user, String password, MenuCanvas canvas) {
        StringBuffer query = new StringBuffer("signin?");
        param(query, "name", user);
        if (password != null) {
            param(query, "pw", password);
        }
        // Whether a password was sent decides the request code the answer is reported under.
        send(password != null ? SIGN_IN_PASSWORD : SIGN_IN, query, canvas);
    }

    public void sendRating(int rating, Object data, MenuCanvas canvas) {
        StringBuffer query = new StringBuffer("rate?rating=").append(rating);
        param(query, "name", new String(canvas.getAccountName(false)));
        if (data != null) {
            param(query, "data", data.toString());
        }
        send(RATING, query, canvas);
    }

    public void requestList(String filter, int start, MenuCanvas canvas) {
        StringBuffer query = new StringBuffer("list?start=").append(start);
        param(query, "filter", filter);
        send(LIST, query, canvas);
    }

    public void requestOffers(MenuCanvas canvas) {
        StringBuffer query = new StringBuffer("offers?");
        param(query, "name", new String(canvas.getAccountName(false)));
        send(OFFERS, query, canvas);
    }

    /** Sends a level's score; the answer is the id of its ranking page. */
    public void sendScore(String name, int score, MenuCanvas canvas) {
        StringBuffer query = new StringBuffer("score?score=").append(score);
        param(query, "name", name);
        send(SCORE, query, canvas);
    }

    /**
     * Every request gets the subscriber as its last parameter when COMMUNITYSUBSCRIBER is set, so
     * the server can tell phones apart without a name.
     */
    private void send(int request, StringBuffer query, MenuCanvas canvas) {
        String base = GameMidlet.instance.getAppProperty("COMMUNITYSERVERURL");
        String subscriber = GameMidlet.instance.getAppProperty("COMMUNITYSUBSCRIBER");
        if (subscriber != null) {
            param(query, "sub", subscriber);
        }
        if (base != null) {
            if (!base.endsWith("/")) {
                query.insert(0, '/');
            }
            query.insert(0, base);
        }
        // With no server address the url is null, so every fetch fails and the call keeps retrying
        // every RETRY_MS until the messenger is cancelled; no answer is ever delivered.
        new Thread(new Call(this, request, base == null ? null : query.toString(), canvas)).start();
    }

    /**
     * The query must not be empty and value must not be null. A parameter right after '?' or '&'
     * gets no separator, while "list?start=0" gets '&' before the next key.
     */
    private static void param(StringBuffer query, String key, String value) {
        char last = query.charAt(query.length() - 1);
        if (last != '?' && last != '&') {
            query.append('&');
        }
        query.append(key).append('=');
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed; without the mask, bytes of 0x80 and up would be negative and
            // index outside the hex digits.
            int b = bytes[i] & 0xff;
            // Only ASCII letters, digits, '-' and '_' pass unchanged. Every other byte of the
            // UTF-8 form is percent-encoded: a space becomes "%20" and "é" (C3 A9) becomes
            // "%C3%A9".
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_') {
                query.append((char) b);
            } else {
                query.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    /** One request: repeated until the server answers or the messenger is cancelled. */
    private static final class Call implements Runnable {
        private final Messenger owner;
        private final int request;
        private final String url;
        private final MenuCanvas canvas;

        Call(Messenger owner, int request, String url, MenuCanvas canvas) {
            this.owner = owner;
            this.request = request;
            this.url = url;
            this.canvas = canvas;
        }

        public void run() {
            // Each pass is one attempt. A failed connection or a non-200 status leads to the wait
            // below and another try.
            while (!owner.cancelled) {
                String answer;
                try {
                    answer = fetch();
                } catch (IOException e) {
                    answer = null;
                }
                if (answer != null) {
                    Vector lines = new Vector();
                    int start = 0;
                    // The answer is split on '\n', and a final piece is kept only when it is not
                    // empty. "0\nGAD\n" gives the status "0" and the single line "GAD".
                    for (int end = answer.indexOf('\n'); end != -1; end = answer.indexOf('\n', start)) {
                        lines.addElement(answer.substring(start, end));
                        start = end + 1;
                    }
                    if (start < answer.length()) {
                        lines.addElement(answer.substring(start));
                    }
                    // trim also removes the '\r' of a CRLF status line; the text lines keep
                    // theirs.
                    int status = Integer.parseInt(((String) lines.elementAt(0)).trim());
                    String[] text = new String[lines.size() - 1];
                    for (int i = 0; i < text.length; i++) {
                        text[i] = (String) lines.elementAt(i + 1);
                    }
                    // cancelled is checked again while holding the canvas lock, so an answer that
                    // arrives after a cancel is dropped instead of reaching onAnswer.
                    synchronized (canvas) {
                        if (!owner.cancelled) {
                            ((GameEngine) canvas).onAnswer(request, status, text);
                        }
                    }
                    // One answer ends the call whatever its status; refusals and -40 are not
                    // retried.
                    return;
                }
                // Waiting on the messenger lets a notify from a cancel end the pause at once. The
                // check under the same lock skips the wait when the cancel came first.
                synchronized (owner) {
                    if (!owner.cancelled) {
                        try {
                            owner.wait(RETRY_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }

        private String fetch() throws IOException {
            if (url == null) {
                throw new IOException("COMMUNITYSERVERURL is not set");
            }
            HttpConnection connection = (HttpConnection) Connector.open(url);
            InputStream in = null;
            try {
                // Any status other than 200 counts as unreachable and is retried.
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException(new StringBuffer("HTTP ").append(connection.getResponseCode()).toString());
                }
                in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Bytes are decoded only once the whole body is read, so a character split across
                // two 256-byte reads stays intact.
                return new String(bytes.toByteArray(), "UTF-8");
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.close();
            }
        }
    }
}
