package game.jewelxmas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import game.engine.SceneManager;
import smpxg.jewelxmas_lite.R;

/**
 * Does the host's part for a run of the game: builds the activity, gives the GameView its surface
 * and starts it, keeps the main looper idling, and passes on taps, keys and dialog clicks.
 */
public class GameHost {
    public final main activity;

    /** The device's IMEI, readable by the game; call before building the activity. */
    public static void device(String imei) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    public GameHost() {
        try {
            Field f = SceneManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        activity = Robolectric.buildActivity(main.class).setup().get();
    }

    /** The surface appears and the game thread starts. */
    public GameHost start() {
        SurfaceShadow.screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        GameState.gameEngine.surfaceCreated(GameState.gameEngine.getHolder());
        return this;
    }

    public void run(double seconds) {
        long stop = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < stop)
            idle();
    }

    /** Runs until the condition holds; false when it has not within the timeout. */
    public boolean waitFor(BooleanSupplier condition, double timeout) {
        long stop = System.currentTimeMillis() + (long) (timeout * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > stop)
                return false;
            idle();
        }
        return true;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs the change while the game thread only redraws its paused frame, so that the change
     * never meets the thread halfway through an update.
     */
    public void paused(Runnable change) {
        GameState.gameEngine.getThread().pause();
        int posts = SurfaceShadow.posts;
        waitFor(() -> SurfaceShadow.posts >= posts + 2, 5);
        change.run();
        GameState.gameEngine.getThread().unpause();
    }

    /** A field of the game's own, read for a check. */
    public static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public String scene() {
        return GameState.screenManager.getCurrentSceneName();
    }

    /** A tap at game coordinates, or a drag when the end differs from the start. */
    public void drag(int x, int y, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(0.1);
        if (x2 != x || y2 != y) {
            touch(MotionEvent.ACTION_MOVE, x2, y2);
            run(0.1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(0.1);
    }

    public void tap(int x, int y) {
        drag(x, y, x, y);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * GameState.scaleX, y * GameState.scaleY, 0);
        GameState.gameEngine.onTouchEvent(e);
        e.recycle();
    }

    public void key(int code) {
        keyDown(code);
        keyUp(code);
    }

    public void keyDown(int code) {
        GameState.gameEngine.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    public void keyUp(int code) {
        GameState.gameEngine.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The dialog on show, or null. */
    public AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks the button of the shown dialog whose label is text; false when there is none. */
    public boolean click(String text) {
        AlertDialog d = dialog();
        if (d == null)
            return false;
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == Button.VISIBLE && b.getText().toString().equalsIgnoreCase(text)) {
                b.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    /** Types into the shown dialog's text entry. */
    public boolean type(String text) {
        AlertDialog d = dialog();
        EditText edit = d == null ? null : d.findViewById(R.id.profilename_edit);
        if (edit == null)
            return false;
        edit.setText(text);
        return true;
    }

    public Bitmap screen() {
        SurfaceShadow.lock.lock();
        try {
            return SurfaceShadow.screen.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            SurfaceShadow.lock.unlock();
        }
    }

    /** Whether the screen shows about that colour at x, y (the buffer keeps 5-6-5 bits). */
    public boolean shows(int x, int y, int rgb) {
        int p = screen().getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(rgb)) < 9 && Math.abs(Color.green(p) - Color.green(rgb)) < 9
                && Math.abs(Color.blue(p) - Color.blue(rgb)) < 9;
    }

    public void save(File png) throws Exception {
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Stops the game and loader threads; the activity is left as it is, since onDestroy halts the process. */
    public void stop() {
        Thread thread = GameState.gameEngine == null ? null : GameState.gameEngine.getThread();
        GameState.gameThreadRunning = false;
        Thread loader = GameState.loaderThread;
        GameState.loaderActive = false;
        try {
            if (thread != null && thread.isAlive())
                thread.join(5000);
            if (loader != null)
                loader.join(5000);
        } catch (InterruptedException e) {
        }
    }
}
