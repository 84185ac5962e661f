package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image and played in sequences. Data: frame count, then per frame its
 * source x, y, width, height, draw offset x, y, box count and boxes (x, y, width, height from
 * the sprite's position); then sequence count, then per sequence its length and frame numbers.
 */
public class Sprite {

    /**
     * False until set; draw does not check it.
     */
    public boolean active;

    public boolean packed;

    private Image image;

    private int[][] frames;

    private int[][] sequences;

    private int animation;

    private int frame;

    /**
     * Drawing transform: 0 plain, 2 mirrored about x.
     */
    private int shape;

    private int x;

    private int y;

    public Sprite( String name, String imageName ){
        this( name, BaseScene.loadImage( imageName ) );
    }

    public Sprite( String name, Image img ){
        image = img;

        // Layout as in the class comment: each frame is 7 fixed ints plus 4 per box.
        int[] data = GameCanvas.readIntArray( name );
        int p = 0;

        frames = new int[ data[ p++ ] ][];
        for( int i = 0; i < frames.length; i++ ){
            // data[p + 6] is the box count, so a frame with 2 boxes takes 7 + 2 * 4 = 15 ints.
            frames[ i ] = new int[ 7 + data[ p + 6 ] * 4 ];
            System.arraycopy( data, p, frames[ i ], 0, frames[ i ].length );
            p += frames[ i ].length;
        }

        sequences = new int[ data[ p++ ] ][];
        for( int i = 0; i < sequences.length; i++ ){
            // A sequence of 3, 0, 1, 2 has length 3 and plays frames 0, 1, 2.
            sequences[ i ] = new int[ data[ p++ ] ];
            System.arraycopy( data, p, sequences[ i ], 0, sequences[ i ].length );
            p += sequences[ i ].length;
        }
    }

    private int[] current(){
        // frame is the step within the sequence, not a frame number.
        return frames[ sequences[ animation ][ frame ] ];
    }

    /**
     * Always restarts at the first step, even when the same animation is set again.
     */
    public final void setAnimation( int value ){
        animation = value;
        frame = 0;
    }

    public final int getAnimation(){
        return animation;
    }

    public final void setFrame( int value ){
        frame = value;
    }

    public final int getFrame(){
        return frame;
    }

    public final int getFrameCount(){
        return sequences[ animation ].length;
    }

    public final void nextFrame(){
        // Wraps to the first step after the last.
        if( ++frame >= getFrameCount() )
            frame = 0;
    }

    public final void draw( Graphics g ){
        int[] f = current();

        // Mirroring flips the offset: at x 100 with offset 5 and width 20, the plain frame covers
        // 105 to 125 and the mirrored one 75 to 95.
        int left = shape == 2 ? x - f[ 4 ] - f[ 2 ] : x + f[ 4 ];

        // Transform 2 is the MIDP mirror transform.
        g.drawRegion( image, f[ 0 ], f[ 1 ], f[ 2 ], f[ 3 ], shape, left, y + f[ 5 ], Graphics.TOP | Graphics.LEFT );
    }

    public void setPosition( int new_x, int new_y ){
        x = new_x;
        y = new_y;
    }

    public void setY( int value ){
        y = value;
    }

    public int getX(){
        return x;
    }

    public final void setActive( boolean ok ){
        active = ok;
    }

    public final int getShape(){
        return shape;
    }

    public final void setShape( int value ){
        shape = value;
    }

    /**
     * Number of boxes in the current frame.
     */
    public final int getBoxCount(){
        return current()[ 6 ];
    }

    public final int getMin( int box ){
        // Box fields start at index 7, four per box: x, y, width, height.
        return x + current()[ 7 + box * 4 ];
    }

    public final int getLow( int box ){
        return y + current()[ 8 + box * 4 ];
    }

    public final int getSize( int box ){
        return current()[ 9 + box * 4 ];
    }

    public final int getExtent( int box ){
        return current()[ 10 + box * 4 ];
    }
}
