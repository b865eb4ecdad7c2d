/*
 * Test helpers that run Swing work on the event thread and let the test thread act as a user on
 * the windows it opens. Before each test the stored configuration file is deleted and a new main
 * window is built on the event thread; after each test that window is disposed. Clicks that open
 * modal windows are posted with invokeLater, and the test thread then polls the open windows with
 * waitForDialog or answer until the expected dialog or message box is showing.
 */
package ep;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Drives the program's windows in the tests as a user would: menu items, fields found by their
 * labels, buttons, and the message boxes that answer them. Each test starts with no stored
 * configuration and a new main window.
 */
abstract class SwingDriver {

    /**
     * The path comes from the trainingmanager.config system property; if it is unset, new
     * File(null) throws NullPointerException when the class loads.
     */
    static final File CONFIG_FILE = new File(System.getProperty("trainingmanager.config"));

    protected TrainingManager manager;

    @Before
    public void openWindow() throws Exception {
        // The result of delete is ignored, so a missing file is fine; the new window then starts
        // with no settings left by an earlier test.
        CONFIG_FILE.delete();
        // Swing components must be built on the event thread; a constructor exception is rethrown
        // here, so the test fails in setup.
        manager = onEdt(TrainingManager::new);
    }

    @After
    public void closeWindow() throws Exception {
        edt(manager::dispose);
    }

    interface EdtCall<T> {
        T call() throws Exception;
    }

    static void edt(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    /**
     * Returns the call's result on the calling thread, for reading component state that only the
     * event thread should touch.
     */
    static <T> T onEdt(EdtCall<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            // A Runnable cannot throw checked exceptions, so the exception is stored and rethrown
            // on the calling thread.
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Clicks without waiting, for clicks that open a modal window. */
    static void click(javax.swing.AbstractButton button) {
        // invokeAndWait would block until the modal window closed, leaving the test thread unable
        // to answer it.
        SwingUtilities.invokeLater(button::doClick);
    }

    static JMenuItem menuItem(TrainingManager manager, String text) {
        // Only the direct items of each top-level menu are searched, in menu order, and the first
        // with equal text is returned.
        for (int m = 0; m < manager.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = manager.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i).getText().equals(text)) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component comp : root.getComponents()) {
            // With a null text any component of the type matches; a parent is checked before its
            // children, depth first.
            if (type.isInstance(comp) && (text == null || text.equals(textOf(comp)))) {
                return type.cast(comp);
            }
            if (comp instanceof Container) {
                T found = find((Container) comp, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null rather than failing, so callers can tell that nothing was found.
        return null;
    }

    private static String textOf(Component comp) {
        if (comp instanceof javax.swing.AbstractButton) {
            return ((javax.swing.AbstractButton) comp).getText();
        }
        // Only buttons and labels give a text, so a non-null search text never matches any other
        // kind of component.
        return comp instanceof javax.swing.JLabel ? ((javax.swing.JLabel) comp).getText() : null;
    }

    /** The field laid out right after the label with this text. */
    static <T extends Component> T field(Container root, String label, Class<T> type) {
        Component lb = find(root, javax.swing.JLabel.class, label);
        List<Component> siblings = Arrays.asList(lb.getParent().getComponents());
        // The field must be the next component in the label's parent. For example, a label at
        // index 2 gives the component at index 3. A different component type there throws
        // ClassCastException.
        return type.cast(siblings.get(siblings.indexOf(lb) + 1));
    }

    static JDialog waitForDialog(String title) throws Exception {
        // 200 polls 50 ms apart give the dialog about 10 seconds to appear.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Waits for a message or confirm box, answers it with the option and gives its message. */
    static String answer(int option) throws Exception {
        // 600 polls 50 ms apart wait about 30 seconds.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? find((Container) window, JOptionPane.class, null) : null;
                if (pane != null) {
                    // The message is read before the value is set, because setting the value
                    // closes the box.
                    String message = String.valueOf(pane.getMessage());
                    edt(() -> pane.setValue(option));
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message box");
    }

    static String answer() throws Exception {
        // OK_OPTION is the answer for plain message boxes that have a single button.
        return answer(JOptionPane.OK_OPTION);
    }
}
