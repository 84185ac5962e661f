/*
 * Operations the level calls on its scripted NPC: placing it, setting its target, facing and
 * animation, and polling isDone and isShown to follow a scripted walk.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's NPC as the level drives it.
 */
public interface Updatable2 {
    void startAnimation( int anim );

    void setState( byte s );

    void setEnabled( boolean ok );

    void setTargetX( int value );

    void setTargetY( int value );

    void setX( int value );

    void setY( int value );

    void setFacingRight( boolean right );

    boolean isDone();

    boolean isShown();

    int getX();

    int getY();

    void setPosition( int new_x, int new_y );

    void update();

    void draw( Graphics g );
}
