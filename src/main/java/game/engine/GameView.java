/*
 * Hosts the game loop on a drawing surface and bridges it to the Android UI thread. Key and touch
 * callbacks run on the UI thread, are filtered here, then queued by GameThread as InputEvent
 * records under a lock; each frame the loop swaps that queue into a second array, dispatches it to
 * the screen manager, updates and draws, either straight to the surface or through a 320x480 back
 * buffer scaled onto it. Dialogs are built in the handler from DialogInfo messages, pause the loop
 * while open and send button results back as type 7 events. The surface must exist before the
 * thread starts, and rendering only begins after resume().
 */
package game.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import game.jewelxmas.GameState;
import game.jewelxmas.MenuLevel;
import game.jewelxmas.ObfuscatedStrings;
import smpxg.jewelxmas_lite.R;

/**
 * Surface view that hosts the game thread and shows the game's dialogs.
 */

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Logical screen size, used by initBuffers together with GameState.bufferScale to size the
     * source rectangle of the back-buffer blit.
     */
    public static int screenWidth = 320;
    public static int screenHeight = 480;
    /**
     * Created in the constructor and set to null by stopThread; every input handler checks it for
     * null, so input is dropped once the loop has been stopped.
     */
    private GameThread thread = null;
    private SurfaceHolder holder = null;

    /**
     * Payload carried in Message.obj when the handler receives arg1 1000. kind picks the dialog: 0
     * yes/no, 1 single OK, 2 text entry that returns codes, 3 name entry, 4 exit or retry, 6 a
     * table-driven variant. mode is either the result code sent for OK or YES, or a sub-mode for
     * kinds 4 and 6; cancelCode is sent for NO or CANCEL; buttonCount above 1 adds CANCEL to kind
     * 2.
     */
    public static class DialogInfo {
        public String message = "";
        public String initialText = "";
        public int mode = 0;
        public int cancelCode = 0;
        public int buttonCount = 0;
        public int kind = 0;
    }

    /**
     * One queued input record. type values used in this class: 1 key up, 2 key down, 3 touch up, 4
     * touch down, 5 touch move, 6 touch cancel, 7 dialog result, and 0 for a cancelled or unmapped
     * entry that is never dispatched. param1 and param2 hold key code and modifier bits, touch x
     * and y in logical coordinates, or the dialog code; flag is 1 when text was stored with the
     * event.
     */
    public static class InputEvent {
        public int type = 0;
        public int flag = 0;
        public int param1 = 0;
        public int param2 = 0;
    }

    /**
     * The thread is built here but not started; surfaceCreated starts it once the surface exists,
     * and resume() later allows it to draw.
     */
    public GameView(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);
        holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        holder.addCallback(this);

        // Must be set before the thread runs, since run() loops only while this flag is true and
        // would return at once otherwise.
        GameState.gameThreadRunning = true;
        thread = new GameThread(holder, GameState.mainActivity);
        // Keeps the loop idle until resume() is called, even if the surface is already ready.
        thread.rendering = false;
    }

    public GameThread getThread() {
        return thread;
    }

    /**
     * Only single-pointer DOWN, MOVE and UP reach the thread; the local action code just gates
     * that choice, and the whole MotionEvent is passed on so GameThread.touch does its own mapping
     * and scaling. Other single-pointer actions, and all events with two or more pointers, queue
     * nothing and return false.
     */
    private boolean handleTouch(MotionEvent event) {
        // get pointer index from the event object
        int pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        int action = 0;

        switch (pointerCount) {
            case 1:
                int actionMasked = event.getActionMasked();

                switch (actionMasked) {
                    case MotionEvent.ACTION_DOWN:
                        action = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        action = 3;
                        break;
                    case MotionEvent.ACTION_UP:
                        action = 2;
                        break;
                }

                if (action != 0) {
                    // The result of touch() is returned, so a touch dropped during an input block
                    // reports false to the framework.
                    return thread.touch(event);
                }

                break;
            case 2:
                if (!multiTouch) {
                    break;
                }

                actionMasked = event.getActionMasked();
                int pId0 = event.getPointerId(0);
                float x0 = event.getX(0);
                float y0 = event.getY(0);
                int pId1 = event.getPointerId(1);
                float x1 = event.getX(1);
                float y1 = event.getY(1);

                if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    if (GameState.densityDpi > 0) {
                    }
                }

                break;
            default:
                break;
        }

        return (false);
    }

    /**
     * The loop draws only while both rendering and surfaceReady are true, so this is the call that
     * actually starts frames after construction.
     */
    public void resume() {
        thread.rendering = true;
    }

    /**
     * Clearing gameThreadRunning ends the while loop in run(), then join waits for it. An
     * interrupted join is retried; any other exception is logged and the wait is abandoned. A
     * thread that was never started is not alive, so join returns at once.
     */
    public void stopThread() {
        if (this.thread == null) {
            return;
        }

        GameState.gameThreadRunning = false;
        boolean retry = true;

        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            } catch (Exception e) {
                GameState.logError(e);

                break;
            }
        }

        // After this, key and touch handlers see null and return false, and
        // GameState.gameEngine.getThread() returns null, which the dialog callbacks check.
        thread = null;
    }

    /**
     * The 50 ms sleep runs on the UI thread before every key-down, which throttles key repeat.
     * Volume, menu and call keys return false so the system handles them; back is consumed here
     * but acted on in onKeyUp; other keys reach the thread only while it is not paused.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only the very first key-down seen by this view is checked; if it is the centre key the
        // global held flag is raised, and onKeyUp clears it on any centre release.
        if (firstInput) {
            firstInput = false;

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                GameState.centerKeyHeld = true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        }

        // Consuming back on key-down keeps the system from finishing the activity; the whole back
        // behaviour is decided on key-up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (thread == null) {
            return false;
        } else if (thread != null && thread.isPaused()) {
            return false;
        }

        return (thread.keyDown(keyCode, msg));
    }

    /**
     * Back never reaches the thread queue; it resumes a paused game, leaves certain screens, or
     * opens a quit dialog. Other keys are forwarded to thread.keyUp without the pause check used
     * by onKeyDown, so key-ups queue while paused and are dispatched once the loop leaves the
     * paused state.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            GameState.centerKeyHeld = false;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CALL) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }

        if (thread == null) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while paused, with no dialog and no scene switch under way, resumes the game
            // and all sounds instead of opening a dialog.
            if (!GameState.dialogShowing && !GameState.sceneSwitching && thread != null && thread.isPaused()) {
                GameState.resumeGame();

                if (GameState.soundPlayer != null) {
                    GameState.soundPlayer.resumeAll();
                }

                return true;
            } else if (!GameState.dialogShowing && !GameState.sceneSwitching && thread != null && !thread.isPaused()) {
                if (GameState.mainActivity == null) {
                    return true;
                }

                // When the current screen is active, back on the "cardinal" scene deactivates it
                // and switches to the menu, while on the "map" scene it only deactivates it; in
                // both cases no dialog appears.
                if (GameState.currentScreen.isActive() && (GameState.screenManager.getCurrentSceneName().equals("cardinal"))) {
                    GameState.currentScreen.deactivate();
                    GameState.screenManager.switchScene("menu");

                    return true;
                } else if (GameState.currentScreen.isActive() && (GameState.screenManager.getCurrentSceneName().equals("map"))) {
                    GameState.currentScreen.deactivate();

                    return true;
                }

                // From the menu scene back offers to quit. The loop is paused first so it draws
                // the dimmed pause frame behind the dialog; NO reverses that with unpause.
                if (GameState.screenManager.getCurrentSceneName().equals("menu")) {
                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                        GameState.gameEngine.getThread().pause();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(GameState.mainActivity);
                    builder.setIcon(R.drawable.saveandexit);

                    builder.setTitle("Jewellust Xmas");
                    builder.setMessage("Quit application?");
                    builder.setCancelable(false);

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // YES marks the save as a user exit, pauses, writes the current slot
                            // and only then exits, so the save happens before the process goes
                            // away.
                            GameState.gameData.getSaveData().userExit = true;

                            GameState.pauseGame();
                            GameState.gameData.saveCurrentSlot();
                            GameState.dialogShowing = false;
                            GameState.exitGame();
                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GameState.dialogShowing = false;

                            if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                GameState.gameEngine.getThread().unpause();
                            }
                        }
                    });

                    // Set before show so onTouchEvent and later back presses are blocked while the
                    // dialog is open; every button callback clears it again.
                    GameState.dialogShowing = true;
                    builder.show();
                } else if (GameState.screenManager.getScene("menu") != null &&
                        !GameState.screenManager.getCurrentSceneName().equals("loading") &&
                        GameState.screenManager.getCurrentSceneName().length() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameState.mainActivity);
                    builder.setIcon(R.drawable.saveandexit);

                    builder.setTitle("Jewellust Xmas");
                    builder.setCancelable(false);

                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                        GameState.gameEngine.getThread().pause();
                    }

                    builder.setPositiveButton("RETURN TO MENU", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Return to menu saves with userExit true, stops all sounds and
                            // unpauses, then sends the menu back to its main page and shows it
                            // through the campaign.
                            GameState.dialogShowing = false;

                            GameState.gameData.getSaveData().userExit = true;
                            GameState.gameData.saveCurrentSlot();

                            GameState.soundPlayer.stopAll();

                            if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                GameState.gameEngine.getThread().unpause();
                            }

                            if (GameState.screenManager != null && GameState.screenManager.getScene("menu") != null) {
                                // Checked before the menu is shown, so the name is still that of
                                // the scene being left; only leaving the bonus scene schedules an
                                // online sync.
                                if (GameState.screenManager.getCurrentSceneName().equals("bonus")) {
                                    GameState.gameData.scheduleOnlineSync();
                                }

                                MenuLevel menuLevel = (MenuLevel) GameState.screenManager.getScene("menu");

                                if (menuLevel != null) {
                                    menuLevel.goToMainPage();
                                    GameState.campaign.showScreen("menu");
                                }
                            }
                        }
                    });

                    builder.setNeutralButton("SAVE AND EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GameState.dialogShowing = false;

                            if (GameState.gameData != null) {
                                // Unlike the quit and return choices, save-and-exit writes
                                // userExit false before saving and exiting.
                                GameState.gameData.getSaveData().userExit = false;

                                GameState.pauseGame();
                                GameState.gameData.saveCurrentSlot();
                                GameState.exitGame();
                            }
                        }
                    });

                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // CANCEL only unpauses and clears the flag; nothing is saved.
                            if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                GameState.gameEngine.getThread().unpause();
                            }

                            GameState.dialogShowing = false;
                        }
                    });

                    GameState.dialogShowing = true;
                    builder.show();
                }

                return true;
            }

            // Reached when back is released while a dialog is flagged as showing or a scene switch
            // is under way; the dialog flag is cleared and the key is consumed.
            GameState.dialogShowing = false;

            return true;
        }

        return (thread.keyUp(keyCode, msg));
    }

    /**
     * The sleep throttles touch delivery on the UI thread. Returning false for ACTION_DOWN means
     * the framework sends no more events of that gesture, so a touch that begins while an ad, a
     * scene switch, a dialog or a pause blocks input is ignored until the finger lifts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            Thread.sleep(GameState.touchSleepMillis);
        } catch (InterruptedException e) {
            GameState.logError(e);
        }

        if (thread == null || GameState.isAdShowing ||
                GameState.sceneSwitching || GameState.dialogShowing ||
                (thread != null && thread.isPaused())) {
            return false;
        }

        return handleTouch(event);
    }

    /**
     * Losing window focus stops drawing without stopping the thread; the loop then polls every 100
     * ms until focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (thread != null) {
            if (!hasFocus) {
                thread.surfaceReady = false;
            } else {
                thread.surfaceReady = true;
            }
        }
    }

    /**
     * Surface size changes are not handled here; back-buffer rectangles are set only by
     * initBuffers.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, which happens when the
     * surface is recreated after being destroyed; that is caught here, and the still-running loop
     * simply resumes drawing because surfaceReady is set again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (thread != null) {
            thread.surfaceReady = true;

            try {
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loop keeps running but stops locking the canvas until surfaceCreated or a focus gain
     * sets surfaceReady again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (thread != null) {
            thread.surfaceReady = false;
        }
    }

    /**
     * Runs the frame loop. updateLock guards the input queue and pendingText, which the UI thread
     * writes and this thread reads; stateLock guards the pause and unpause transitions. The thread
     * reads state and inputBlockTime without either lock.
     */
    public static class GameThread extends Thread {
        private Lock updateLock = new ReentrantLock();
        private Lock stateLock = new ReentrantLock();
        /**
         * 0 before run starts, 4 running, 5 paused; only pause and unpause move between 4 and 5.
         */
        private int state = 0;
        private boolean surfaceReady = false;
        private boolean rendering = false;
        /**
         * Indexed directly by key code, so it holds codes 0 to 128; keyDown and keyUp reject
         * anything outside that range before indexing.
         */
        private boolean[] keyStates;
        private SurfaceHolder surface = null;
        private Paint paint;
        /**
         * Double buffer of 100 reusable records each: the UI thread fills events under updateLock,
         * and the loop copies them into eventsCopy and dispatches from there without holding the
         * lock, so slow scene handlers never block input callbacks.
         */
        private InputEvent[] events = null;
        private InputEvent[] eventsCopy = null;
        private int eventCount = 0;
        private int copyCount = 0;
        private FrameSprite pauseButton = null;
        private FrameSprite orientImage = null;
        private FrameSprite soundBackground = null;
        private FrameSprite volumeOn = null;
        private FrameSprite volumeOff = null;
        private FrameSprite progress = null;
        /**
         * Seconds during which keyDown, keyUp and touch discard input; cancelPending sets it to
         * 1.0 and run counts it down by the smoothed frame time, clamping at zero.
         */
        private float inputBlockTime = 0.0f;
        /**
         * Single slot holding the text from the last sendText call that carried text; a later call
         * with text overwrites it, a call with null leaves it.
         */
        private String pendingText = "";

        /**
         * Only created and used when GameState.useBackBuffer is set; the scene is drawn into
         * bufferCanvas and blitted from buffer onto the surface.
         */
        public Bitmap buffer = null;
        public Canvas bufferCanvas = null;
        public Paint bufferPaint = null;
        /**
         * screenRect is the source rectangle in the blit and bufferRect the destination;
         * bufferRect stays empty until initBuffers sets it.
         */
        public Rect screenRect = new Rect(0, 0, 320, 480);
        public Rect bufferRect = new Rect(0, 0, 0, 0);

        /**
         * Preallocates both event arrays with their records so queuing an event never allocates,
         * and loads the pause, rotation-hint and sound overlay sprites once.
         */
        public GameThread(SurfaceHolder surfaceHolder, Context context) {
            eventsCopy = new InputEvent[100];
            events = new InputEvent[100];
            int idx = 0;

            for (idx = 0; idx < 100; idx++) {
                eventsCopy[idx] = new InputEvent();
                events[idx] = new InputEvent();
            }

            surface = surfaceHolder;
            keyStates = new boolean[128 + 1];
            // set all keys to not pressed
            for (idx = 0; idx < 128 + 1; idx++) {
                keyStates[idx] = false;
            }

            // Building a new thread resets the global dialog flag, so input is not left blocked by
            // a dialog from earlier.
            GameState.dialogShowing = false;
            paint = new Paint();
            paint.setSubpixelText(true);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTextSize(10);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
            paint.setColor(Color.GREEN);

            pauseButton = new FrameSprite("pause", "img/common/pause.png");
            orientImage = new FrameSprite("pause", "img/common/orient.png");
            orientImage.setPosition(167, 81);
            // Centres the pause image on the 320x480 logical screen; for an image 100 wide the x
            // is (320 - 100) / 2 = 110. The paused frame re-centres it on every draw.
            pauseButton.setPosition((320 - pauseButton.getBitmap().getWidth()) / 2, (480 - pauseButton.getBitmap().getHeight()) / 2);

            // Sound overlay sprites; drawOverlay draws them only while the background sprite is
            // running a colour animation.
            soundBackground = new FrameSprite("", "img/common/snd_bg.png");
            volumeOn = new FrameSprite("", "img/common/ic_volume.png");
            volumeOff = new FrameSprite("", "img/common/ic_volume_off.png");
            progress = new FrameSprite("", "img/common/progress.png");
            volumeOn.setPosition(135, 50);
            volumeOff.setPosition(135, 50);
            soundBackground.setPosition(22, 23);
            progress.setPosition(53, 114);
            soundBackground.getPaint().setDither(true);
            volumeOn.getPaint().setDither(true);
            volumeOff.getPaint().setDither(true);
            progress.getPaint().setDither(true);
        }

        /**
         * Caller must hold updateLock. Once 100 events are queued, further ones are dropped
         * without notice: at eventCount 99 the record fills slot 99 and the count becomes 100, and
         * the next call returns at once. The count is incremented only on the last store, after
         * all four fields are written.
         */
        private void addEvent(int type, int p1, int p2, int flag) {
            if (eventCount > events.length - 1) {
                return;
            }

            events[eventCount].type = type;
            events[eventCount].param1 = p1;
            events[eventCount].param2 = p2;
            events[eventCount++].flag = flag;
        }

        /**
         * Resets only the counts; the records are reused, and stale field values are overwritten
         * before they are counted again.
         */
        private void clearEvents() {
            eventCount = 0;
        }

        private void clearCopy() {
            copyCount = 0;
        }

        /**
         * Draws the scene, then the optional statistics strip, then the sound overlay. frameCount
         * rises on every call, including paused frames. The statistics text is rebuilt at most
         * once per 1000 ms of frameTime and otherwise redrawn from the cached combinedBuf.
         */
        private void drawScene(Canvas canvas) {
            if ((canvas == null) || (GameState.screenManager == null)) {
                return;
            }

            GameState.screenManager.draw(canvas);
            ++frameCount;

            float j = 0;
            int len1, len2, len3, len4;

            if (GameState.showStatistics) {
                if (GameState.frameTime - lastFpsTime >= 1000) {
                    if (GameState.elapsedTime > 0) {
                        // Frames per millisecond times 100000 gives FPS times 100 as an integer,
                        // so the last two digits become decimals: 60 frames over 1000 ms gives
                        // 0.06 * 100000 = 6000, shown as 60.00.
                        j = (float) frameCount / (GameState.frameTime - lastFpsTime) * 100000.0f;
                    } else {
                        j = 0;
                    }

                    len1 = ByteCodec.intToChars((int) j, numBuf);

                    // Writes after the five-character "FPS: " prefix all digits but the last two,
                    // then a dot, then those two. For "6000": "60" goes to slots 5 and 6, '.' to
                    // 7, "00" to 8 and 9, and len1 = 4 + 5 + 1 = 10, giving "FPS: 60.00". With
                    // fewer than three digits the text is just "FPS: 0".
                    if (len1 >= 3) {
                        for (int idx = 5; idx < len1 - 2 + 5; idx++) {
                            fpsBuf1[idx] = numBuf[idx - 5];
                        }

                        fpsBuf1[len1 - 2 + 5] = '.';
                        fpsBuf1[len1 - 2 + 5 + 1] = numBuf[len1 - 2];
                        fpsBuf1[len1 - 2 + 5 + 2] = numBuf[len1 - 2 + 1];
                        len1 = len1 + 5 + 1;
                    } else {
                        fpsBuf1[5] = '0';
                        len1 = 2 + 4;
                    }

                    // The second segment follows the " L" prefix: level digits, '/', the first
                    // digit of puzzles_passed, '|', R or H by the save's userExit, '|', then the
                    // level digits again. Level 12, puzzles_passed 5 and userExit true give "
                    // L12/5|R|12".
                    len2 = ByteCodec.intToChars(GameState.gameData.getCurrentProfile().level, numBuf);
                    len3 = ByteCodec.intToChars(GameState.gameData.getCurrentProfile().puzzles_passed, levelBuf);
                    int fpsIdx = 2;

                    for (fpsIdx = 2; fpsIdx < len2 + 2; fpsIdx++) {
                        fpsBuf2[fpsIdx] = numBuf[fpsIdx - 2];
                    }

                    fpsBuf2[fpsIdx++] = '/';
                    fpsBuf2[fpsIdx++] = levelBuf[0];
                    fpsBuf2[fpsIdx++] = '|';

                    if (GameState.gameData.getSaveData().userExit) {
                        fpsBuf2[fpsIdx++] = 'R';
                    } else {
                        fpsBuf2[fpsIdx++] = 'H';
                    }

                    fpsBuf2[fpsIdx++] = '|';

                    len4 = ByteCodec.intToChars(GameState.gameData.getCurrentProfile().level, numBuf);

                    for (int idx = 0; idx < len4; idx++) {
                        fpsBuf2[fpsIdx++] = numBuf[idx];
                    }

                    len2 = fpsIdx;
                    // Free and total heap sizes, cast to int, are written after the six-character
                    // " free:" and " heap:" prefixes, so each length grows by 6.
                    len3 = ByteCodec.intToChars((int) Runtime.getRuntime().freeMemory(), numBuf);

                    for (int idx = 6; idx < len3 + 6; idx++) {
                        memFreeBuf[idx] = numBuf[idx - 6];
                    }

                    len3 = len3 + 6;
                    len4 = ByteCodec.intToChars((int) Runtime.getRuntime().totalMemory(), numBuf);

                    for (int idx = 6; idx < len4 + 6; idx++) {
                        memTotalBuf[idx] = numBuf[idx - 6];
                    }

                    len4 = len4 + 6;
                    int idx = 0;

                    // Joins the four segments end to end into the 200-char combinedBuf, with each
                    // segment's start offset being the sum of the lengths before it.
                    for (idx = 0; idx < len1; idx++) {
                        combinedBuf[idx] = fpsBuf1[idx];
                    }

                    for (idx = 0; idx < len2; idx++) {
                        combinedBuf[idx + len1] = fpsBuf2[idx];
                    }

                    for (idx = 0; idx < len3; idx++) {
                        combinedBuf[idx + len1 + len2] = memFreeBuf[idx];
                    }

                    for (idx = 0; idx < len4; idx++) {
                        combinedBuf[idx + len1 + len2 + len3] = memTotalBuf[idx];
                    }

                    combinedLen = len1 + len2 + len3 + len4;
                    lastFpsTime = GameState.frameTime;
                    frameCount = 0;
                }

                // The strip is a half-transparent black band 12 pixels high across the 320-pixel
                // width, with the text centred at x 160 on baseline 10.
                elapsed += GameState.elapsedTime;
                paint.setColor(Color.argb(128, 0, 0, 0));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, 320, 12, paint);

                paint.setColor(Color.GREEN);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(combinedBuf, 0, combinedLen, 320 / 2, 10, paint);
            }

            drawOverlay(canvas);
        }

        /**
         * The overlay sprites are updated every frame even while hidden, so their animations keep
         * time; drawing happens only while the background's colour animation runs. volumeOn is
         * drawn after volumeOff at the same position, so it covers it.
         */
        private void drawOverlay(Canvas canvas) {
            if (soundBackground == null) {
                return;
            }

            updateOverlay(GameState.elapsedTime);

            if (!soundBackground.isColorAnimating()) {
                return;
            }

            soundBackground.draw(canvas);
            volumeOff.draw(canvas);
            volumeOn.draw(canvas);
            progress.draw(canvas);
        }

        /**
         * Scheduled tasks run before the screen manager's tick, and both get the same smoothed and
         * clamped frame time.
         */
        private void updateScene() {
            GameState.scheduler.updateTasks(GameState.elapsedTime);
            GameState.screenManager.tick(GameState.elapsedTime);
        }

        private void updateOverlay(float elapsedTime) {
            if (soundBackground == null) {
                return;
            }

            soundBackground.update(elapsedTime);
            volumeOff.update(elapsedTime);
            volumeOn.update(elapsedTime);
            progress.update(elapsedTime);
        }

        /**
         * Caller must hold updateLock. Compacts the queue while copying by skipping type 0
         * entries, which are those blanked by cancelPending or touch actions that map to no kind.
         */
        private void copyEvents() {
            copyCount = 0;

            for (int idx = 0; idx < eventCount; idx++) {
                if (events[idx].type != 0) {
                    eventsCopy[copyCount].type = events[idx].type;
                    eventsCopy[copyCount].param1 = events[idx].param1;
                    eventsCopy[copyCount].param2 = events[idx].param2;
                    eventsCopy[copyCount].flag = events[idx].flag;
                    copyCount++;
                }
            }
        }

        /**
         * Blanks every queued event except type 7 dialog results, in both arrays, so a dialog's
         * answer survives while stale keys and touches are dropped; entries already copied but not
         * yet dispatched are skipped by the dispatch loop's type check. Input is then blocked for
         * one second.
         */
        public void cancelPending() {
            updateLock.lock();

            try {
                for (int idx = 0; idx < eventCount; idx++) {
                    if (events[idx].type != 7) {
                        events[idx].type = 0;
                    }
                }

                for (int idx = 0; idx < copyCount; idx++) {
                    if (eventsCopy[idx].type != 7) {
                        eventsCopy[idx].type = 0;
                    }
                }

                inputBlockTime = 1.0f;
            } finally {
                updateLock.unlock();
            }
        }

        /**
         * Modifier bits: alt 1, shift 2, sym 4, so shift plus alt gives 3. Queued as type 2 with
         * the key code in param1 and the bits in param2. Returns false when input is blocked or
         * the code is out of range, which tells the framework the key was not handled.
         */
        public boolean keyDown(int keyCode, KeyEvent msg) {
            if (inputBlockTime > 0) {
                return false;
            }

            if (keyCode < 0 || keyCode > 128) {
                return false;
            }

            updateLock.lock();

            try {
                keyStates[keyCode] = true;
                int keyCodeTemp = 0;

                if (msg.isAltPressed()) {
                    keyCodeTemp |= 0x0001;
                }

                if (msg.isShiftPressed()) {
                    keyCodeTemp |= 0x0002;
                }

                if (msg.isSymPressed()) {
                    keyCodeTemp |= 0x0004;
                }

                addEvent(2, keyCode, keyCodeTemp, 0);
            } finally {
                updateLock.unlock();
            }

            return true;
        }

        /**
         * Mirror of keyDown: clears the key state and queues type 1 with the same modifier bits.
         */
        public boolean keyUp(int keyCode, KeyEvent msg) {
            if (inputBlockTime > 0) {
                return false;
            }

            if (keyCode < 0 || keyCode > 128) {
                return false;
            }

            updateLock.lock();

            try {
                keyStates[keyCode] = false;
                int keyCodeTemp = 0;

                if (msg.isAltPressed()) {
                    keyCodeTemp |= 0x0001;
                }

                if (msg.isShiftPressed()) {
                    keyCodeTemp |= 0x0002;
                }

                if (msg.isSymPressed()) {
                    keyCodeTemp |= 0x0004;
                }

                addEvent(1, keyCode, keyCodeTemp, 0);
            } finally {
                updateLock.unlock();
            }

            return true;
        }

        /**
         * Called from dialog button callbacks on the UI thread. The code goes into param1 of a
         * type 7 event; flag 1 tells the receiver that pendingText was replaced and should be read
         * with getPendingText, flag 0 means a button-only result.
         */
        public void sendText(int code, String text) {
            updateLock.lock();

            try {
                if (text != null) {
                    pendingText = text;
                    addEvent(7, code, 0, 1);
                } else {
                    addEvent(7, code, 0, 0);
                }
            } finally {
                updateLock.unlock();
            }
        }

        /**
         * Uses getAction rather than the masked action, which matches for the single-pointer
         * events handleTouch forwards. Raw pixels are divided by the scale factors to get logical
         * coordinates; with scaleX 2.25, x 360 becomes 160. Any other action queues kind 0, which
         * copyEvents discards.
         */
        public boolean touch(MotionEvent ev) {
            if (inputBlockTime > 0) {
                return false;
            }

            updateLock.lock();

            try {
                int kind = 0;

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        kind = 4;
                        break;
                    case MotionEvent.ACTION_UP:
                        kind = 3;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        kind = 5;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        kind = 6;
                        break;
                    default:
                        kind = 0;
                        break;
                }

                addEvent(kind, (int) (ev.getX() / GameState.scaleX), (int) (ev.getY() / GameState.scaleY), 0);
            } finally {
                updateLock.unlock();
            }

            return true;
        }

        /**
         * Locked because sendText writes the field on the UI thread while the game thread reads
         * it.
         */
        public String getPendingText() {
            updateLock.lock();

            try {
                return pendingText;
            } finally {
                updateLock.unlock();
            }
        }

        /**
         * Does nothing unless the back buffer is enabled. The buffer is always a 320x480 RGB_565
         * bitmap; the source rectangle is the logical size times bufferScale and the destination
         * is the size passed in, with bitmap filtering smoothing the scale.
         */
        public void initBuffers(int width, int height) {
            if (!GameState.useBackBuffer) {
                return;
            }

            screenRect = new Rect(0, 0, screenWidth * GameState.bufferScale, screenHeight * GameState.bufferScale);
            bufferRect.set(0, 0, width, height);

            buffer = Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
            bufferCanvas = new Canvas(buffer);
            bufferPaint = new Paint();
            bufferPaint.setFilterBitmap(true);
        }

        /**
         * Reads state without stateLock; a pause or unpause in progress on another thread may not
         * yet be seen.
         */
        public boolean isPaused() {
            return (state == 5);
        }

        /**
         * Preallocated text buffers so the statistics line is rebuilt without creating strings;
         * each holds its prefix and spare room for digits written by ByteCodec.intToChars.
         */
        private char[] fpsBuf1 = Arrays.copyOf("FPS: ".toCharArray(), 20);
        private char[] fpsBuf2 = Arrays.copyOf(" L".toCharArray(), 40);
        private char[] memFreeBuf = Arrays.copyOf(" free:".toCharArray(), 20);
        private char[] memTotalBuf = Arrays.copyOf(" heap:".toCharArray(), 20);
        private char[] numBuf = new char[20];
        private char[] levelBuf = new char[20];
        private char[] combinedBuf = new char[200];
        private int combinedLen = 0;

        // fps timing info
        private long lastFpsTime = 0;
        private int frameCount = 0;
        private float elapsed = 0;

        /**
         * Sets up timing and computes the frame cap: a targetFps of 30 gives a 33 ms frame, while
         * -1 means no cap. Starts the campaign once if needed, then marks the loop as running
         * before the first frame.
         */
        @Override
        public void run() {
            Canvas canvas = null;
            GameState.elapsedTime = 0;
            GameState.lastFrameTime = System.currentTimeMillis();
            GameState.frameTime = GameState.lastFrameTime;
            int sleepTime = -1;

            if (GameState.targetFps > 0) {
                sleepTime = (int) (1000.0f / GameState.targetFps);
            }

            surface.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

            if (!GameState.campaign.isStarted()) {
                GameState.campaign.start();
            }

            state = 4;

            while (GameState.gameThreadRunning) {
                // Both flags are required: surfaceReady follows surface and focus callbacks,
                // rendering is set by resume().
                if (surfaceReady && rendering) {
                    GameState.frameTime = System.currentTimeMillis();

                    // Exponential smoothing of the frame delta: with smoothing 0.8, a previous
                    // 0.016 s and a raw 0.05 s give 0.8 * 0.016 + 0.2 * 0.05 = 0.0228 s. The
                    // result is clamped to 0 to 0.1 s, so a long stall advances the game at most
                    // 0.1 s in one frame.
                    GameState.elapsedTime = GameState.elapsedTime * GameState.frameTimeSmoothing +
                            ((float) (GameState.frameTime - GameState.lastFrameTime) / 1000.0f) * (1.0f - GameState.frameTimeSmoothing);

                    if (GameState.elapsedTime < 0) {
                        GameState.elapsedTime = 0;
                    }

                    if (GameState.elapsedTime > 0.1f) {
                        GameState.elapsedTime = 0.1f;
                    }

                    GameState.lastFrameTime = GameState.frameTime;

                    if (inputBlockTime > 0) {
                        inputBlockTime -= GameState.elapsedTime;

                        if (inputBlockTime < 0) {
                            inputBlockTime = 0;
                        }
                    }

                    // Paused frames dispatch no events and run no scene update; they redraw the
                    // current scene dimmed with the pause image and hold the canvas for 50 ms,
                    // giving about 20 paused frames a second. continue skips the frame-cap sleep.
                    if (state == 5) {
                        canvas = null;

                        try {
                            canvas = surface.lockCanvas(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (canvas != null) {
                            synchronized (surface) {
                                // While an ad is shown, a 480x480 black fill and the rotation hint
                                // replace the scene, both when paused and when running.
                                if (GameState.isAdShowing) {
                                    paint.setColor(Color.argb(255, 0, 0, 0));
                                    paint.setStyle(Paint.Style.FILL);
                                    canvas.drawRect(0, 0, 480, 480, paint);
                                    orientImage.draw(canvas);
                                } else {
                                    // In back-buffer mode everything is drawn into the buffer and
                                    // blitted once, so the dim and pause image are scaled along
                                    // with the scene.
                                    Canvas c = (GameState.useBackBuffer) ? bufferCanvas : canvas;

                                    drawScene(c);
                                    paint.setColor(Color.argb(128, 0, 0, 0));
                                    paint.setStyle(Paint.Style.FILL);
                                    c.drawRect(0, 0, 320, 480, paint);
                                    pauseButton.setPosition((320 - pauseButton.getWidth()) / 2, (480 - pauseButton.getHeight()) / 2);
                                    pauseButton.draw(c);

                                    if (GameState.useBackBuffer) {
                                        canvas.drawBitmap(buffer, screenRect, bufferRect, bufferPaint);
                                    }
                                }

                                try {
                                    Thread.sleep(50);
                                } catch (Exception e) {
                                }
                            }

                            surface.unlockCanvasAndPost(canvas);
                        }

                        continue;
                    }

                    // update and dispatch events now
                    updateLock.lock();

                    // The lock is held only for the copy, keeping the UI thread's wait short;
                    // events that arrive after this point go into the next frame.
                    try {
                        if (eventCount > 0) {
                            copyEvents();
                            clearEvents();
                        }
                    } finally {
                        updateLock.unlock();
                    }

                    // Events are dispatched in arrival order; the screen manager's update call
                    // runs only on frames that had at least one copied event.
                    if (copyCount != 0) {
                        for (int idx = 0; idx < copyCount; idx++) {
                            if (eventsCopy[idx].type != 0) {
                                GameState.screenManager.dispatchEvent(eventsCopy[idx]);
                            }
                        }

                        clearCopy();
                        GameState.screenManager.update();
                    }

                    updateScene();
                    canvas = null;

                    try {
                        canvas = surface.lockCanvas(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (canvas != null) {
                        synchronized (surface) {
                            if (GameState.isAdShowing) {
                                paint.setColor(Color.argb(255, 0, 0, 0));
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawRect(0, 0, 480, 480, paint);
                                orientImage.draw(canvas);
                            } else {
                                if (GameState.useBackBuffer) {
                                    drawScene(bufferCanvas);
                                    canvas.drawBitmap(buffer, screenRect, bufferRect, bufferPaint);
                                } else {
                                    drawScene(canvas);
                                }
                            }
                        }

                        surface.unlockCanvasAndPost(canvas);
                    }

                    // Sleeps for whatever is left of the frame budget: with a 33 ms budget and a
                    // frame that took 20 ms it sleeps 13 ms; slower frames do not sleep.
                    if ((sleepTime != -1) && ((System.currentTimeMillis() - GameState.frameTime) < sleepTime)) {
                        // sleep for the rest of the frame time
                        long timeSleep = sleepTime - (System.currentTimeMillis() - GameState.frameTime);

                        if (timeSleep < 0) {
                            timeSleep = 0;
                        }

                        try {
                            Thread.sleep(timeSleep);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    // Idle poll while the surface is not ready or rendering has not started;
                    // timing is not reset, and the 0.1 s clamp limits the first delta afterwards.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Moves only from running to paused, so pausing twice is harmless; elapsedTime is zeroed
         * even when the state does not change.
         */
        public void pause() { // Pauses the game loop.
            stateLock.lock();

            try {
                if (state == 4) {
                    state = 5;
                }

                GameState.elapsedTime = 0;
            } finally {
                stateLock.unlock();
            }
        }

        /**
         * Resetting both timestamps keeps the paused time from being counted as one huge frame
         * delta, and zeroing elapsedTime restarts the smoothing from nothing.
         */
        public void unpause() { // Resume from last pause.
            stateLock.lock();

            try {
                if (state == 5) {
                    state = 4;
                    GameState.lastFrameTime = System.currentTimeMillis();
                    GameState.frameTime = GameState.lastFrameTime;
                    GameState.elapsedTime = 0;
                }
            } finally {
                stateLock.unlock();
            }
        }
    }

    /**
     * Handler bound to the looper of the thread that builds the view, so dialogs and view
     * invalidation run there while other threads post messages. arg1 selects the action: 5000
     * flushes the log, 2000 saves and exits as the quit dialog's YES does, 2002 invalidates
     * whichever layout and scene views exist, 1000 shows a dialog described by a DialogInfo.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 5000) {
                GameState.flushLog();
            }

            if (msg.arg1 == 2000) {
                GameState.gameData.getSaveData().userExit = true;

                GameState.pauseGame();
                GameState.gameData.saveCurrentSlot();
                GameState.dialogShowing = false;
                GameState.exitGame();
            }

            if (msg.arg1 == 2002) {
                if (GameState.mainLayout != null) {
                    GameState.mainLayout.invalidate();
                }

                if (GameState.startScene != null) {
                    GameState.startScene.invalidate();
                }

                if (GameState.optionsScene != null) {
                    GameState.optionsScene.invalidate();
                }

                if (GameState.helpScene != null) {
                    GameState.helpScene.invalidate();
                }

                if (GameState.creditsScene != null) {
                    GameState.creditsScene.invalidate();
                }
            }

            if (msg.arg1 == 1000) {
                // The loop is paused before any dialog is built, so each button callback that
                // continues the game must unpause it.
                if (msg.obj != null && msg.obj instanceof DialogInfo) {
                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                        GameState.gameEngine.getThread().pause();
                    }

                    AlertDialog.Builder builder = null;
                    DialogInfo di = (DialogInfo) msg.obj;

                    switch (di.kind) {
                        // Name entry. The watcher caps text at 16 chars, upper-cases ASCII
                        // lowercase by subtracting 32, keeps A to Z and 1 to 9 and deletes
                        // everything else, so "jo3" becomes "JO3". Editing inside afterTextChanged
                        // calls the watcher again, and the initial text is filtered too because it
                        // is set after the watcher is attached.
                        case 3:
                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            LayoutInflater inflater = LayoutInflater.from(GameState.mainActivity);
                            View entryView = null;

                            try {
                                entryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            TextView nameView = (TextView) entryView.findViewById(R.id.profilename_view);
                            final EditText edit = (EditText) entryView.findViewById(R.id.profilename_edit);

                            edit.addTextChangedListener(new TextWatcher() {
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                public void afterTextChanged(Editable s) {
                                    if (s.toString().length() > 16) {
                                        s.delete(16, s.toString().length());
                                    }

                                    for (int currChar = 0; currChar < s.toString().length(); currChar++) {
                                        char ch = s.charAt(currChar);

                                        if (ch >= 'a' && ch <= 'z') {
                                            s.replace(currChar, currChar + 1, "" + (char) (ch - 32));
                                        } else if ((ch >= 'A' && ch <= 'Z')) {
                                        } else if (ch >= '1' && ch <= '9') {
                                        } else {
                                            s.replace(currChar, currChar + 1, "");
                                        }
                                    }
                                }
                            });

                            nameView.setText(di.message);
                            edit.setText(di.initialText);

                            builder.setView(entryView);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setCancelable(false);

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GameState.dialogShowing = false;
                                    // The result goes to the loader thread rather than the event
                                    // queue, and this dialog has no cancel button.
                                    GameState.loaderThread.setInputText(edit.getText().toString());

                                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().unpause();
                                    }
                                }
                            });

                            break;
                        // Text entry that answers through the event queue: up to 10 chars, keeping
                        // any Unicode letter or digit and underscore. OK sends mode with the text,
                        // so flag is 1; CANCEL, added only when buttonCount exceeds 1, sends
                        // cancelCode with null text.
                        case 2:
                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            inflater = LayoutInflater.from(GameState.mainActivity);
                            entryView = null;

                            try {
                                entryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            nameView = (TextView) entryView.findViewById(R.id.profilename_view);
                            final EditText edit1 = (EditText) entryView.findViewById(R.id.profilename_edit);

                            edit1.addTextChangedListener(new TextWatcher() {
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                public void afterTextChanged(Editable s) {
                                    if (s.toString().length() > 10) {
                                        s.replace(10, s.toString().length(), "");
                                    }

                                    for (int currChar = 0; currChar < s.toString().length(); currChar++) {
                                        char ch = s.charAt(currChar);

                                        if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '_') {
                                        } else {
                                            s.replace(currChar, currChar + 1, "");
                                        }
                                    }
                                }
                            });

                            nameView.setText(di.message);
                            edit1.setText(di.initialText);

                            builder.setView(entryView);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setCancelable(false);

                            // Codes are copied into finals because the click listeners run later,
                            // after msg.obj has been cleared.
                            final int inputOkCode = di.mode;
                            final int inputCancelCode = di.cancelCode;

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().sendText(inputOkCode, edit1.getText().toString());
                                    }

                                    GameState.dialogShowing = false;

                                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().unpause();
                                    }
                                }
                            });

                            if (di.buttonCount > 1) {
                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GameState.gameEngine.getThread() != null) {
                                            GameState.gameEngine.getThread().sendText(inputCancelCode, null);
                                        }

                                        GameState.dialogShowing = false;

                                        if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                            GameState.gameEngine.getThread().unpause();
                                        }
                                    }
                                });
                            }

                            break;
                        // Single OK button that sends mode as a button-only result.
                        case 1:
                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setMessage(di.message);
                            builder.setCancelable(false);

                            final int okCode = di.mode;

                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().sendText(okCode, null);
                                    }

                                    GameState.dialogShowing = false;

                                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().unpause();
                                    }
                                }
                            });

                            break;
                        // YES sends mode and NO sends cancelCode, each as a button-only type 7
                        // event, followed by unpause.
                        case 0:
                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setMessage(di.message);

                            final int yesCode = di.mode;
                            final int noCode = di.cancelCode;

                            builder.setCancelable(false);

                            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().sendText(yesCode, null);
                                    }

                                    GameState.dialogShowing = false;

                                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().unpause();
                                    }
                                }
                            });

                            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().sendText(noCode, null);
                                    }

                                    GameState.dialogShowing = false;

                                    if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                        GameState.gameEngine.getThread().unpause();
                                    }
                                }
                            });

                            break;
                        // Kind 4 with mode 0 saves, stops the loop and waits for the loader while
                        // the dialog is still being built, before it is shown, so OK only has to
                        // finish the activity. Any other mode defers that work to the Exit button,
                        // and Retry sets the two loader fields as shown and unpauses.
                        case 4:
                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setMessage(di.message);
                            builder.setCancelable(false);

                            if (di.mode == 0) {
                                if (GameState.campaign != null) {
                                    GameState.gameData.getSaveData().userExit = true;
                                }

                                GameState.gameData.saveCurrentSlot();

                                if (GameState.gameEngine != null) {
                                    GameState.gameEngine.stopThread();
                                }

                                GameState.waitForLoader();
                                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }

                                        GameState.dialogShowing = false;
                                    }
                                });
                            } else {
                                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GameState.campaign != null) {
                                            GameState.gameData.getSaveData().userExit = true;
                                        }

                                        GameState.gameData.saveCurrentSlot();

                                        if (GameState.gameEngine != null) {
                                            GameState.gameEngine.stopThread();
                                        }

                                        GameState.waitForLoader();

                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }

                                        GameState.dialogShowing = false;
                                    }
                                });

                                builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GameState.loaderThread.progress = 31;
                                        GameState.loaderThread.ready = true;
                                        GameState.dialogShowing = false;

                                        if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                            GameState.gameEngine.getThread().unpause();
                                        }
                                    }
                                });
                            }

                            break;
                        // Mode 10 shows nothing: it unpauses, clears the flag and returns early,
                        // so msg.obj is cleared here because the shared clearing at the end is
                        // skipped.
                        case 6:
                            if (di.mode == 10) {
                                if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                    GameState.gameEngine.getThread().unpause();
                                }

                                GameState.dialogShowing = false;
                                msg.obj = null;

                                return;
                            }

                            builder = new AlertDialog.Builder(GameState.mainActivity);
                            builder.setIcon(R.drawable.alert_dialog_icon);
                            builder.setTitle("Jewellust Xmas");
                            builder.setCancelable(false);

                            final String uriSuffix = di.message;

                            // Modes 0 and 2 take their message from the string table by index,
                            // save and stop the loop while building, and offer one button that
                            // opens an ACTION_VIEW intent for a table prefix joined with
                            // di.message, then finishes the activity; a failure to start that
                            // activity is ignored.
                            if (di.mode == 0 || di.mode == 2) {
                                if (di.mode == 0) {
                                    builder.setMessage(ObfuscatedStrings.decodeString(9));
                                } else {
                                    builder.setMessage(ObfuscatedStrings.decodeString(15));
                                }

                                if (GameState.campaign != null) {
                                    GameState.gameData.getSaveData().userExit = true;
                                }

                                GameState.gameData.saveCurrentSlot();

                                if (GameState.gameEngine != null) {
                                    GameState.gameEngine.stopThread();
                                }

                                GameState.waitForLoader();
                                builder.setNeutralButton(ObfuscatedStrings.decodeString(10), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GameState.dialogShowing = false;

                                        try {
                                            String uri = ObfuscatedStrings.decodeString(11) + uriSuffix;
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(uri));
                                            GameState.mainActivity.startActivity(intent);
                                        } catch (Exception e) {
                                        }

                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }
                                    }
                                });
                            }

                            // Modes 1 and 3 let the player choose: the positive button saves,
                            // stops the loop and finishes the activity, while the negative one
                            // unpauses, resets GameState.frameCount and passes the value shown to
                            // the screen manager's onIdle.
                            if (di.mode == 1 || di.mode == 3) {
                                if (di.mode == 1) {
                                    builder.setMessage(ObfuscatedStrings.decodeString(12));
                                } else {
                                    builder.setMessage(ObfuscatedStrings.decodeString(16));
                                }

                                builder.setPositiveButton(ObfuscatedStrings.decodeString(13), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GameState.campaign != null) {
                                            GameState.gameData.getSaveData().userExit = true;
                                        }

                                        GameState.gameData.saveCurrentSlot();

                                        if (GameState.gameEngine != null) {
                                            GameState.gameEngine.stopThread();
                                        }

                                        GameState.waitForLoader();

                                        if (GameState.mainActivity != null) {
                                            GameState.mainActivity.finish();
                                        }

                                        GameState.dialogShowing = false;
                                    }
                                });

                                builder.setNegativeButton(ObfuscatedStrings.decodeString(14), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (GameState.gameEngine != null && GameState.gameEngine.getThread() != null) {
                                            GameState.gameEngine.getThread().unpause();
                                        }

                                        GameState.frameCount = 0;

                                        if (GameState.screenManager != null) {
                                            GameState.screenManager.onIdle(-4.5f);
                                        }

                                        GameState.dialogShowing = false;
                                    }
                                });
                            }

                            break;
                    }

                    // builder stays null for a kind not listed, so nothing is shown; otherwise the
                    // dialog flag goes up before show to block touch and back input.
                    if (builder != null) {
                        GameState.dialogShowing = true;
                        builder.show();
                    }

                    // Clears the reference so the message no longer holds the DialogInfo.
                    msg.obj = null;
                }
            }
        }
    };

    /**
     * True until the first key-down, which onKeyDown then checks for the centre key.
     */
    private boolean firstInput = true;
    /**
     * Read only by handleTouch to decide whether the two-pointer branch runs.
     */
    private boolean multiTouch = true;
}
