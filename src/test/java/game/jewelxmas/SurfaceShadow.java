/*
 * Gives SurfaceView a holder that draws each frame locked through lockCanvas(Rect) into the one
 * static screen bitmap, under a shared lock that readers of the bitmap can take.
 */
package game.jewelxmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display: the GameView's holder hands out a canvas that draws into one 320x480 bitmap.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    static final ReentrantLock lock = new ReentrantLock();
    static Bitmap screen;
    static volatile int posts;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Held until the frame is posted, so a reader holding the lock never sees a half-drawn
            // frame, and the dirty rectangle is ignored.
            lock.lock();
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Counted while the lock is still held, so increments never overlap.
            posts++;
            lock.unlock();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
