/*
 * Tests the main window's menus and dialogs, how settings saves merge into the stored
 * configuration, and password encryption. Each test gets a fresh window and no stored
 * configuration from SwingDriver.
 */
package ep;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.util.Properties;

import org.junit.Test;

public class TrainingManagerTest extends SwingDriver {

    @Test
    public void mainShowsTheWindowWithItsMenus() throws Exception {
        // Disposing the setup window makes sure the search finds the frame that main opened.
        // Reassigning manager lets closeWindow dispose that frame afterwards.
        edt(manager::dispose);
        TrainingManager.main(new String[0]);
        manager = onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof TrainingManager && frame.isShowing()) {
                    return (TrainingManager) frame;
                }
            }
            return null;
        });
        assertNotNull(manager);
        assertEquals("File", manager.getJMenuBar().getMenu(0).getText());
        assertEquals("Settings", manager.getJMenuBar().getMenu(1).getText());
        // Each dialog is modal, so it is clicked without waiting and then found by its title.
        click(menuItem(manager, "SMTP Configuration..."));
        edt(waitForDialog("SMTP Configuration")::dispose);
        click(menuItem(manager, "IRC Configuration..."));
        edt(waitForDialog("IRC Configuration")::dispose);
    }

    @Test
    public void savesKeepOtherSettingsAndIrcSaveReplacesItsOwnKeys() throws Exception {
        Properties irc = new Properties();
        irc.setProperty("IRC_ENABLED", "false");
        irc.setProperty("IRC_SERVER_NAME", "old");
        manager.setIRCConfiguration(irc);
        Properties smtp = new Properties();
        smtp.setProperty("SMTP_HOST", "mail.localhost");
        manager.setSMTPConfiguration(smtp);
        Properties disabled = new Properties();
        disabled.setProperty("IRC_ENABLED", "false");
        manager.setIRCConfiguration(disabled);

        // The settings are read back from the stored file. After saving SMTP settings, an IRC save
        // must keep SMTP_HOST but drop the earlier IRC_SERVER_NAME that it no longer holds.
        Properties stored = Utils.loadConfiguration();
        assertEquals("mail.localhost", stored.getProperty("SMTP_HOST"));
        assertEquals("false", stored.getProperty("IRC_ENABLED"));
        assertNull(stored.getProperty("IRC_SERVER_NAME"));
    }

    @Test
    public void passwordsAreEncryptedReversibly() throws Exception {
        // The stored form must not contain the plain password and must decrypt back to it exactly.
        String stored = Utils.encrypt("s3cret");
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", Utils.decrypt(stored));
        assertEquals("", Utils.decrypt(""));
    }
}
