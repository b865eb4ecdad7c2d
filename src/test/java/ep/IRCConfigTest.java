/*
 * Runs an IRC server process on local port 6667 for the whole class and checks the IRC dialog, the
 * client and the main window's connection against it. Raw sockets play other users: register logs
 * a nick in, and names asks as a fresh observer who is in a channel. Because the client joins and
 * leaves in the background, waitForNick polls names until the wanted state appears.
 */
package ep;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IRCConfigTest extends SwingDriver {

    private static Process ngircd;
    private static int observers;

    @BeforeClass
    public static void startIrcServer() throws Exception {
        // The server reads ngircd.conf from the working folder and writes its output to
        // target/ngircd.log.
        ngircd = new ProcessBuilder("/usr/sbin/ngircd", "-n", "-f", new File("ngircd.conf").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File("target/ngircd.log")).start();
        // Up to 100 tries 100 ms apart, about 10 seconds, for the port to accept a connection; the
        // first success returns.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 6667)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        fail("ngircd did not start");
    }

    @AfterClass
    public static void stopIrcServer() {
        ngircd.destroy();
    }

    /** Registers a nick of its own on the server and returns the open connection. */
    private static Socket register(String nick) throws Exception {
        Socket socket = new Socket("127.0.0.1", 6667);
        // A read that waits over 10 seconds throws instead of hanging the test.
        socket.setSoTimeout(10000);
        send(socket, "NICK " + nick + "\r\nUSER " + nick + " 0 * :Observer");
        // 001 is the server's welcome reply, sent once registration is complete.
        readUntil(socket, " 001 ");
        return socket;
    }

    private static void send(Socket socket, String lines) throws Exception {
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        out.print(lines + "\r\n");
        out.flush();
    }

    private static String readUntil(Socket socket, String reply) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        StringBuilder read = new StringBuilder();
        String line;
        // Stops at the first line containing reply, or at end of stream, and returns the lines
        // before it without that line.
        while ((line = in.readLine()) != null && !line.contains(reply)) {
            read.append(line).append('\n');
        }
        return read.toString();
    }

    /** Who another client on the server sees in the channel. */
    private static String names(String channel) throws Exception {
        // Each call registers a new observer nick, obs1, obs2 and so on, so none clash, and closes
        // it afterwards.
        try (Socket socket = register("obs" + (++observers))) {
            send(socket, "NAMES " + channel);
            // The names come in 353 lines before the 366 end-of-list reply, so they are inside the
            // returned text.
            return readUntil(socket, " 366 ");
        }
    }

    /** Polls until the nick is in the channel, or is not, as wanted. */
    private static boolean waitForNick(String nick, String channel, boolean present) throws Exception {
        for (int i = 0; i < 100; i++) {
            // DOTALL lets the match span lines. The nick must follow a colon, space or @ and end
            // at a word boundary, so trainbot does not match trainbot2.
            if (names(channel).matches("(?s).*[: @]" + nick + "\\b.*") == present) {
                return true;
            }
            // 100 polls 200 ms apart give each wait about 20 seconds, plus the queries' own time.
            Thread.sleep(200);
        }
        return false;
    }

    private JDialog openDialog() throws Exception {
        click(menuItem(manager, "IRC Configuration..."));
        return waitForDialog("IRC Configuration");
    }

    private void fill(JDialog dialog, String port, String nick, String channel) throws Exception {
        edt(() -> {
            field(dialog, "Enabled : ", JCheckBox.class).setSelected(true);
            field(dialog, "Server Name / IP : ", JTextField.class).setText("127.0.0.1");
            field(dialog, "Port : ", JTextField.class).setText(port);
            field(dialog, "Password : ", JPasswordField.class).setText("pw");
            field(dialog, "Nick Name : ", JTextField.class).setText(nick);
            field(dialog, "Real Name : ", JTextField.class).setText("Trainer Bot");
            field(dialog, "Identity : ", JTextField.class).setText("trainer");
            field(dialog, "Channel Name : ", JTextField.class).setText(channel);
        });
    }

    @Test
    public void testChecksTheFieldsAndConnects() throws Exception {
        JDialog dialog = openDialog();
        JButton test = find(dialog, JButton.class, "Test");
        // The port check comes first: 66a7 gets the port message even with a nick set. Then a
        // valid port with an empty nick gets the nick message.
        fill(dialog, "66a7", "tester", "#check");
        click(test);
        assertEquals("Please specify Server Port", answer());
        fill(dialog, "6667", "", "#check");
        click(test);
        assertEquals("Please specify User Nick Name", answer());
        fill(dialog, "6667", "tester", "#check");
        click(test);
        assertEquals("Successfully connected", answer());
        // Port 6668 is expected to fail, so only the error text's prefix is checked.
        fill(dialog, "6668", "tester", "#check");
        click(test);
        assertTrue(answer().startsWith("Failed to Connect: "));

        // Clearing Enabled is expected to disable the fields and the Test button.
        edt(() -> field(dialog, "Enabled : ", JCheckBox.class).setSelected(false));
        assertFalse(field(dialog, "Nick Name : ", JTextField.class).isEnabled());
        assertFalse(test.isEnabled());
        edt(dialog::dispose);
    }

    @Test
    public void aNickInUseConnectsUnderAnAlternative() throws Exception {
        // The held socket keeps taken in use for the whole test, so the client is expected to
        // connect as taken2.
        try (Socket holder = register("taken")) {
            IRCClient client = new IRCClient();
            client.setServerParameters(new IRCServerParameters("127.0.0.1", 6667, "", false, "taken", "Real", "ident"));
            client.setInitialChannelName("#alt");
            client.connect();
            assertNull(client.getConnectError());
            assertTrue(waitForNick("taken2", "#alt", true));
            client.disconnect();
        }
    }

    private void save(JDialog dialog, int answer) throws Exception {
        click(find(dialog, JButton.class, "Save"));
        // Saving first asks whether to drop the existing client, answered here with the given
        // option.
        assertTrue(answer(answer).startsWith("Existing client will be disconnected."));
    }

    @Test
    public void savedSettingsDriveTheWindowsClient() throws Exception {
        JDialog dialog = openDialog();
        fill(dialog, "6667", "trainbot", "#train");
        save(dialog, JOptionPane.NO_OPTION);
        // Answering No writes nothing, so the configuration file still does not exist.
        assertFalse(CONFIG_FILE.exists());
        save(dialog, JOptionPane.YES_OPTION);
        assertEquals("Configuration Saved Successfully", answer());
        Properties stored = Utils.loadConfiguration();
        assertEquals("trainbot", stored.getProperty("IRC_USER_NICKNAME"));
        // The password is stored encrypted and must decrypt back to what was typed.
        assertEquals("pw", Utils.decrypt(stored.getProperty("IRC_SERVER_PASSWORD")));
        assertTrue(waitForNick("trainbot", "#train", true));

        dialog = openDialog();
        assertEquals("trainbot", field(dialog, "Nick Name : ", JTextField.class).getText());
        assertEquals("pw", new String(field(dialog, "Password : ", JPasswordField.class).getPassword()));
        // Saving a new channel reconnects, so the nick must appear in #moved and leave #train.
        fill(dialog, "6667", "trainbot", "#moved");
        save(dialog, JOptionPane.YES_OPTION);
        answer();
        assertTrue(waitForNick("trainbot", "#moved", true));
        assertTrue(waitForNick("trainbot", "#train", false));

        JDialog disable = openDialog();
        edt(() -> field(disable, "Enabled : ", JCheckBox.class).setSelected(false));
        save(disable, JOptionPane.YES_OPTION);
        answer();
        assertTrue(waitForNick("trainbot", "#moved", false));
        stored = Utils.loadConfiguration();
        assertEquals("false", stored.getProperty("IRC_ENABLED"));
        // Only IRC_ENABLED remains, as setIRCConfiguration removes the earlier IRC_ keys before
        // storing the dialog's.
        assertEquals(1, stored.stringPropertyNames().stream().filter(name -> name.startsWith("IRC_")).count());
    }

    @Test
    public void theWindowConnectsAtStartWhenEnabled() throws Exception {
        // No port or password is set, so the window relies on its defaults: 6667 and an empty
        // password.
        Properties config = new Properties();
        config.setProperty("IRC_ENABLED", "true");
        config.setProperty("IRC_SERVER_NAME", "127.0.0.1");
        config.setProperty("IRC_USER_NICKNAME", "startbot");
        config.setProperty("IRC_USER_REALNAME", "Start Bot");
        config.setProperty("IRC_USER_IDENTITY", "start");
        config.setProperty("IRC_CHANNEL_NAME", "#start");
        Utils.saveConfiguration(config);
        TrainingManager started = onEdt(TrainingManager::new);
        assertTrue(waitForNick("startbot", "#start", true));
        edt(started::dispose);
    }
}
