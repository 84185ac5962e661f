/*
 * Adds a logical x/y, a target point and a ready flag to Sprite. setX and setY only store values,
 * while setPosition hands its arguments to Sprite, so the two positions can differ. startAnimation
 * clears ready and records the number in behaviour; isReady and isDone both report ready, which
 * nothing in this class sets back to true.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Mover extends Sprite {

    boolean facingRight;

    int x;
    int y;

    int targetX;
    int targetY;

    boolean ready;

    public byte kind;

    public int behaviour;

    public Mover( String name, Image img ){
        super( name, img );

        ready = true;

        kind = ( byte ) 0;

        behaviour = 0;
    }


    /**
     * Only forwards to setActive; facingRight is left as it is.
     */
    public final void setEnabled( boolean ok ){
        setActive( ok );
    }

    public final void setX( int value ){
        x = value;
    }
    

    public final void setY( int value ){
        y = value;
    }


    public final int getX(){
        return x;
    }
    

    public final int getY(){
        return y;
    }



    public final void setTargetX( int value ){
        targetX = value;
    }


    public final void setTargetY( int value ){
        targetY = value;
    }


    public final boolean isReady(){
        return ready;
    }

    public final void setPosition( int new_x, int new_y ){

        super.setPosition( new_x, new_y );


    }

    public final boolean isDone(){

        return ready;

    }

    public final boolean isShown(){
        return active;
    }

    public final void startAnimation( int anim ){

        ready = false;

        behaviour = anim;

    }
}
