/*
 * Runs one enemy a tick at a time. update advances the current sequence frame and, in mode 0,
 * moves between numbered states; modes 1 to 4 walk straight to targetX/targetY, play the state
 * queued in nextState, or do both in turn. setState stores the state and puts on a new sequence
 * only when a different one is showing. Idle waits out pauseTimer, then uses the canvas's random
 * generator to pick a step direction and the next state, and walking asks the canvas before each
 * one-pixel step. The chains from states 3, 5 and 6 read the inherited health and end back at idle
 * or in state 4, which sets dead.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// Enemy driven by a state machine: wanders at random and spawns an effect sprite
public final class Enemy extends Actor implements Updatable {

    /**
     * Index of the direction case used by state 1; the constructor's 20 matches no case, so a walk
     * begun before the first idle pick takes no steps.
     */
    private int moveDirection;
    /**
     * Added to the base wait of 20 by resetPauseTimer, so it lengthens every idle wait after the
     * first, which starts from the constructor's plain 20.
     */
    private int pauseLength;
    /**
     * Counts idle ticks down to zero; idle acts on the tick it reads 0, so the initial 20 gives 21
     * idle ticks and a reset value of 25 gives 26.
     */
    private int pauseTimer;

    /**
     * Canvas supplying the random generator, the step checks and the shot image; it must be
     * non-null before the effect line in the constructor dereferences it.
     */
    private GameCanvas level;

    public Enemy( String name, Image img, GameCanvas canvas){

        super( name, img );
        moveDirection = 20;
        pauseLength = 5;

        pauseTimer = 20;

        level = canvas;

        // Each enemy owns one projectile built from the canvas's shot image; state 31 later
        // positions, flips and activates it.
        effect = new Projectile( "/eh6.sprite", level.shotImage );

    }

    /**
     * Called when the idle wait expires, when the pause sequence is first put on, and when pause
     * ends, so a pause both arms and rearms the wait.
     */
    private void resetPauseTimer(){
        pauseTimer = 20 + pauseLength;
    }

    /**
     * Repeating the current state leaves the running sequence alone. Several states share a
     * sequence: 1, 22 and 28 all use 1, and 21 and 30 both use 7. A state with no case keeps
     * whatever sequence was showing.
     */
    public final void setState( byte state ){
        
        this.state = state;

        // set sequence according to state

        switch ( this.state ){

            // idle
            case 0:
                if( getAnimation() != 0 )
                    setAnimation( ( byte ) 0 );
                break;

            // walk
            case 1:
                if( getAnimation() != 1 )
                    setAnimation( ( byte ) 1 );
                break;

            // pause
            case 2:
                if( getAnimation() != 2 ){
                    setAnimation( ( byte ) 2 );
                    // The timer is reset only when the pause sequence is first put on, not on
                    // repeated calls while it plays.
                    resetPauseTimer();
                }
                break;

            case 3:
                if( getAnimation() != 3 )
                    setAnimation( ( byte ) 3 );
                break;

            // dying
            case 4:
                if( getAnimation() != 4 )
                    setAnimation( ( byte ) 4 );
                break;


            case 5:
                if( getAnimation() != 5 )
                    setAnimation( ( byte ) 5 );
                break;

            case 6:
                if( getAnimation() != 6 )
                    setAnimation( ( byte ) 6 );
                break;


            case 21:
                if( getAnimation() != 7 )
                    setAnimation( ( byte ) 7 );
                break;

            case 22:
                if( getAnimation() != 1 )
                    setAnimation( ( byte ) 1 );
                break;

            case 23:
                if( getAnimation() != 8 )
                    setAnimation( ( byte ) 8 );
                break;


            case 28:
                if( getAnimation() != 1 )
                    setAnimation( ( byte ) 1 );
                break;


            case 30:
                if( getAnimation() != 7 )
                    setAnimation( ( byte ) 7 );
                break;

            // spawns the effect sprite when done
            case 31:
                if( getAnimation() != 13 )
                    setAnimation( ( byte ) 13 );
                break;

            case 13:
                if( getAnimation() != 9 )
                    setAnimation( ( byte ) 9 );
                break;

            case 14:
                if( getAnimation() != 10 )
                    setAnimation( ( byte ) 10 );
                break;

            case 15:
                if( getAnimation() != 11 )
                    setAnimation( ( byte ) 11 );
                break;

            case 16:
                if( getAnimation() != 12 )
                    setAnimation( ( byte ) 12 );
                break;


            default:
                break;
        }

    }


    /**
     * Called once per tick; the sprite is refreshed after the switch whatever branch ran, besides
     * the refreshes inside the cases.
     */
    public final void update(){

        switch( mode ){

            case 0:
                
                switch( state ){

                    // idle
                    case 0:

                        boolean done = false;

                        // done is true only on the tick the timer reads zero, and that same tick
                        // rearms it to 25 before the choice is made.
                        if( pauseTimer == 0 ){
                            
                            resetPauseTimer();

                            done = true;

                        } else {
                            pauseTimer--;
                            done = false;
                        }
                        
                        if( done ){

                            // moveDirection picks the direction case in state 1. The art faces left
                            // and facingLeft mirrors it to face right, so 0-4 walk left and 3-7
                            // right, the way the enemy faces; 3 and 4 (up, down) are in both.
                            if( !facingLeft )
                                moveDirection = Math.abs( level.random.nextInt() ) % 5;
                            else
                                moveDirection = 3 + Math.abs( level.random.nextInt() ) % 5;

                            // Math.abs of a remainder by 100 gives 0 to 99: 0-9 stay idle, 10-19
                            // walk, 20-29 pause, 30-39 state 31, 40-69 state 28 and 70-99 state
                            // 22, so 28 and 22 are each three times as likely as the others.
                            int rnd = Math.abs( level.random.nextInt() % 100 );

                            if( rnd < 10 )
                                setState( ( byte ) 0 );
                            else if( rnd < 20 )
                                setState( ( byte ) 1 );
                            else if( rnd < 30 )
                                setState( ( byte ) 2 );
                            else if( rnd < 40 )
                                setState( ( byte ) 31 );
                            else if( rnd < 70 )
                                setState( ( byte ) 28 );
                            else
                                setState( ( byte ) 22 );
                        }


                        // Idle refreshes and advances every tick, waiting or not, so the idle
                        // sequence keeps looping.
                        refresh();
                        nextFrame();

                        break;


                    // move
                    case 1:

                        // check end
                        if( getFrame() == getFrameCount() - 1 ){

                            // A walk ends when the sequence reaches its last frame, so it lasts
                            // frameCount minus one ticks of stepping.
                            setState( ( byte ) 0 );

                        } else {

                            // step in the chosen direction

                            switch( moveDirection ){


                                // down left
                                case 0:

                                    // Each axis is checked separately, so a diagonal blocked on
                                    // one axis still slides along the other.
                                    if( level.canStepLeft( this ) )
                                        stepX( -1 );

                                    if( level.canStepDown( this ) )
                                        stepY( 1 );

                                    break;



                                    // up left
                                case 1:

                                    if( level.canStepLeft( this ) )
                                        stepX( -1 );

                                    if( level.canStepUp( this ) )
                                        stepY( -1 );

                                    break;


                                    // left
                                case 2:

                                    if( level.canStepLeft( this ) )
                                        stepX( -1 );

                                    break;

                                    // up
                                case 3:

                                    if( level.canStepUp( this ) )
                                        stepY( -1 );

                                    break;

                                    // down
                                case 4:

                                    if( level.canStepDown( this ) )
                                        stepY( 1 );
                                    
                                break;

                                    // up right
                                case 5:

                                    if( level.canStepRight( this ) )
                                        stepX( 1 );

                                    if( level.canStepUp( this ) )
                                        stepY( -1 );

                                    break;


                                    // right
                                case 6:

                                    if( level.canStepRight( this ) )
                                        stepX( 1 );

                                    break;


                                    // down right
                                case 7:

                                    if( level.canStepRight( this ) )
                                        stepX( 1 );

                                    if( level.canStepDown( this ) )
                                        stepY( 1 );

                                    break;

                                default:
                                    break;

                            }


                            // The frame advances even when every step was refused, so a blocked
                            // walk still ends on time.
                            nextFrame();

                        }

                        refresh();

                        break;


                    // pause
                    case 2:

                        if( getFrame() == getFrameCount() - 1 ){

                            // Rearming here means idle then waits the full 26 ticks before its
                            // next choice.
                            resetPauseTimer();

                            setState( ( byte ) 0 );

                        } else {

                            // change frame

                            if( getFrame() < getFrameCount() - 1 )
                                nextFrame();

                        }

                        refresh();

                        break;

                    case 3:

                        // Above zero health nothing runs here and control falls into case 16,
                        // finishing the sequence and returning to idle. At zero or below it plays
                        // on to dying; the break sits inside the else, so only that branch skips
                        // case 16.
                        if( health > 0 ){

                        } else {
                            
                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 4 );

                            } else {
                                nextFrame();
                            }

                            break;

                        }
                        
                        // still alive: finish like state 16

                    case 16:


                        if( getFrame() == getFrameCount() - 1 ){

                            setState( ( byte ) 0 );

                        } else {

                            // change frame
                            nextFrame();

                        }

                        refresh();

                        break;


                        // dying
                    case 4:

                        if( getFrame() == getFrameCount() - 1 ){
                            

                            // State 4 holds on its last frame and sets dead on every such tick;
                            // update never leaves state 4.
                            dead = true;

                        } else {


                            // change frame
                            nextFrame();

                        }
                        break;


                    // States 5 and 6 both lead into the chain 13, 14, 15, each stepping on when
                    // its sequence reaches the last frame.
                    case 5:
                    case 6:

                        if( getFrame() == getFrameCount() - 1 ){

                            setState( ( byte ) 13 );

                        } else {

                            // change frame
                            nextFrame();

                        }

                        break;

                    case 13:

                        if( getFrame() == getFrameCount() - 1 ){

                            setState( ( byte ) 14 );

                        } else {

                            // change frame
                            nextFrame();

                        }

                        refresh();

                        break;


                    case 14:

                        if( getFrame() == getFrameCount() - 1 ){

                            setState( ( byte ) 15 );

                        } else {

                            // change frame
                            nextFrame();

                        }

                        refresh();

                        break;

                    case 15:


                        // Health is read on every tick of state 15: at zero or below the chain
                        // ends in dying (4), otherwise in 16 and then idle.
                        if( health <= 0 ){

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 4 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                        } else {

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 16 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                            refresh();
                        }
                        break;


                    case 21:


                        // recoverTimer counts down while the state holds; once it reaches zero the
                        // enemy goes to state 30, mode is forced back to 0 and the timer is
                        // reloaded from recoverTime for next time.
                        if( recoverTimer > 0 ){

                            recoverTimer--;

                        } else {

                            setState( ( byte ) 30 );

                            mode = 0;
                            stateCounter = 0;
                            recoverTimer = recoverTime;

                        }

                        refresh();

                        break;


                    // No break: state 22 falls into case 28, so it refreshes and advances two
                    // frames per tick where 28 advances one; neither leaves its state here.
                    case 22:

                        refresh();
                        nextFrame();

                    case 28:

                        // change frame
                        refresh();
                        nextFrame();


                        break;

                    case 31:


                        if( getFrame() == getFrameCount() - 1 ){

                            // setAnimation runs every time, but the effect is repositioned and
                            // started only if not already running, so a running effect is not
                            // moved.
                            if( effect != null ){

                                effect.setAnimation( ( byte ) 0 );

                                if( !effect.active ){
                                    effect.moveTo( posX, posY );

                                    effect.setFlipped( facingLeft );

                                    effect.setActive( true );

                                }
                            }

                           
                            // The enemy returns to idle on the same tick the effect is launched.
                            setState( ( byte ) 0 );

                        } else {

                            // change frame
                            nextFrame();

                        }

                        refresh();

                        break;


                    case 30:
                        // change frame
                        nextFrame();


                        break;


                    default:

                        // change frame
                        nextFrame();

                        break;
                }


                refresh();

                break;


            case 1: // move


                // The first tick only puts on sequence 1, and movement starts the tick after. posX
                // and posY are written directly, one pixel per axis per tick, with no step checks;
                // from (0,0) to (3,1) that is (1,1), (2,1), (3,1).
                if( getAnimation() != 1 ){

                    setAnimation( ( byte ) 1 );

                } else {

                    if( posX < targetX )
                        posX++;
                    else if( posX > targetX )
                        posX--;

                    if( posY < targetY )
                        posY++;
                    else if( posY > targetY )
                        posY--;


                    // On arrival control goes back to the state machine in idle.
                    if( posX == targetX && posY == targetY ){
                        mode = 0;

                        setState( ( byte ) 0 );
                    }

                    // change frame
                    nextFrame();


                }

                refresh();

                break;


            case 2: // play queued state


                // set new state
                if( state == nextState ){

                    // The first tick swaps in nextState. After that each tick advances before
                    // testing, so idle is entered on the tick that lands on the last frame.
                    nextFrame();

                    // go to idle when the animation ends
                    if( getFrame() == getFrameCount() - 1 ){
                        mode = 0;
                        setState( ( byte ) 0 );
                    }

                } else {

                    setState( nextState );
                }


                break;


            case 3: // move, then play queued state


                if( getAnimation() != 1 ){

                    setAnimation( ( byte ) 1 );

                } else {

                    // change frame
                    nextFrame();

                    if( posX < targetX )
                        posX++;
                    else if( posX > targetX )
                        posX--;

                    if( posY < targetY )
                        posY++;
                    else if( posY > targetY )
                        posY--;


                    // Reaching the target hands over to mode 2, which plays nextState and then
                    // returns to idle.
                    if( posX == targetX && posY == targetY )
                        mode = 2;


                }

                break;


                // play queued state, then move
            case 4:

                if( state != nextState ){

                    setState( nextState );

                } else {

                    // At the last frame mode becomes 1, yet nextFrame still runs this tick; mode 1
                    // then puts on sequence 1 and walks to the target.
                    if( getFrame() == getFrameCount() - 1 )
                        mode = 1;

                    // change frame
                    nextFrame();

                }

                break;


            default:
                break;
        }

        refresh();
    }

    /**
     * Returns a state number without setting it: 0-9 idle, 10-19 walk, 20-89 pause (70 percent)
     * and 90-99 state 31.
     */
    public final byte pickIdleAction(){

        int rnd = Math.abs( level.random.nextInt() % 100 );

        if( rnd < 10 )
            return 0;
        else if( rnd < 20 )
            return 1;
        else if( rnd < 90 )
            return 2;
        else
            return 31;

    }


    /**
     * Same draw as pickIdleAction but weighted toward state 31: 0-9 idle, 10-19 walk, 20-29 pause
     * and 30-99 state 31 (70 percent).
     */
    public final byte pickWalkAction(){

        int rnd = Math.abs( level.random.nextInt() % 100 );

        if( rnd < 10 )
            return 0;
        else if( rnd < 20 )
            return 1;
        else if( rnd < 30 )
            return 2;
        else
            return 31;

    }

    public final boolean isGuarding(){

        if( aggression > 0 ){

            // Draws from the random generator only when aggression is positive. With chanceRange
            // 100 this is true about 10 percent of the time, and any chanceRange of 10 or less
            // makes it always true. chanceRange must not be zero, or the modulo throws
            // ArithmeticException.
            if( Math.abs( level.random.nextInt() ) % chanceRange < 10 )
                return true;
            else
                return false;

        } else {

            return false;
        }
    }

}
