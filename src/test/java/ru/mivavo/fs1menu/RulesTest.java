/*
 * Checks the pieces the menu is built on without showing a window: escape handling in
 * MenuApplet.convert, per-pixel blending in ImageFilter, and how Animation objects are shared,
 * sized and shaded. The animation test uses a Host only as the applet's stub, for parameters and
 * the document base, and never starts the applet.
 */
package ru.mivavo.fs1menu;

import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * The rules that the menu rests on: label escapes, pixel blending and the shared animation frames.
 */
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertAppliesEscapes() {
        // Here backslash-u0041 becomes A, an unknown escape (backslash-x) keeps only its letter,
        // and a trailing lone backslash is dropped.
        assertEquals("a\nb\tc\\dAxe", MenuApplet.convert("a\\nb\\tc\\\\d\\u0041\\xe\\"));
    }

    @Test
    public void imageFilterBlendsTowardsTheSecondImageOrBlack() {
        // The second image is two pixels wide: (1, 0) blends with its second pixel.
        ImageFilter towardsImage = new ImageFilter(new int[] {0, 0x0000c864, 0, 0}, 2, 0.25f);
        // Source r200 g100 b0 moves a quarter of the way to r0 g200 b100, giving 150, 125 and 25
        // (0x967d19). The source alpha is kept.
        assertEquals(0xff967d19, towardsImage.filterRGB(1, 0, 0xffc86400));
        // Row 2 lies past the second image's two rows, and the pixel comes back unchanged.
        assertEquals(0xff010203, towardsImage.filterRGB(0, 2, 0xff010203));

        ImageFilter towardsBlack = new ImageFilter(null, 0, 0.5f);
        // Towards black at 0.5, each colour channel halves (0x80, 0x40 and 0x20 become 0x40, 0x20
        // and 0x10), and the alpha 0x80 stays.
        assertEquals(0x80402010, towardsBlack.filterRGB(5, 5, 0x80804020));
    }

    private static int pixel(Animation animation, int frame, boolean shaded) {
        BufferedImage image = new BufferedImage(animation.width, animation.height, BufferedImage.TYPE_INT_RGB);
        animation.drawFrame(image.getGraphics(), 0, 0, frame, shaded);
        return image.getRGB(0, 0) & 0xffffff;
    }

    @Test
    public void animationsAreSharedAndSizedByTheLongestLength() throws Exception {
        // Shading 0 gives Button3 different settings from the other buttons, so it gets its own
        // animation.
        Host host = new Host(folder.getRoot()).png("b.png", 4, 2, 0x0000ff).png("o.png", 4, 2, 0xff0000)
                .param("Button.image", "b.png").param("Button.mouseOverImage", "o.png")
                .param("Button3.shading", "0");
        MenuApplet applet = new MenuApplet();
        applet.setStub(host);

        // Buttons 1 and 2 both take their images from the Button. fallback, so they get the same
        // instance.
        Animation shared = Animation.getAnimation(applet, "Button1.", "Button.");
        assertSame(shared, Animation.getAnimation(applet, "Button2.", "Button."));
        Animation unshaded = Animation.getAnimation(applet, "Button3.", "Button.");
        assertNotSame(shared, unshaded);

        // The lengths 60, 120 and 90 on one animation are asked for. The longest, 120, sets the
        // frame count checked below.
        shared.addLength(60);
        shared.addLength(120);
        shared.addLength(90);
        unshaded.addLength(120);
        Animation.generateAll();

        assertEquals(4, shared.getFramesNumber());
        // Frame 1 of 4 is a third of the way from blue to red; shading 0.15 darkens it.
        assertEquals(0x5500a9, pixel(shared, 1, false));
        // Each channel is multiplied by 0.85 and truncated: 85 gives 72 (0x48) and 169 gives 143
        // (0x8f).
        assertEquals(0x48008f, pixel(shared, 1, true));
        // With shading 0, every shaded frame equals its unshaded frame.
        for (int i = 0; i < 4; i++) assertEquals(pixel(unshaded, i, false), pixel(unshaded, i, true));
    }
}
