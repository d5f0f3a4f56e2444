/*
 * Lays out a column of animated image buttons read from applet parameters and handles their mouse
 * behaviour. init scans the parameters Button1, Button2 and so on under a prefix until one defines
 * neither url nor text nor a nested Button1.text, and builds a recursive Menu for each nested
 * group. Each Button steps through its shared Animation frames as runAnimation is called, and
 * blends its text colour by frame position. On click a button either opens a page or shows its
 * submenu in a SubmenuWindow placed beside it. Open submenu windows are tracked in menuWindows so
 * that a press elsewhere closes them.
 */
package ru.mivavo.fs1menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Contains menu area.
 */
public class Menu extends Container implements MouseListener {
    private static final String BUTTON_PREFIX = "Button.";
    MenuApplet applet;
    private int prefWidth = -1, prefHeight = -1;
    private Image background = null;
    /**
     * Holds the SubmenuWindows opened from this menu's buttons; SubmenuWindow.dispose removes
     * itself from here.
     */
    Vector menuWindows = new Vector();

    /**
     * Will not actually layout components. call init instead
     */
    Menu(MenuApplet applet) {
        this.applet = applet;
    }

    /**
     * Layouts components. EXPECTS INITIALIZED APPLET.
     */
    void init(String prefix)
            throws MalformedURLException, InterruptedException {
        // Uses absolute positioning: each button's location and size are set explicitly below.
        setLayout(null);

        //Load backgound image:
        final String background_ = applet.getParameter(prefix + "Background.image");
        if (background_ != null) {
            background = applet.getImage(applet.getDocumentBase(), background_);
            MediaTracker tr = new MediaTracker(this);
            tr.addImage(background, 0);
            // Waits for the background so that paint can read its size. Any exception is
            // swallowed, and paint then skips the image until its size is known.
            try {
                tr.waitForAll();
            } catch (Exception ignore) {
            }
        }

        setBackground(Color.decode(applet.getParameter(prefix, "", "Background.color", "#ffffff")));

        int maxWidth = 0, curHeight = 0, curWidth = 0;
        for (int i = 1; ; i++) {
            //Find Button's URL:
            final String id = prefix + "Button" + i + ".";
            String url = applet.getParameter(id + "url");
            String label = applet.getParameter(id + "text");
            Menu submenu = null;

            //Validate options:
            if (url != null && label == null) {
                label = url.toString();
            } else if (url == null && applet.getParameter(id + "Button1.text") != null) {
                submenu = new Menu(applet);
                //Generate submenu
                submenu.init(id);
            } else if (url == null && label == null) break;

            if (label != null) label = MenuApplet.convert(label);
            Button button = new Button(this, label, url,
                    applet.getParameter(id, BUTTON_PREFIX, "target", "_self"),
                    submenu, Animation.getAnimation(applet, id, BUTTON_PREFIX),
                    Integer.parseInt(applet.getParameter(id, BUTTON_PREFIX, "mouseOverAnimationLength", "200")),
                    Integer.parseInt(applet.getParameter(id, BUTTON_PREFIX, "mouseOutAnimationLength", "500")),
                    Font.decode(applet.getParameter(id, BUTTON_PREFIX, "font", "Helvetica-bold-12")),
                    Color.decode(applet.getParameter(id, BUTTON_PREFIX, "textColor", "#0000ff")),
                    Color.decode(applet.getParameter(id, BUTTON_PREFIX, "mouseOverTextColor", "#ff0000"))
            );

            // x defaults to the previous button's x and y to the running height, so unplaced
            // buttons stack vertically; e.g. two 100x20 buttons land at (0,0) and (0,20).
            curWidth = Integer.parseInt(applet.getParameter(id, BUTTON_PREFIX, "x", String.valueOf(curWidth)));
            curHeight = Integer.parseInt(applet.getParameter(id, BUTTON_PREFIX, "y", String.valueOf(curHeight)));
            button.setLocation(curWidth, curHeight);
            Dimension availSize = button.getPreferredSize();
            button.setSize(availSize);
            maxWidth = Math.max(maxWidth, curWidth + availSize.width);
            add(button);

            // An explicit y restarts the running height from that button.
            curHeight += availSize.height;
        }

        //Height up to the bottom of the last button
        if (prefHeight < 0) prefHeight = curHeight;
        //and maximum width
        if (prefWidth < 0) prefWidth = maxWidth;

        addMouseListener(this);
    }

    //Size computed in init
    public Dimension getPreferredSize() {
        return new Dimension(prefWidth, prefHeight);
    }

    /**
     * Draws text in bounds
     */
    static void drawStringInRect(String text, int x, int y, int width, int height, Graphics g, FontMetrics fm) {
        //draw line by line:
        StringTokenizer tok = new StringTokenizer(text, "\n");
        int step = fm.getHeight();
        // Centres the block of lines vertically: height 40, line height 15 and two lines start at
        // y + 5. Each line is then centred horizontally and drawn at its baseline.
        y = y + Math.round(((float) height - step * tok.countTokens()) / 2f);
        for (String line; tok.hasMoreTokens(); y = y + step) g.drawString(line = tok.nextToken(),
                (width - fm.stringWidth(line)) / 2 + x, y + fm.getAscent());
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getSize().width, getSize().height);
        if (background != null) {
            final int bgWidth = background.getWidth(null), bgHeight = background.getHeight(null);
            // Image sizes are -1 until loaded, and a zero step would never advance the loop, so
            // tiling runs only with positive dimensions.
            if (bgWidth > 0 & bgHeight > 0) for (int x = 0; x < getSize().width; x += bgWidth)
                for (int y = 0; y < getSize().height; y += bgHeight)
                    g.drawImage(background, x, y, this);
        }
        // Children are drawn after the background so the buttons paint over it.
        super.paint(g);
    }

    void disposeSubmenus() {
        for (Enumeration e = menuWindows.elements(); e.hasMoreElements();) ((Window) e.nextElement()).dispose();
    }

    public void mousePressed(MouseEvent e) {
        // A press on empty menu area closes the submenus opened from this menu.
        disposeSubmenus();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    static class Button extends Component
            implements MouseListener {
        private String label, url;
        private String target;
        Menu submenu;
        private Color textColor1, textColor2;
        private Font font;

        private Animation animation;
        private int mouseOverLength, mouseOutLength;

        /**
         * Fractional frame position; paint truncates it to pick the image.
         */
        private float frame;
        /**
         * Frames per animation step: a positive value fades toward the mouse-over image, a
         * negative value fades back, and zero means idle.
         */
        private float frameDelta;
        private boolean pressed, hovered;

        final Menu menu;

        Button(Menu menu, String label, String url,
               String target,
               Menu submenu,
               Animation animation,
               int mouseOverLength, int mouseOutLength,
               Font font,
               Color textCol1, Color textCol2) {
            this.menu = menu;

            pressed = hovered = false;

            this.label = label;
            this.url = url;
            this.target = target;
            this.submenu = submenu;
            this.textColor1 = textCol1;
            this.textColor2 = textCol2;
            this.font = font;
            this.animation = animation;
            this.mouseOverLength = mouseOverLength;
            this.mouseOutLength = mouseOutLength;

            frame = 0;
            frameDelta = 0;

            // Registers with the applet and raises the shared animation's duration; e.g. the
            // defaults 200 and 500 request 500 ms.
            menu.applet.buttons.addElement(this);
            animation.addLength(Math.max(mouseOverLength, mouseOutLength));

            addMouseListener(this);
        }

        /**
         * Advances one step, then clamps at the first or last frame and stops there. Returns true
         * only while the button still needs further steps.
         */
        synchronized boolean runAnimation() {
            if (frameDelta == 0) return false;
            frame += frameDelta;
            if (frame <= 0) {
                frame = 0;
                frameDelta = 0;
                repaint();
                return false;
            } else if (frame >= animation.getFramesNumber() - 1) {
                frame = animation.getFramesNumber() - 1;
                frameDelta = 0;
                repaint();
                return false;
            }
            repaint();
            return true;
        }

        public Dimension getPreferredSize() {
            return new Dimension(animation.width, animation.height);
        }

        public synchronized void paint(Graphics g) {
            // When the button is pressed with the pointer over it, drawing shifts by one pixel and
            // uses the shaded frame.
            int x = (pressed && hovered) ? 1 : 0, y = (pressed && hovered) ? 1 : 0;

            animation.drawFrame(g, x, y, (int) frame, pressed && hovered);

            // The weight runs from 1/N at the first frame to 1 at the last, e.g. 1/16 to 16/16
            // with 16 frames.
            final float weigth = (frame + 1f) / animation.getFramesNumber();

            if (label != null) {
                //Draw text:
                g.setFont(font);
                int color = ImageFilter.averageColor(textColor1.getRGB(), textColor2.getRGB(), weigth);
                //Shade text while pressed:
                if (pressed && hovered) color = ImageFilter.averageColor(color, 0, animation.shading);

                g.setColor(new Color(color));
                Menu.drawStringInRect(label, x, y, getSize().width, getSize().height, g, g.getFontMetrics());
            }
        }

        /**
         * Starts at the mouse-over frame and fades back over mouseOutLength.
         */
        synchronized void appearAnimation() {
            frame = animation.getFramesNumber() - 1;
            frameDelta = -(float) (Animation.INTERVAL * animation.getFramesNumber()) / mouseOutLength;
        }

        public void mouseEntered(MouseEvent e) {
            hovered = true;
            synchronized (this) {
                // Example: 16 frames over 200 ms give 30*16/200 = 2.4 frames per step, reaching
                // the last frame in about seven steps.
                frameDelta = (float) (Animation.INTERVAL * animation.getFramesNumber()) / mouseOverLength;
            }
            synchronized (menu.applet.animationMonitor) {
                // Wakes one thread waiting on the shared animation monitor.
                menu.applet.animationMonitor.notify();
            }
        }

        public void mouseExited(MouseEvent e) {
            hovered = false;
            synchronized (this) {
                frameDelta = -(float) (Animation.INTERVAL * animation.getFramesNumber()) / mouseOutLength;
            }
            synchronized (menu.applet.animationMonitor) {
                menu.applet.animationMonitor.notify();
            }

        }

        public void mousePressed(MouseEvent e) {
            // Pressing any button first closes the submenus already opened from this menu.
            menu.disposeSubmenus();
            pressed = true;
            repaint();
        }

        public void mouseReleased(MouseEvent e) {
            pressed = false;
            repaint();
        }

        public void mouseClicked(MouseEvent e) {
            //Invoke Button Action:
            if (url != null) {
                try {
                    //Resolve relative to the document base:
                    final URL url = new URL(menu.applet.getDocumentBase(), this.url);
                    menu.applet.getAppletContext().showDocument(url, target);
                } catch (Exception er1) {
                    // Bad URLs or failures opening the page are reported on stderr, and handling
                    // continues.
                    System.err.println(MenuApplet.TITLE + ": " + er1);
                }
            }

            if (submenu != null) {
                //A submenu button:
                SubmenuWindow dialog = new SubmenuWindow(this, label != null ? label.replace('\n', ' ') : "");
                dialog.setLayout(new BorderLayout());
                dialog.add(submenu, BorderLayout.CENTER);
                dialog.pack();
                Point p = getLocationOnScreen();
                Dimension desktop = Toolkit.getDefaultToolkit().getScreenSize();
                // Opens to the right of the button, clamped to the screen; e.g. x 700, button
                // width 100 and window width 150 on an 800-pixel screen give min(800, 650) = 650.
                dialog.setLocation(
                        Math.min(p.x + getSize().width, desktop.width - dialog.getSize().width),
                        Math.min(p.y - dialog.getInsets().top / 2, desktop.height - dialog.getSize().height)
                );
                dialog.show();

                // Tracked so that a later press or dispose can close it.
                menu.menuWindows.addElement(dialog);
            } else {
                //A simple button:
                menu.applet.disposeSubmenus();
            }
        }
    }
}
