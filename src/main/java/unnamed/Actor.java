package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base of the player and the enemies: tile position (x in columns, y in half-rows), health,
 * facing and the state each plays.
 */
public class Actor extends Sprite {

    /**
     * State the actor plays now; isCharging treats 22 as charging.
     */
    byte state;

    /**
     * State queued by place or setDirection, played in modes 1 to 4.
     */
    byte nextState;

    /**
     * Returned by getPhase.
     */
    int mode;

    /**
     * Tile position, x in columns and y in half-rows; stepX and stepY move it by whole tiles.
     */
    int posX;
    int posY;

    /**
     * End tile given to place.
     */
    int targetX;
    int targetY;

    /**
     * The player starts full; enemies get theirs from the script.
     */
    int health = 100;
    int maxHealth = 100;

    int energy;

    boolean dead;

    /**
     * Mirrors the sprite through refresh.
     */
    boolean facingLeft;

    Projectile effect;

    int stateCounter;

    /**
     * Frozen time: recoverTimer counts down from recoverTime.
     */
    int recoverTimer;
    int recoverTime;

    /**
     * Guard roll: only while aggression is positive, about 10 in chanceRange.
     */
    int aggression;
    int chanceRange;

    private int type;

    public Actor( String name, Image img ){
        super( name, img );

        active = true;
    }

    public final byte getState(){
        return state;
    }

    public final int getPhase(){
        return mode;
    }

    public void setMode( int value ){
        mode = value;
    }

    public final int getTileX(){
        return posX;
    }

    public final int getTileY(){
        return posY;
    }

    public final void setTileX( int value ){
        posX = value;
    }

    public final void setTileY( int value ){
        posY = value;
    }

    public final void stepX( int d ){
        posX += d;
    }

    public final void stepY( int d ){
        posY += d;
    }

    public final void setTargetX( int value ){
        targetX = value;
    }

    public final void setTargetY( int value ){
        targetY = value;
    }

    public final void setDirection( byte value ){
        nextState = value;
    }

    public final int getHealth(){
        return health;
    }

    public final void setHealth( int value ){
        health = value;
    }

    public final int getMaxHealth(){
        return maxHealth;
    }

    public final void setMaxHealth( int value ){
        maxHealth = value;
    }

    /**
     * Health is not clamped, so it can go below zero; callers test for health at or under zero.
     */
    public final void takeDamage( int value ){
        health -= value;
    }

    /**
     * The same 7 for every actor, whatever its type.
     */
    public final int getAttack(){
        return 7;
    }

    public final boolean isFinished(){
        return dead;
    }

    public final void setDying( boolean ok ){
        dead = ok;
    }

    /**
     * Reads the sprite's active flag, which the constructor sets; isFinished reads dead instead.
     */
    public final boolean isAlive(){
        return active;
    }

    public final void setFacing( boolean left ){
        facingLeft = left;
    }

    public final boolean isFacingLeft(){
        return facingLeft;
    }

    /**
     * Shape 2 mirrors the frame, so call this after setFacing for the change to show.
     */
    public final void refresh(){
        setShape( facingLeft ? 2 : 0 );
    }

    public final void setType( int value ){
        type = value;
    }

    /**
     * Cell of the enemy portrait strip.
     */
    public final int getPortrait(){
        return type;
    }

    /**
     * Only queues the variant as nextState; state itself is left as it is.
     */
    public final void place( int variant, int startX, int startY, int endX, int endY ){
        nextState = ( byte ) variant;
        posX = startX;
        posY = startY;
        targetX = endX;
        targetY = endY;
    }

    /**
     * Sets both the length and the running timer, so every call restarts a full countdown.
     */
    public final void setCounter( int value ){
        recoverTime = value;
        recoverTimer = value;
    }

    public final void setAggression( int value ){
        aggression = value;
    }

    public final void setChanceRange( int value ){
        chanceRange = value;
    }

    public final boolean isCharging(){
        return state == 22;
    }

    /**
     * Needs effect to be set first.
     */
    public final boolean isShooting(){
        return effect.active;
    }

    public final Projectile getProjectile(){
        return effect;
    }
}
