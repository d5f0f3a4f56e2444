/*
 * Paints a component into an offscreen image and then copies that image to the screen in one draw.
 * The image is reallocated only when the component's size changes.
 */
package ru.mivavo.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Double buffer for a component. Helps to reduce flickering.
 */
public class OffscreenBuffer {
    private final Component component;
    private Graphics offscreenGraphics = null;
    private Image image = null;
    private int width, height;

    public OffscreenBuffer(Component component) {
        this.component = component;
    }


    public void update(Graphics g) {
        Dimension d = component.getSize();
        // The image is rebuilt on first use and on any size change. The old graphics context is
        // disposed before it is replaced.
        if (image == null || d.width != width || d.height != height) {
            width = d.width;
            height = d.height;
            image = component.createImage(width, height);
            if (offscreenGraphics != null) offscreenGraphics.dispose();
            offscreenGraphics = image.getGraphics();
        }

        component.paint(offscreenGraphics);
        g.drawImage(image, 0, 0, null);
    }
}
