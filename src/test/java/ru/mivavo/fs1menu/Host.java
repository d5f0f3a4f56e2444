package ru.mivavo.fs1menu;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/**
 * The applet host's part for the tests: parameters from a map, a document base in a temporary
 * folder, images through the Toolkit and a record of showDocument calls.
 */
class Host implements AppletStub, AppletContext {
    final Map<String, String> params = new HashMap<String, String>();
    final List<String> shown = new ArrayList<String>();
    final URL base;
    MenuApplet applet;
    private Frame frame;
    private boolean stopped;

    Host(File dir) throws IOException {
        base = new File(dir, "page.html").toURI().toURL();
    }

    /** Writes a one-colour PNG into the document base folder. */
    Host png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(new URL(base, name).getPath()));
        return this;
    }

    Host param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** Shows the applet in a frame, then calls init() and start() as the host does. */
    MenuApplet start() throws InterruptedException {
        applet = new MenuApplet();
        applet.setStub(this);
        frame = new Frame();
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 300, 200);
        frame.setBounds(0, 0, 300, 200);
        frame.setVisible(true);
        // Without a window manager, AWT misreports where windows opened before this one is active lie.
        waitFor("the frame to be activated", frame::isActive);
        applet.init();
        applet.start();
        return applet;
    }

    void stop() {
        if (!stopped) applet.stop();
        stopped = true;
    }

    void close() {
        if (applet == null) return;
        stop();
        applet.disposeSubmenus();
        applet.destroy();
        frame.dispose();
    }

    Menu menu() {
        return (Menu) applet.getComponent(1);
    }

    /** Dispatches mouse events to a component on the event thread, as on screen. */
    static void mouse(Component c, int... ids) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (int id : ids)
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        });
    }

    static void click(Component c) throws Exception {
        mouse(c, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED);
    }

    /** The colour that a component paints at its top left corner. */
    static int pixel(Component c) {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(image.getGraphics());
        return image.getRGB(0, 0) & 0xffffff;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singleton(applet)); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
