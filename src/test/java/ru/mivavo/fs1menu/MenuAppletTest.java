/*
 * Tests the menu applet from the outside. Before each test a Host gets two 40x20 images in a
 * temporary document base: blue as the normal image and red as the mouse-over image. Each test
 * adds its own parameters, starts the applet in a real frame and drives it with mouse events
 * dispatched on the event thread. Results are read from component bounds, private fields read by
 * reflection, painted pixels, screen pixels, the host's record of shown documents and live
 * threads. After each test the host stops and destroys the applet and disposes its submenus and
 * frame.
 */
package ru.mivavo.fs1menu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * What the applet does, driven as its host drives it: a shown applet, init() and start(), and
 * mouse events dispatched to its components.
 */
public class MenuAppletTest {
    /**
     * These are 24-bit values because Host.pixel and the screen checks mask off the alpha byte
     * before comparing.
     */
    static final int BLUE = 0x0000ff, RED = 0xff0000;

    /**
     * The folder holds page.html's directory, so image and link names in parameters resolve
     * against it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @Before
    public void images() throws Exception {
        // These two parameters set the images for every button that does not name its own, as
        // Button3 does in the first test.
        host = new Host(folder.getRoot())
                .png("b.png", 40, 20, BLUE).png("o.png", 40, 20, RED)
                .param("Button.image", "b.png").param("Button.mouseOverImage", "o.png");
    }

    @After
    public void close() {
        // Host.close does nothing when start() was never reached, so a test that fails early still
        // tears down cleanly.
        host.close();
    }

    private Menu.Button button(Menu menu, int index) {
        return (Menu.Button) menu.getComponent(index);
    }

    /**
     * getDeclaredField searches only the object's own class, so the field must be declared on
     * Menu.Button itself.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void buildsTheMenuFromTheParameters() throws Exception {
        // Button4 is missing, so Button5 is never read and the menu gets three buttons. The
        // escaped backslash-n reaches convert and becomes a newline.
        host.png("small.png", 30, 10, BLUE)
                .param("Background.color", "#123456")
                .param("Button1.text", "One\\nTwo").param("Button1.url", "one.html")
                .param("Button2.url", "two.html")
                .param("Button3.text", "Three").param("Button3.url", "three.html")
                .param("Button3.x", "100").param("Button3.y", "5").param("Button3.image", "small.png")
                .param("Button5.text", "After the gap").param("Button5.url", "five.html")
                .start();
        Menu menu = host.menu();

        assertEquals(3, menu.getComponentCount());
        assertEquals("One\nTwo", field(button(menu, 0), "label"));
        // A button with no text takes its url as its label.
        assertEquals("two.html", field(button(menu, 1), "label"));
        assertEquals(new Rectangle(0, 0, 40, 20), button(menu, 0).getBounds());
        // Buttons without x and y stack down the menu: the second starts at y 20, below the first
        // button's 20-pixel image.
        assertEquals(new Rectangle(0, 20, 40, 20), button(menu, 1).getBounds());
        // Explicit x and y place the button, and its own 30x10 image sets its size.
        assertEquals(new Rectangle(100, 5, 30, 10), button(menu, 2).getBounds());
        assertEquals(new Color(0x123456), menu.getBackground());
    }

    @Test
    public void buttonsAppearThenFadeOnHover() throws Exception {
        host.param("Button1.text", "One").param("Button1.url", "one.html").start();
        Menu.Button button = button(host.menu(), 0);

        int first = Host.pixel(button);
        // The first frame painted is still near the red end (red above blue) because the appear
        // animation has not yet reached blue.
        assertTrue("starts near the last frame: " + Integer.toHexString(first), (first >> 16) > (first & 255));
        Host.waitFor("the first frame", () -> Host.pixel(button) == BLUE);
        // This waits for the animation thread to go idle before the hover starts.
        Thread.sleep(100); // the animation thread goes idle
        Host.mouse(button, MouseEvent.MOUSE_ENTERED);
        Host.waitFor("the mouse-over frame", () -> Host.pixel(button) == RED);
        Host.mouse(button, MouseEvent.MOUSE_EXITED);
        Host.waitFor("the first frame again", () -> Host.pixel(button) == BLUE);
    }

    @Test
    public void linkButtonShowsItsDocument() throws Exception {
        host.param("Button1.text", "One").param("Button1.url", "docs/one.html")
                .param("Button2.url", "two.html").param("Button2.target", "_blank")
                .start();

        Host.click(button(host.menu(), 0));
        Host.click(button(host.menu(), 1));

        // Both URLs resolve against the document base, and a button with no target gets _self.
        assertEquals(Arrays.asList(new URL(host.base, "docs/one.html") + " _self",
                new URL(host.base, "two.html") + " _blank"), host.shown);
    }

    /**
     * Button1.Button1 describes the first button inside Button1's submenu. On the second call in a
     * test the applet is already running, so it is not started again.
     */
    private SubmenuWindow openSubmenu() throws Exception {
        host.param("Button1.text", "More").param("Button1.Button1.text", "Inner")
                .param("Button1.Button1.url", "inner.html");
        if (host.applet == null) host.start();
        Host.click(button(host.menu(), 0));
        assertEquals(1, host.menu().menuWindows.size());
        return (SubmenuWindow) host.menu().menuWindows.get(0);
    }

    @Test
    public void submenuButtonOpensItsWindowBesideIt() throws Exception {
        SubmenuWindow window = openSubmenu();
        Menu.Button more = button(host.menu(), 0);

        assertTrue(window.isShowing());
        // The window's first child is the submenu panel held by the button that opened it.
        assertSame(more.submenu, window.getComponent(0));
        // Read off the screen: without a window manager, AWT may report a new window at 0, 0.
        Point p = more.getLocationOnScreen();
        Robot screen = new Robot();
        // The point just past the button's right edge must show the submenu's blue button image.
        Host.waitFor("the submenu beside its button",
                () -> (screen.getPixelColor(p.x + more.getWidth() + 1, p.y + 1).getRGB() & 0xffffff) == BLUE);

        Host.click(button(more.submenu, 0));
        // Clicking a link inside the submenu disposes its window and removes it from menuWindows.
        assertFalse(window.isDisplayable());
        assertEquals(0, host.menu().menuWindows.size());

        SubmenuWindow reopened = openSubmenu();
        // A press on the main menu closes a submenu that is still open.
        Host.mouse(host.menu(), MouseEvent.MOUSE_PRESSED);
        assertFalse(reopened.isDisplayable());
    }

    private static void windowEvent(Window window, int id) {
        // The listeners are called directly, so only they see the event and the window's real
        // focus state stays as it is. Any id other than activated is delivered as a deactivation.
        for (WindowListener listener : window.getWindowListeners()) {
            WindowEvent e = new WindowEvent(window, id);
            if (id == WindowEvent.WINDOW_ACTIVATED) listener.windowActivated(e);
            else listener.windowDeactivated(e);
        }
    }

    @Test
    public void submenusCloseASecondAfterTheLastWindowIsDeactivated() throws Exception {
        SubmenuWindow window = openSubmenu();
        Host.waitFor("the submenu to be activated", window::isActive);
        windowEvent(window, WindowEvent.WINDOW_DEACTIVATED);
        // Half a second after deactivation the window is still shown; it closes only once the
        // delay has passed.
        Thread.sleep(500);
        assertTrue(window.isShowing());
        Host.waitFor("the submenu to close", () -> !window.isDisplayable());

        SubmenuWindow again = openSubmenu();
        Host.waitFor("the submenu to be activated", again::isActive);
        windowEvent(again, WindowEvent.WINDOW_DEACTIVATED);
        // A reactivation within the delay cancels the close, so the window is still shown 1.5 s
        // later.
        windowEvent(again, WindowEvent.WINDOW_ACTIVATED);
        Thread.sleep(1500);
        assertTrue(again.isShowing());
    }

    @Test
    public void bannerShowsTheHomePage() throws Exception {
        host.param("Button1.url", "one.html").start();

        // Component 0 is the banner and component 1 is the menu; a press on the banner opens
        // MenuApplet.HOME in _blank.
        Host.mouse(host.applet.getComponent(0), MouseEvent.MOUSE_PRESSED);

        assertEquals(Arrays.asList(MenuApplet.HOME + " _blank"), host.shown);
    }

    @Test
    public void stopEndsTheAnimationThread() throws Exception {
        // The threads running before start() are recorded so that the applet's new thread can be
        // told apart.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // A long appear animation: stop() comes while the thread is between steps.
        host.param("Button1.url", "one.html").param("Button1.mouseOutAnimationLength", "3000").start();
        // A one-slot array lets the lambda store the thread it finds.
        Thread[] animation = new Thread[1];
        // The match is a new thread that is in a timed wait and has MenuApplet.run on its stack,
        // meaning it is sleeping between animation steps.
        Host.waitFor("the animation thread between two steps", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getState() == Thread.State.TIMED_WAITING
                        && Arrays.toString(t.getStackTrace()).contains(MenuApplet.class.getName() + ".run(")) animation[0] = t;
            return animation[0] != null;
        });

        host.stop();
        animation[0].join(2000);
        // stop() must end the sleeping thread within the two-second join.
        assertFalse(animation[0].isAlive());
    }
}
