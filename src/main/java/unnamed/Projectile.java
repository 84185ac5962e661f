package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An enemy's shot: one tile a move, left, or right when flipped, until it leaves the screen.
 */
public final class Projectile extends Sprite {

    private int tileX;

    private int tileY;

    public Projectile( String name, Image img ){
        super( name, img );
    }

    public final void moveTo( int x, int y ){
        tileX = x;
        tileY = y;
    }

    public final void setFlipped( boolean flipped ){
        setShape( flipped ? 2 : 0 );
    }

    public final int getTileX(){
        return tileX;
    }

    public final int getTileY(){
        return tileY;
    }

    public final void move(){
        // Shape 2 (flipped) moves one tile right; any other shape moves one tile left.
        tileX += getShape() == 2 ? 1 : -1;

        // The bound tests the sprite's screen x from setPosition, not tileX.
        if( getX() < 0 || getX() > 240 )
            setActive( false );
    }
}
