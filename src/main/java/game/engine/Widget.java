package game.engine;

import android.graphics.Rect;

import game.engine.GameView.InputEvent;

/**
 * Base for touchable sprites with a visibility flag.
 */
public abstract class Widget extends FrameSprite {

    private boolean visible = true;
    private Rect bounds2 = new Rect();

    public Widget(String name, String image, int x, int y) {
        super(name, image, x, y, false, false);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Accepts only type-4 events on a visible, enabled widget. The box is half-open: right and
     * bottom edges miss.
     */
    public boolean hitTest(InputEvent event) {

        if (!isVisible()) return false;

        if (!isEnabled()) return false;

        if (event.type != 4)
            return false;

        bounds2.left = (int) getX();
        bounds2.top = (int) getY();
        bounds2.right = (int) getX() + getWidth();
        bounds2.bottom = (int) getY() + getHeight();

        return bounds2.contains(event.param1, event.param2) ? true : false;
    }

}
