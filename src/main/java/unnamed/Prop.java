package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An item on the ground that heals and restores mana when the player picks it up.
 */
public final class Prop extends Sprite {

    public int tileX;

    public int tileY;

    public int healAmount;

    public int manaAmount;

    public Prop( String name, Image img, int heal, int mana ){
        super( name, img );

        healAmount = heal;
        manaAmount = mana;

        // Starts active, unlike a plain Sprite.
        active = true;
    }
}
