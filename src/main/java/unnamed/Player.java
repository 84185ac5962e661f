/*
 * Runs the player a tick at a time. In mode 0, update steps the numbered states through their
 * sequences, mostly turns the canvas flash off and regains energy; modes 1 to 4 walk toward a
 * target, play the queued nextState, or combine the two. setState stores the state and puts on its
 * sequence; the combo states 7 to 11, 18 and 19 let a preceding sequence keep running so update
 * can chain into theirs when it ends. Movement goes through the canvas's moveX/moveY, and the idle
 * flag doubles as the arrival report read by hasArrived. Health and energy are capped at 100 after
 * every tick.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Player extends Actor {

    /**
     * Canvas whose moveX/moveY carry the player's movement and whose flash most states switch off
     * each tick.
     */
    private GameCanvas level;

    // ticks until the next energy point
    private int counter = 0;


    /**
     * Set true only by the finisher states 25-27 near their end, cleared by the idle state; read
     * through isSkillFrame.
     */
    private boolean skillFrame = false;

    /**
     * True when nothing is pending: set on arrival, when a queued state ends and by setMode(0);
     * setMode with any other value clears it.
     */
    private boolean idle;

    public Player( String name, Image img, GameCanvas canvas ){
        super( name, img );

        level = canvas;

        idle = true;

    }


    /**
     * Puts on the state's sequence only when it is not already showing. 17 shares sequence 16, 20
     * shares 10, 25 to 27 share 12, and 28 and 29 use 18 and 19, so in update the state, not the
     * sequence, tells these apart.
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



            case 1:

                if( getAnimation() != 1 )
                    setAnimation( ( byte ) 1 );
                break;
                
            case 2:

                if( getAnimation() != 2 )
                    setAnimation( ( byte ) 2 );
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



            // chained after sequence 2
            case 7:

                // If sequence 2 is still playing it is kept and update switches to 7 when it ends;
                // from any other sequence 7 starts at once.
                if( getAnimation() != 2 && getAnimation() != 7 )
                    setAnimation( ( byte ) 7 );
                break;

                // chained after sequence 7
            case 8:

                if( getAnimation() != 7 && getAnimation() != 8 )
                    setAnimation( ( byte ) 8 );
                break;


            // chained after sequence 8
            case 9:

                if( getAnimation() != 8 && getAnimation() != 9 )
                    setAnimation( ( byte ) 9 );
                break;



            // chained after sequence 9
            case 10:

                if( getAnimation() != 9 && getAnimation() != 10 )
                    setAnimation( ( byte ) 10 );
                break;

            
                // chained after sequence 10
            case 11:

                if( getAnimation() != 10 && getAnimation() != 11 )
                    setAnimation( ( byte ) 11 );
                break;



            case 12:

                if( getAnimation() != 12 )
                    setAnimation( ( byte ) 12 );
                break;

                
            case 13:

                if( getAnimation() != 13 )
                    setAnimation( ( byte ) 13 );
                break;


            case 14:

                if( getAnimation() != 14 )
                    setAnimation( ( byte ) 14 );
                break;


            case 15:

                if( getAnimation() != 15 )
                    setAnimation( ( byte ) 15 );
                break;

            case 16:

                if( getAnimation() != 16 )
                    setAnimation( ( byte ) 16 );
                break;


            case 17:

                if( getAnimation() != 16 )
                    setAnimation( ( byte ) 16 );
                break;


                // chained after sequence 8
            case 18:

                // 18 lets a running sequence 8 finish and then jumps to 10, skipping 9.
                if( getAnimation() != 8 && getAnimation() != 10 )
                    setAnimation( ( byte ) 10 );
                break;
                
                // chained after sequence 8
            case 19:

                // 19 likewise follows a running sequence 8 with 11.
                if( getAnimation() != 8 && getAnimation() != 11 )
                    setAnimation( ( byte ) 11 );
                break;

            case 20:

                if( getAnimation() != 10 )
                    setAnimation( ( byte ) 10 );
                break;


            case 25:

                if( getAnimation() != 12 )
                    setAnimation( ( byte ) 12 );
                break;


            case 26:

                if( getAnimation() != 12 )
                    setAnimation( ( byte ) 12 );
                break;


            case 27:

                if( getAnimation() != 12 )
                    setAnimation( ( byte ) 12 );
                break;


            case 28:

                if( getAnimation() != 18 )
                    setAnimation( ( byte ) 18 );
                break;


            case 29:

                if( getAnimation() != 19 )
                    setAnimation( ( byte ) 19 );
                break;


            default:
                break;
        }

    }


    public final void update(){

        switch( mode ){


            case 0:

                
                switch( state ){


                    // idle
                    case 0:

                        // Runs System.gc on every idle tick and clears the skill frame flag.
                        requestGc( false );

                        refresh();
                        nextFrame();

                        // Idle also turns the canvas flash off each tick, as most states below do.
                        level.setFlash( false );
                        break;


                    // State 1 loops its sequence and has no exit here.
                    case 1:

                        nextFrame();

                        level.setFlash( false );
                        break;


                    case 2:

                        // Sequence 2 is tested against the state number itself; on any other
                        // sequence the frame just advances and the state does not end here.
                        if( getAnimation() == state ){

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 0 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                        } else {

                            nextFrame();

                        }

                        level.setFlash( false );
                        break;



                    case 3:
                    case 5:
                    case 12:

                            if( getFrame() == getFrameCount() - 1 ){

                                // Dying is checked first on the last frame. Its break leaves the
                                // switch before either flash call, while a living player goes on
                                // to return to idle below.
                                if( health <= 0 ){

                                    setState( ( byte ) 4 );

                                    break;

                                }

                            }

                            level.setFlash( false );

                            if( getFrame() == getFrameCount() - 1 )
                                setState( ( byte ) 0 );
                            else
                                nextFrame();

                            level.setFlash( false );

                        break;


                        // dying
                    case 4:

                            // This case only tests the frame and does not advance it; dead is set
                            // on every tick the last frame is showing.
                            if( getFrame() == getFrameCount() - 1 ){
                                

                                dead = true;
                                
                            }

                            level.setFlash( false );

                        break;


                    // 13, 14 and 15 run in order, each stepping on at its last frame; 15 then goes
                    // to dying if health is at or below zero, otherwise to 16 and back to idle.
                    case 13:

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 14 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 14:

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 15 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );
                        break;


                    case 15:

                            if( getFrame() == getFrameCount() - 1 ){

                                if( health <= 0 ){

                                    setState( ( byte ) 4 );

                                    break;

                                }

                                setState( ( byte ) 16 );

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 6:
                    case 16:
                    case 17:

                            // These play their sequence through and return to idle; update treats
                            // 16 and 17 identically.
                            if( getFrame() == getFrameCount() - 1 )
                                setState( ( byte ) 0 );
                            else
                                nextFrame();


                            level.setFlash( false );

                        break;


                    case 7:

                            // While sequence 2 plays out, sequence 7 is then put on directly,
                            // without setState, so the state stays 7; when 7 ends the player goes
                            // idle. For example, setState(7) during sequence 2 keeps 2, then 7
                            // follows, then state 0.
                            if( getAnimation() == 2 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 7 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 7 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    // 8, 9, 10 and 11 repeat the state-7 pattern one step along: each lets its
                    // predecessor sequence (7, 8, 9, 10) finish, then plays its own and returns to
                    // idle.
                    case 8:

                            if( getAnimation() == 7 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 8 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 8 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 9:

                            if( getAnimation() == 8 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 9 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 9 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;



                    case 10:

                            if( getAnimation() == 9 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 10 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 10 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 11:

                            if( getAnimation() == 10 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 11 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 11 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    // 18 and 19 use the same pattern from sequence 8, into 10 and into 11.
                    case 18:

                            if( getAnimation() == 8 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 10 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 10 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 19:

                            if( getAnimation() == 8 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setAnimation( ( byte ) 11 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else if( getAnimation() == 11 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                // change frame
                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    // 20 has no predecessor: it plays sequence 10 to the end and goes idle.
                    case 20:

                            if( getAnimation() == 10 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // change frame
                                    nextFrame();

                                }

                            } else {

                                nextFrame();

                            }

                            level.setFlash( false );

                        break;


                    case 25:


                            // Acts only while sequence 12 shows. Landing on frame 16 sets mode 5,
                            // which has no case in update, so update then only clamps and
                            // refreshes until the mode is changed. The flash is left as it is
                            // until the second-to-last frame. There skillFrame is set and the
                            // frame moves on, so isSkillFrame stays true through the next tick's
                            // return to idle until the first idle tick clears it.
                            if( getAnimation() == 12 ){
                                
                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 0 );

                            } else {

                                // stop flash animation
                                if( getFrame() == getFrameCount() - 2 ){

                                    level.setFlash( false );

                                    requestGc( true );

                                    nextFrame();

                                    break;
                                    
                                }

                                nextFrame();

                                if( getFrame() == 16 ){

                                    mode = 5;
                                    
                                }
                                
                            }
                            }

                        break;

                    // 26 and 27 repeat state 25's finisher logic unchanged.
                    case 26:

                            if( getAnimation() == 12 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // stop flash animation
                                    if( getFrame() == getFrameCount() - 2 ){

                                        level.setFlash( false );
                                        
                                        requestGc( true );

                                        nextFrame();

                                        break;

                                    }

                                    nextFrame();

                                    if( getFrame() == 16 ){

                                        mode = 5;

                                    }

                                }

                            }

                        break;

                      case 27:

                            if( getAnimation() == 12 ){

                                if( getFrame() == getFrameCount() - 1 ){

                                    setState( ( byte ) 0 );

                                } else {

                                    // stop flash animation
                                    if( getFrame() == getFrameCount() - 2 ){

                                        level.setFlash( false );
                                        
                                        requestGc( true );

                                        nextFrame();

                                        break;

                                    }

                                    nextFrame();

                                    if( getFrame() == 16 ){

                                        mode = 5;

                                    }

                                }

                            }

                        break;

                        
                    // 28 and 29 play sequence 18 or 19 to the end and return to idle; on any other
                    // sequence they only advance.
                    case 28:

                            if( getAnimation() == 18 ){

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 0 );

                            } else {

                                nextFrame();

                            }

                        } else {

                            nextFrame();

                        }

                            level.setFlash( false );
                        break;




                    case 29:

                            if( getAnimation() == 19 ){

                            if( getFrame() == getFrameCount() - 1 ){

                                setState( ( byte ) 0 );

                            } else {


                                nextFrame();


                            }

                        } else {

                            nextFrame();

                        }

                            level.setFlash( false );
                        break;


                    // States with no case, such as 21 to 24, only advance frames.
                    default:

                        nextFrame();

                        break;
                }


                // counter grows only in mode 0, so moves and queued states pause regain; from
                // energy 97 it takes 15 mode-0 ticks to reach 100.
                counter++;


                // regain one energy point every 5 ticks
                if( counter == 5 ){

                    counter = 0;

                    if( energy < 100 )
                        addMana( 1 );



                }




                break;

                
            case 1: // move


                // While idle is true this mode only shows idle. Once idle is cleared, nextState is
                // put on, and movement starts only when the current sequence number equals
                // nextState, since getAnimation is compared with a state number.
                if( idle ){

                    setState( ( byte ) 0 );

                    nextFrame();

                } else if( getAnimation() != nextState ){

                    setState( nextState );

                } else {

                    // Horizontal steps also set the facing and vertical steps leave it; arrival is
                    // read from posX/posY, which this class does not write.
                    if( posX < targetX ){
                        level.moveX( 1 );
                        facingLeft = false;
                    } else if( posX > targetX ){
                        level.moveX( -1 );
                        facingLeft = true;
                    }

                    if( posY < targetY )
                        level.moveY( 1 );
                    else if( posY > targetY )
                        level.moveY( -1 );


                    // Arrival sets idle, which hasArrived reports; mode stays 1, and the idle
                    // branch above then holds state 0.
                    if( posX == targetX && posY == targetY ){
                        idle = true;
                        // set state
                        
                        setState( ( byte ) 0 );
                    }

                    // change frame
                    nextFrame();


                }

                level.setFlash( false );
                
                break;


            case 2: // play queued state


                // set new state
                if( state == nextState ){

                    nextFrame();

                    // go to idle when the animation ends
                    if( !idle && getFrame() == getFrameCount() - 1 ){

                        // Mode is left at 2 here; the !idle test stops this firing again while
                        // idle is true.
                        setState( ( byte ) 0 );

                        idle = true;


                    }


                } else {

                    setState( nextState );

                }

                level.setFlash( false );

                break;


            case 3:


                // Mode 3 neither advances frames nor changes state; it only marks idle once the
                // current frame is already the last.
                if( !idle ){

                        if( getFrame() == getFrameCount() - 1 ){

                        idle = true;

                    }

                    } 

                level.setFlash( false );

                break;


                // play queued state, then move
            case 4:

                if( state != nextState ){

                    setState( nextState );

                } else {

                    // Switching to mode 1 makes the player walk to the target next; nextFrame
                    // still runs on this switching tick.
                    if( getFrame() == getFrameCount() - 1 ){

                        mode = 1;

                    }

                    // change frame
                    nextFrame();


                }

                level.setFlash( false );
                break;


            default:
                break;
        }

        // Clamped after the update, so addMana and addHealth may exceed 100 until the next tick.
        if( health > 100 )
            health = 100;

        if( energy > 100 )
            energy = 100;


        // Refresh runs once at the end of every tick whatever the mode, including mode 5.
        refresh();
    }

    /**
     * Energy is exposed under the name mana; addMana adds to the same field.
     */
    public final int getMana(){
        return energy;
    }

    /**
     * No cap here, and a negative value lowers energy, which has no lower bound in this class.
     */
    public final void addMana( int value ){

        energy += value;
    }


    public final void addHealth( int bonus ){

        health += bonus;
    }

    public final boolean isSkillFrame(){
        return skillFrame;
    }

    /**
     * System.gc is only a request to the VM, so collection is not guaranteed at this point.
     */
    private void requestGc( boolean ok ){
        skillFrame = ok;
        System.gc();
    }

    /**
     * idle doubles as the arrival flag, so it is also true when the player is simply idle, not
     * only after a move.
     */
    public final boolean hasArrived(){
        return idle;
    }

    public final void setArrived( boolean ok ){
        idle = ok;
    }

    /**
     * Setting the mode through this method keeps idle in step. Any mode but 0 marks an action
     * pending, which mode 1 needs before it moves and mode 2 needs before it can finish.
     */
    public final void setMode( int value ){

        if( value == 0 )
            idle = true;
        else
            idle = false;

        this.mode = value;
    }
}
