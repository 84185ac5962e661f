/*
 * Holds one hit image at a time and draws it above the struck enemy for four paints. trigger picks
 * and places the image, draw counts the paints down, and isReady turns true once they run out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a hit image over an enemy for a few paints: kind 0 ice, 1 pk, 2 fire, 3 light, 4 ice.
 */
public final class AttackEffect {
    private final Image[] images;
    private Image image;
    private int x;
    private int y;
    private int ticks;

    public AttackEffect(final Image ice, final Image fire, final Image pk, final Image light) {
        this.images = new Image[] { ice, pk, fire, light, ice };
        this.ticks = 0;
    }

    public final void trigger(final int kind, final Updatable updatable) {
        this.image = this.images[kind];
        // Centres the image on the enemy's x: a 30-pixel-wide image on an enemy at x 100 is drawn
        // from x 85.
        this.x = updatable.getX() - (this.image.getWidth() >> 1);
        this.y = updatable.getLow(0);
        this.ticks = 4;
    }

    public final boolean isReady() {
        return this.ticks == 0;
    }

    public final void draw(final Graphics graphics) {
        if (this.ticks > 0) {
            graphics.drawImage(this.image, this.x, this.y, 0);
            --this.ticks;
        }
    }
}
