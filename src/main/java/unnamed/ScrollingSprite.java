package unnamed;

import javax.microedition.lcdui.Image;

public final class ScrollingSprite extends Mover implements Updatable2 {
    public ScrollingSprite(String name, Image image) {
        super(name, image);
    }

    public final void update() {
        // The behaviour picks what update does: 1 moves toward a target, 2 and 3 wait for the
        // animation's last frame, and 4 deactivates at once.
        switch (behaviour) {
            case 1:
                if (ready) {
                    // Once arrived, a nonzero animation drops the sprite back to state 0.
                    if (getAnimation() != 0)
                        setState((byte) 0);
                    break;
                }

                if (getAnimation() != kind) {
                    setState(kind);
                    break;
                }

                // step one unit per update towards the target position
                if (x > targetX) {
                    // The direction of the x step sets facingRight, which later picks shape
                    // 2 for decreasing x and 0 for increasing x.
                    facingRight = false;
                    x--;
                } else if (x < targetX) {
                    facingRight = true;
                    x++;
                } else if (y == targetY) {
                    setState((byte) 0);
                    ready = true;
                }
                if (y > targetY) y--;
                else if (y < targetY) y++;
                else if (x == targetX) {
                    setState((byte) 0);
                    ready = true;
                }
                break;

            case 2:
                // State 2 returns to state 0 after its last frame, while state 3 only sets ready
                // and stays as it is.
                if (!ready && getFrame() == getFrameCount() - 1) {
                    setState((byte) 0);
                    ready = true;
                }
                break;

            case 3:
                if (!ready && getFrame() == getFrameCount() - 1)
                    ready = true;
                break;

            case 4:
                ready = true;
                setActive(false);
                break;
        }

        if (!facingRight) {
            if (getShape() != 2)
                setShape((byte) 2);
        } else if (getShape() != 0)
                setShape((byte) 0);

        nextFrame();
    }

    public final void setState(byte s) {
        // kind is stored even for values outside 0 to 4, which leave the animation unchanged.
        kind = s;
        switch (s) {
            case 0: setAnimation((byte) 0); break;
            case 1: setAnimation((byte) 1); break;
            case 2: setAnimation((byte) 2); break;
            case 3: setAnimation((byte) 3); break;
            case 4: setAnimation((byte) 4); break;
        }
    }

    public final void setFacingRight(boolean right) { facingRight = right; }
}
