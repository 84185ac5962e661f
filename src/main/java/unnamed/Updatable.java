/*
 * Operations the level calls on an enemy: tile steps, state and mode, health and damage, facing,
 * its shot, collision boxes, action picks, and its own update and draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy as the level drives it.
 */
public interface Updatable {
    byte getState();

    void setState( byte state );

    int getPhase();

    void setMode( int value );

    int getTileX();

    int getTileY();

    void stepX( int d );

    void stepY( int d );

    int getX();

    int getShape();

    int getBoxCount();

    int getMin( int box );

    /**
     * AttackEffect.trigger draws its image at getLow(0), so a hit enemy's current frame needs a
     * box 0.
     */
    int getLow( int box );

    int getSize( int box );

    int getExtent( int box );

    int getHealth();

    int getMaxHealth();

    void takeDamage( int value );

    int getAttack();

    int getPortrait();

    void setFacing( boolean left );

    boolean isFacingLeft();

    boolean isShooting();

    Projectile getProjectile();

    byte pickIdleAction();

    byte pickWalkAction();

    void update();

    void draw( Graphics g );

    void setPosition( int new_x, int new_y );

    void setActive( boolean ok );

    boolean isAlive();

    boolean isFinished();

    boolean isCharging();

    boolean isGuarding();
}
