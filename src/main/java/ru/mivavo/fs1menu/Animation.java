/*
 * Builds and caches per-button image sequences that fade from a normal image to a mouse-over
 * image, plus darkened copies of each frame for the pressed state. getAnimation shares one
 * instance among buttons whose two image URLs and shading match. Each button then raises the
 * needed duration through addLength, and generateAll later rebuilds the frame arrays to fit the
 * longest duration. The frame count is the duration divided by INTERVAL, so longer durations give
 * more intermediate blends. Drawing and frame queries are synchronized with generate, so they do
 * not run while the arrays are being rebuilt.
 */
package ru.mivavo.fs1menu;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.FilteredImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

class Animation {
    /**
     * Milliseconds per frame; a 500 ms duration gives 500 / 30 = 16 frames.
     */
    final static int INTERVAL = 30;
    private Image[] frames, shadedFrames;
    private final Image image1, image2;
    final float shading;
    private Component target;
    private boolean loaded = false;
    private int maxLength = INTERVAL;
    int width, height;

    private static Hashtable cache = new Hashtable();

    static synchronized Animation getAnimation(MenuApplet applet, String prefix, String name)
            throws MalformedURLException, InterruptedException {
        final String image = applet.getParameter(prefix, name, "image");
        final String mouseOverImage = applet.getParameter(prefix, name, "mouseOverImage");
        final float shading = Float.valueOf(applet.getParameter(prefix, name, "shading", "0.15")).floatValue();
        Key key = new Key(new URL(applet.getDocumentBase(), image),
                new URL(applet.getDocumentBase(), mouseOverImage),
                shading);
        Animation animation = (Animation) cache.get(key);
        if (animation != null) return animation;

        animation = new Animation(applet,
                applet.getImage(key.url1), applet.getImage(key.url2), shading);
        cache.put(key, animation);

        return animation;
    }

    private static class Key {
        URL url1;
        URL url2;
        float shading;

        Key(URL url1, URL url2, float shading) {
            this.url1 = url1;
            this.url2 = url2;
            this.shading = shading;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) return false;
            return ((Key) obj).shading == shading &&
                    url1.equals(((Key) obj).url1) && url2.equals(((Key) obj).url2);
        }

        /**
         * Hashing only url1 is consistent with equals, since equal keys always share url1.
         */
        public int hashCode() {
            return url1.hashCode();
        }
    }

    private Animation(final Component target, final Image image, final Image mouseOverImage, float shading)
            throws InterruptedException {
        this.image1 = image;
        this.image2 = mouseOverImage;
        this.shading = shading;
        this.target = target;

        frames = new Image[1];
        shadedFrames = new Image[1];
        frames[0] = image1;
        // With a single slot the mouse-over image replaces the normal one, so until generate runs
        // the only frame is image2.
        frames[frames.length - 1] = image2;

        MediaTracker tracker = new MediaTracker(target);
        tracker.addImage(image1, 0);
        tracker.addImage(image2, 0);
        // Blocks until both images finish loading so that their width and height are known.
        tracker.waitForID(0);

        width = image1.getWidth(null);
        height = image1.getHeight(null);
    }

    synchronized void drawFrame(Graphics g, int x, int y, int frame, boolean shaded) {
        g.drawImage(shaded ? shadedFrames[frame] : frames[frame], x, y, null);
    }

    synchronized int getFramesNumber() {
        return frames.length;
    }

    synchronized void addLength(int maxLength) {
        // Only a longer duration invalidates the frames; a shorter request keeps the current
        // count.
        if (maxLength > this.maxLength) {
            loaded = false;
            this.maxLength = maxLength;
        }
    }

    synchronized void generate()
            throws InterruptedException {
        if (loaded) return;

        // Example: a maxLength of 500 gives 16 frames, and frames 1 to 14 blend toward image2 with
        // weights 1/15 through 14/15.
        frames = new Image[maxLength / INTERVAL];
        shadedFrames = new Image[maxLength / INTERVAL];
        frames[0] = image1;
        frames[frames.length - 1] = image2;

        MediaTracker tracker = new MediaTracker(target);
        ImageFilter imgFilter;
        final int w = image2.getWidth(null);
        final int h = image2.getHeight(null);
        final int[] pixels = new int[w * h];
        // The pixels of image2 are grabbed once and shared by every blending filter; pixels of
        // image1 beyond the area of image2 stay unchanged.
        new PixelGrabber(image2, 0, 0, w, h, pixels, 0, w).grabPixels();
        // intermediate frames blend image1 towards image2
        for (int i = 1; i <= frames.length - 2; i++) {
            imgFilter = new ImageFilter(pixels, w, (float) i / (frames.length - 1));
            frames[i] = target.createImage(new FilteredImageSource(image1.getSource(), imgFilter));
            tracker.addImage(frames[i], 0);
        }
        tracker.waitForID(0);

        for (int i = 0; i <= frames.length - 1; i++) {
            // Shading near zero reuses the plain frames instead of filtering them.
            if (shading > 0.001f) {
                imgFilter = new ImageFilter(null, 0, shading);
                shadedFrames[i] = target.createImage(new FilteredImageSource(frames[i].getSource(), imgFilter));
                tracker.addImage(shadedFrames[i], 1);
            } else shadedFrames[i] = frames[i];
        }
        tracker.waitForID(1);

        loaded = true;
    }

    static void generateAll() {
        // A failure in one animation is printed, and the remaining animations still generate.
        for (Enumeration e = cache.elements(); e.hasMoreElements();)
            try {
                ((Animation) e.nextElement()).generate();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
    }
}
