/*
 * Drives the MIDlet's forum screens end to end against a ForumServer on a loopback port. The JVM
 * proxy properties send every HTTP request the MIDlet opens to that server. The tests also call
 * the server's answer method directly, to seed posts or read a forum without HTTP. Each test gets
 * a fresh server and MIDlet from startForumAndGame and walks the menus with openForum. It then
 * waits for an alert text, or for postsForm to reach an item count before reading it through
 * posts. Tests that repoint http.proxyPort need no cleanup, because the next @Before sets it
 * again.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ForumTest {
    ForumServer forum;
    JokoSoko midlet;

    @Before
    public void startForumAndGame() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        forum = new ForumServer(0);
        // The accept loop runs on its own thread until close in stopForum closes the socket, which
        // ends the loop.
        new Thread(forum).start();
        // Through a proxy the request line carries the absolute URL; answer only reads what
        // follows the '?', so such requests are still understood.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(forum.getPort()));
        midlet = Phone.start();
    }

    @After
    public void stopForum() throws Exception {
        forum.close();
    }

    /**
     * Each waitForScreen confirms that the previous choice led to the expected list before the
     * next entry is chosen, so a wrong turn fails here with a timeout rather than later.
     */
    void openForum(String connection, String section) throws Exception {
        Phone.choose(midlet, midlet.mainMenu, "游戏论坛");
        Phone.waitForScreen(midlet.connectionList);
        Phone.choose(midlet, midlet.connectionList, connection);
        Phone.waitForScreen(midlet.forumList);
        Phone.choose(midlet, midlet.forumList, section);
    }

    /**
     * Every item of postsForm is assumed to be a StringItem; any other kind of item would throw
     * ClassCastException.
     */
    String[] posts() {
        String[] texts = new String[midlet.postsForm.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((StringItem) midlet.postsForm.get(i)).getText();
        }
        return texts;
    }

    void waitForPosts(int items) throws Exception {
        // Both checks are needed, because postsForm can be current while it still holds the
        // previous page's items or is still being filled.
        Phone.waitFor(() -> JokoSoko.display.getCurrent() == midlet.postsForm && midlet.postsForm.size() == items);
    }

    @Test
    public void noticeComesWholeThroughBothConnections() throws Exception {
        // Both connection entries must reach the same server and show its notice.
        openForum("CNNET连接方式", "论坛公告");
        Phone.waitForAlert("欢迎来到江湖论坛");
        openForum("CNWAP连接方式", "论坛公告");
        Phone.waitForAlert("欢迎来到江湖论坛");
    }

    @Test
    public void postedMessageComesBackWhole() throws Exception {
        openForum("CNNET连接方式", "发表言论");
        Phone.waitForScreen(midlet.composeForm);
        midlet.userNameField.setString("小明");
        // The space, '&', '=' and '+' test the encoding: answer splits on '&' and URL-decodes, so
        // if sent raw the message would stop at "你好 world" and a '+' would come back as a space.
        midlet.messageField.setString("你好 world&x=1+1");
        midlet.commandAction(midlet.sendCommand, midlet.composeForm);
        Phone.waitForAlert("消息发送成功！");

        openForum("CNNET连接方式", "游戏论坛");
        waitForPosts(3);
        // Each post shows as three items: the name, the message and a separator line, each ending
        // in a newline.
        assertEquals("小明\n", posts()[0]);
        assertEquals("你好 world&x=1+1\n", posts()[1]);
        assertEquals("------------------------\n", posts()[2]);
    }

    @Test
    public void pagesStayInTheGameForum() throws Exception {
        // Seven posts go to the game forum and one goes to forum 1, which must not show up there.
        for (int i = 1; i <= 7; i++) {
            forum.answer("/jhxq/RC?c=sendMSG&j=" + JokoSoko.FORUM_ID + "&uname=u" + i + "&msg=m" + i);
        }
        forum.answer("/jhxq/RC?c=sendMSG&j=1&uname=other&msg=elsewhere");
        openForum("CNNET连接方式", "游戏论坛");
        // 15 items are five posts of three items each. getMSG returns the newest first, so page 1
        // covers indexes 0 to 4 counted from the end, u7 down to u3.
        waitForPosts(15);
        assertEquals("u7\n", posts()[0]);
        midlet.commandAction(midlet.nextPageCommand, midlet.postsForm);
        // Page 2 covers indexes 5 and 6, u2 and u1, so it has 6 items; a post leaking in from
        // forum 1 would add three more.
        waitForPosts(6);
        assertEquals("u2\n", posts()[0]);
        midlet.commandAction(midlet.prevPageCommand, midlet.postsForm);
        waitForPosts(15);
        assertEquals("u7\n", posts()[0]);
    }

    @Test
    public void featuredListIsForumOnesAndEmptyShowsAnEmptyForm() throws Exception {
        forum.answer("/jhxq/RC?c=sendMSG&j=" + JokoSoko.FORUM_ID + "&uname=u&msg=m");
        // The leftover item means a size of 0 can only be reached once the form has been cleared
        // for the empty result.
        midlet.postsForm.append("old");
        openForum("CNWAP连接方式", "论坛精华");
        waitForPosts(0);
    }

    @Test
    public void incompletePostIsNotSent() throws Exception {
        openForum("CNNET连接方式", "发表言论");
        Phone.waitForScreen(midlet.composeForm);
        midlet.messageField.setString("hello");
        midlet.commandAction(midlet.sendCommand, midlet.composeForm);
        Phone.waitForAlert("请将内容填写完整！");
        midlet.userNameField.setString("bob");
        midlet.messageField.setString("   ");
        midlet.commandAction(midlet.sendCommand, midlet.composeForm);
        Phone.waitForAlert("请将内容填写完整！");
        // Reads forum 4 directly: the empty answer shows that neither refused post was stored
        // there.
        assertEquals("", forum.answer("/jhxq/RC?c=getMSG&j=4&type=0&rc=5&page=1"));
        midlet.commandAction(midlet.backCommand, midlet.composeForm);
        Phone.waitForScreen(midlet.mainMenu);
    }

    @Test
    public void noticeWithoutLengthOrEndingInsideACharacterComesThrough() throws Exception {
        // 700 copies of a character that takes 3 bytes in UTF-8, 2100 bytes in all.
        String notice = new String(new char[700]).replace('\0', '江');
        byte[][] body = {notice.getBytes("UTF-8")};
        // One-element arrays let the handler lambda see the body and length that the test changes
        // between requests.
        long[] length = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, length[0]);
            exchange.getResponseBody().write(body[0]);
            exchange.close();
        });
        server.start();
        // Only this test uses this port; the next @Before points the proxy back at a ForumServer.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            openForum("CNNET连接方式", "论坛公告");
            Phone.waitForAlert(notice);
            // The last byte starts a multi-byte UTF-8 sequence that the 3-byte body cuts off, so
            // only "ok" may reach the alert.
            body[0] = new byte[] {'o', 'k', (byte) 0xE6};
            length[0] = 3;
            openForum("CNNET连接方式", "论坛公告");
            Phone.waitForAlert("ok");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requestWithNothingListeningFails() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port number that nothing listens
        // on, so the request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        openForum("CNNET连接方式", "论坛公告");
        Phone.waitForAlert("连接失败，请重试！");
    }
}
