package game.engine;

/**
 * Contract for a screen that can be shown, hidden, paused, touched.
 */
public interface GameCallbacks {

    void onShow();

    void onHide();

    boolean isActive();

    int onTouch(int action, float x, float y, int pid);

    void setPaused(boolean state);

    void setLayer(int layer);

    void reset();
	
}
