/*
 * A top-level frame that holds a submenu, is painted through an OffscreenBuffer and reports
 * activation changes to the applet. The active flag pairs each windowActivated call with one
 * windowDeactivated call, including the activation counted at construction and released on
 * dispose.
 */
package ru.mivavo.fs1menu;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import ru.mivavo.awt.OffscreenBuffer;

class SubmenuWindow extends Frame implements WindowListener {
    private boolean active;
    private OffscreenBuffer offscreen;
    private final Menu.Button button;

    SubmenuWindow(Menu.Button button, String title) {
        super(title);
        this.button = button;
        active = true;
        this.offscreen = new OffscreenBuffer(this);
        setResizable(false);
        addWindowListener(this);

        button.menu.applet.windowActivated();
    }

    /**
     * Skips the default clear-then-paint so the whole window is composed offscreen first.
     */
    public synchronized void update(Graphics g) {
        offscreen.update(g);
    }

    public void paint(Graphics g) {
        MenuApplet.enableAA(g);
        super.paint(g);
    }

    public void dispose() {
        //Delete from recently created submenus:
        button.menu.menuWindows.removeElement(this);
        // Nested submenus close first. Then every button of this submenu gets a synthetic exit so
        // that its fade-out starts.
        button.submenu.disposeSubmenus();

        Component[] comps = button.submenu.getComponents();
        for (int i = 0; i <= comps.length - 1; i++) {
            if (comps[i] instanceof Menu.Button) {
                ((Menu.Button) comps[i]).mouseExited(null);
            }
        }

        super.dispose();
        // Only an active window reports deactivation, so closing after focus loss does not count
        // twice.
        if (active) {
            active = false;
            button.menu.applet.windowDeactivated();
        }
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Closing from the window frame goes through the same cleanup.
        dispose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
        if (active) return;
        active = true;
        button.menu.applet.windowActivated();
    }

    public void windowDeactivated(WindowEvent e) {
        if (!active) return;
        active = false;
        button.menu.applet.windowDeactivated();
    }
}
