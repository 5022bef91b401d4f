package game.engine;

import android.graphics.Rect;

import game.engine.GameView.InputEvent;

/**
 * Base for touchable sprites with an interactive flag.
 */
public abstract class Widget extends FrameSprite {

    private boolean interactive = true;
    private Rect hitBox = new Rect();

    public Widget(String name, String image, int framesPerRow, int frameCount) {
        super(name, image, framesPerRow, frameCount, false, false);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Accepts only type-4 events on an interactive, enabled widget. The box is half-open: right and
     * bottom edges miss.
     */
    public boolean hitTest(InputEvent event) {

        if (!isInteractive()) return false;

        if (!isEnabled()) return false;

        if (event.type != 4)
            return false;

        hitBox.left = (int) getX();
        hitBox.top = (int) getY();
        hitBox.right = (int) getX() + getWidth();
        hitBox.bottom = (int) getY() + getHeight();

        return hitBox.contains(event.param1, event.param2);
    }

}
