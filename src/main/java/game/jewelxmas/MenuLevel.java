/*
 * Runs the menu scene: a main column of buttons on page 1, a seven-row profile list on page 2 and
 * a credits roll on page 4, turning button presses and dialog answers into profile creation,
 * deletion and game starts. Page changes go through transitionToPage, which shrinks a frozen
 * snapshot held in screen_bmp, swaps the page unseen and grows the new snapshot, with draw reading
 * the shared renderToBitmap and drawSprites flags. Most motion is queued on GameState.scheduler
 * with delays, and setInteractive(true) is timed to follow it. selectedProfile carries a tapped
 * row to the later dialog answer.
 */
package game.jewelxmas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import java.io.Serializable;

import app.rating.RateAppPrompt;
import game.engine.ByteCodec;
import game.engine.FrameSprite;
import game.engine.GameView;
import game.engine.Scene;
import game.engine.TextLabel;
import game.engine.TrialManager;
import smpxg.jewelxmas_lite.R;

/**
 * Overrides the Scene hooks; onLoaded must run before draw, because draw dereferences screenSprite
 * whenever renderToBitmap is set.
 */
public class MenuLevel extends Scene {

    // blink sprite positions

    private static final Point[] blinkPoints = new Point[]{

                new Point(8, 123),
                new Point(244, 180),
                new Point(252, 89),
                new Point(268, 387),
                new Point(167, 409),
                new Point(108, 395),
                new Point(120, 368),
                new Point(63, 259),
                new Point(52, 127),
                new Point(15, 182),
                new Point(22, 70),
                new Point(63, 447),
                new Point(-1, 441),
                new Point(144, 346),
                new Point(258, 374),
                new Point(238, 146),
                new Point(271, 82),
                new Point(26, 108),
                new Point(41, 228),
                new Point(16, 255),
                new Point(147, 64),
                new Point(133, 73),
                new Point(52, 10),
                new Point(80, 25),
                new Point(97, 13),
                new Point(92, 43),
                new Point(116, 25),
                new Point(130, 10),
                new Point(145, 11),
                new Point(140, 24),
                new Point(167, 25),
                new Point(186, 16),
                new Point(196, 26),
                new Point(216, 20),
                new Point(229, 12),
                new Point(207, 18),
                new Point(239, 27),
                new Point(279, 105),
                new Point(235, 429),
                new Point(153, 425),
                new Point(29, 417),
                new Point(15, 436),
                new Point(38, 276),
                new Point(36, 250),
                new Point(36, 145),
                new Point(31, 173),
                new Point(19, 204),
                new Point(224, 161),
                new Point(107, 66),
                new Point(122, 55),
                new Point(172, 72)

    };

    /**
     * Holds the current page number: 0 for the first entry before any buttons are shown, 1 for the
     * main buttons, 2 for the profile list and 4 for the credits.
     */
    private SaveData saveData = new SaveData();
    /**
     * Serializable so the page can be stored with standard Java serialization; the fixed
     * serialVersionUID keeps stored copies readable while the fields stay the same.
     */
    private static class SaveData implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public int page = 0;
    }

    // define variables

    private String[] buttonNames = null;
    /**
     * Row number of the last tapped profile row, 1 to 7, or 0 when the character after the name
     * prefix is not 1 to 7; dialog answers subtract 1 to get the save slot.
     */
    private int selectedProfile = 0;
    /**
     * When true, draw clears the screen to black and shows the scene only through screenSprite, so
     * its scale tween can shrink or grow the whole menu.
     */
    private boolean renderToBitmap = false;
    /**
     * Only matters while renderToBitmap is true: false freezes the snapshot already in the bitmap,
     * true redraws the live elements into it each frame.
     */
    private boolean drawSprites = true;
    /**
     * Full-screen 320 by 480 sprite created in onLoaded; the element pass of draw skips it, and it
     * is drawn only in bitmap mode.
     */
    private FrameSprite screenSprite = null;
    /**
     * Reused canvas that draw points at screenSprite's bitmap, so no canvas is allocated per frame
     * while rendering to the bitmap.
     */
    private Canvas bitmapCanvas = new Canvas();
    /**
     * Set by the restore key or button; onTick only counts restoreTimer up while this is true and
     * page 2 is showing.
     */
    private boolean restoreRequested = false;
    /**
     * Accumulates onTick steps; the restore prompt appears once it passes 3, so the restore
     * button's starting value of 5 fires on the next tick.
     */
    private float restoreTimer = 0;
    /**
     * Remembers that the profile list was opened from but_play_surv, so a yes to Play with this
     * profile starts survival through startCardinal instead of the selected profile's campaign.
     */
    private boolean survivalMode = false;
    /**
     * One-shot switch: disableMenuSound clears it to skip the menu tune on the next onStart, which
     * then sets it back to true.
     */
    private boolean playMenuSound = true;

    /**
     * Running total of tick steps that feeds the sine in the blink animation; nothing in this
     * class resets it.
     */
    private float elapsedTime = 0;

    /**
     * Returns true when tryCreateProfile accepts the slot and name. On refusal it blocks input and
     * shows a message with answer code 9, and onEvent turns code 9 back into setInteractive(true),
     * so input stays off until the message is dismissed.
     */
    private boolean createProfile(int slot, String name)
    {

        // try create profile

        if (GameState.gameData.tryCreateProfile(slot, name))
            return true;
        else {
            setInteractive(false);
            ByteCodec.showMessage("Profile with this name already exists!", 9);
            return false;
        }
    }

    /**
     * Makes page the current one and rebuilds visibility from scratch: everything is hidden, then
     * the backdrop elements main and lite, the page's own elements, and finally screen_bmp are
     * enabled. Pages other than 1 and 2 get only these shared elements.
     */
    private void showPage(int page)
    {
        saveData.page = page;
        setVisibleAll(false);
        getElementByName("main").setEnabled(true);
        getElementByName("lite").setEnabled(true);
        switch (saveData.page) {
            case 1:

                // main page

                getElementByName("but_play").setEnabled(true);
                getElementByName("but_profile").setEnabled(true);
                getElementByName("but_scores").setEnabled(true);
                getElementByName("but_credits").setEnabled(true);
                getElementByName("but_exit").setEnabled(true);

                break;
            case 2:

                // profile page

                getElementByName("profile").setEnabled(true);
                // All seven rows are enabled here; refreshProfileFields later hides whichever of a
                // row's filled or empty elements does not apply.
                for (int i = 1; i <= 7; i++) {
                    getElementByName("but_del" + i).setEnabled(true);
                    getElementByName("empty_field" + i).setEnabled(true);
                    getElementByName("text_field" + i).setEnabled(true);
                }
                getElementByName("but_main_menu").setEnabled(true);
                getElementByName("but_restore_profiles").setEnabled(false);
                getElementByName("rp").setEnabled(false);

                break;
        }
        // screen_bmp has to be re-enabled after setVisibleAll(false) hid it, since transitions
        // draw through it.
        getElementByName("screen_bmp").setEnabled(true);
    }

    /**
     * Credits slide up from y 480 to 80 over 1, shrink vertically to 0.9 at 0.8, then at 1.0 drop
     * to y 120 while scaling back to 1, giving a short overshoot. The last argument of each tween
     * picks the easing, 2 or 3, as elsewhere in this class.
     */
    private void animateCredits()
    {
        getElementByName("text_credits").setPosition(42, 480);
        getElementByName("text_credits").tweenPositionWithEasing(42, 80, 1, 2);

        GameState.soundPlayer.play(R.raw.menu_roll);

        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                getElementByName("text_credits").tweenScaleWithEasing(1, 0.9f, 0.2f, 2);
            }
        }, 0.8f);
        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                getElementByName("text_credits").tweenPositionWithEasing(42, 120, 0.3f, 3);
                getElementByName("text_credits").tweenScaleWithEasing(1, 1, 0.3f, 2);
            }
        }, 1f);
    }

    /**
     * Rebuilds the seven rows from the save data, row i showing slot i - 1. A row whose slot has
     * save files and loads shows its name, progress and a delete button; otherwise only its empty
     * label is shown. Positions are left untouched, which animateProfileFields relies on.
     */
    private void refreshProfileFields()
    {
        for (int i = 1; i <= 7; i++) {
            getElementByName("text_field" + i).setEnabled(false);
            getElementByName("but_del" + i).setEnabled(false);
            getElementByName("empty_field" + i).setEnabled(false);
            // A new profile object is made for each row, so a row never reads values left over
            // from the previous row's load.
            DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
            // Both checks must pass; a slot that has files but fails to load is shown as empty.
            if (GameState.gameData.hasSaveFiles(i - 1) && GameState.gameData.loadProfile(i - 1, profile)) {
                getElementByName("text_field" + i).setEnabled(true);
                String profileName = profile.name;
                int profileLevel = profile.level;
                String displayText;
                // Level 0 gives name/-, a level above 35 with at least 7 puzzles passed gives
                // name/complete, anything else the level, so a profile called Star on level 12
                // shows Star/12. The complete test is the exact inverse of the check but_play uses
                // to allow continuing.
                if (profileLevel == 0) {
                    displayText = profileName + "/-";
                } else {
                    if ((profileLevel > 35) && (profile.puzzles_passed >= 7))
                        displayText = profileName + "/complete";
                    else
                        displayText = profileName + "/" + profileLevel;
                }

                ((TextLabel)getElementByName("text_field" + i)).setText(displayText);
                // The slot stored as current is drawn in red, all others in black.
                if ((i - 1) == GameState.gameData.getSaveData().currentSlot)
                    ((TextLabel)getElementByName("text_field" + i)).setTextColor(Color.rgb(255, 32, 32));
                else
                    ((TextLabel)getElementByName("text_field" + i)).setTextColor(Color.rgb(0, 0, 0));
                getElementByName("but_del" + i).setEnabled(true);
            } else {
                getElementByName("empty_field" + i).setEnabled(true);
                ((TextLabel)getElementByName("empty_field" + i)).setText("empty");
            }
        }
    }

    /**
     * Slides the rows in from the left. Each row is parked at x -320 (its delete button at -345),
     * refreshed, then flown past its resting place and eased back 0.3 later. Row i starts at 0.3 +
     * 0.1 * i, so row 1 moves at 0.4 and row 7 at 1.0, reaching rest by 1.6; input is re-enabled
     * at 1.3, while the last row settles.
     */
    private void animateProfileFields()
    {
        // offscreen position

        for (int i = 1; i <= 7; i++) {
            // Rows are 41 apart starting at y 119, so row 7 sits at 119 + 41 * 6 = 365; the delete
            // button sits 5 lower.
            getElementByName("text_field" + i).setPosition(-320, 119 + 41 * (i - 1));
            getElementByName("but_del" + i).setPosition(-345, 124 + 41 * (i - 1));
            getElementByName("empty_field" + i).setPosition(-320, 119 + 41 * (i - 1));
        }

        // The refresh runs after parking so each row's enabled state decides below whether the
        // empty label or the filled pair flies in.
        refreshProfileFields();

        // animate fields

        getElementByName("but_main_menu").setColor(0, 0, 0, 0);
        // The main menu button fades in from fully transparent over 1.
        getElementByName("but_main_menu").tweenColorWithEasing(1, 1, 1, 1, 1, 2);

        for (int i = 1; i <= 7; i++) {
            if (getElementByName("empty_field" + i).isEnabled()) {
                final int slot = i;
                float delay = 0.3f + i * 0.1f;
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        GameState.soundPlayer.play(R.raw.menu_short_fly);
                        // The empty label overshoots to x 176, then eases back to its resting x of
                        // 76, the same spot onLoaded gives it.
                        getElementByName("empty_field" + slot).tweenPositionWithEasing(176, 119 + 41 * (slot - 1), 0.3f, 2);
                    }
                }, delay);
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        getElementByName("empty_field" + slot).tweenPositionWithEasing(76, 119 + 41 * (slot - 1), 0.3f, 3);
                    }
                }, delay+0.3f);
            } else {
                final int slot = i;
                float delay = 0.3f + i * 0.1f;
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        GameState.soundPlayer.play(R.raw.menu_short_fly);
                        // The name label overshoots to 132 and the delete button to 107, each 100
                        // past its resting x of 32 and 7.
                        getElementByName("text_field" + slot).tweenPositionWithEasing(132, 119 + 41 * (slot - 1), 0.3f, 2);
                        getElementByName("but_del" + slot).tweenPositionWithEasing(107, 119 + 41 * (slot - 1) + 5, 0.3f, 2);
                    }
                }, delay);
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        getElementByName("text_field" + slot).tweenPositionWithEasing(32, 119 + 41 * (slot - 1), 0.3f, 3);
                        getElementByName("but_del" + slot).tweenPositionWithEasing(7, 119 + 41 * (slot - 1) + 5, 0.3f, 3);
                    }
                }, delay+0.3f);
            }
        }

        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                setInteractive(true);
            }
        }, 1.3f);
    }

    /**
     * Takes a 0-based slot, which callers derive as selectedProfile - 1.
     */
    private void playProfile(int profileIndex)
    {

        GameState.campaign.startSlot(profileIndex);
    }

    /**
     * Deletes the 0-based slot, then reruns the row animation, whose refresh brings the deleted
     * row back as empty.
     */
    private void deleteProfile(int profileIndex)
    {

        GameState.gameData.deleteSlot(profileIndex);

        animateProfileFields();
    }

    public void disableMenuSound()
    {
        playMenuSound = false;
    }

    /**
     * Swaps to page in three timed steps after delay: snapshot and shrink, swap and grow, then
     * live drawing. For 1.0 after delay the screen shows only the frozen bitmap, so the real
     * elements can be rearranged unseen. onCompleted runs right after showPage and before the
     * second snapshot, so whatever it sets up first, such as rows parked off screen, is what the
     * growing image shows. A null onCompleted is allowed.
     */
    public void transitionToPage(final int page, final Runnable onCompleted, float delay)
    {
        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                // The bitmap is cleared first because the elements are painted over it without
                // clearing, so pixels from an earlier transition would show through transparent
                // areas.
                getElementByName("screen_bmp").getBitmap().eraseColor(0);
                // The snapshot is drawn with the flags as they stand, normally live mode, so the
                // elements paint straight into the bitmap rather than being redirected.
                MenuLevel.this.draw(new Canvas(getElementByName("screen_bmp").getBitmap()));
                // From here draw only shows the frozen bitmap on black, which the scale tween then
                // shrinks to nothing over 0.5.
                renderToBitmap = true;
                drawSprites = false;
                // Rotation and scale are reset so the shrink always starts from the full-size
                // image.
                getElementByName("screen_bmp").setRotation(0);
                getElementByName("screen_bmp").setScale(1, 1);
                getElementByName("screen_bmp").tweenScale(0, 0, 0.5f);
            }
        }, delay);
        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                // At 0.6 after delay the shrink has finished, so the page can change while nothing
                // of it is visible.
                showPage(page);
                if (onCompleted != null)
                    onCompleted.run();
                // Live mode must be restored before drawing the new snapshot; with renderToBitmap
                // still set, draw would blacken the passed canvas and then paint screenSprite onto
                // its own bitmap.
                renderToBitmap = false;
                drawSprites = true;
                getElementByName("screen_bmp").getBitmap().eraseColor(0);
                MenuLevel.this.draw(new Canvas(getElementByName("screen_bmp").getBitmap()));
                // Freeze again on the new snapshot and grow it back to full size over 0.5.
                drawSprites = false;
                renderToBitmap = true;
                getElementByName("screen_bmp").tweenScale(1, 1, 0.5f);
            }
        }, 0.6f + delay);
        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                // At delay + 1.0 the grow has ended and live drawing resumes.
                drawSprites = true;
                renderToBitmap = false;
            }
        }, delay + 1.0f);
    }

    /**
     * Only acts on page 1 and depends on buttonNames as set by showMainButtons. Buttons leave from
     * the bottom of the list up: with six names the last leaves at 0 and the first at 0.5, each
     * dropping to y 525, below the 480-high screen, over 0.5 and starting to fade 0.3 after it
     * moves.
     */
    public void flyOutMainButtons()
    {
        if (saveData.page != 1) return;

        // animate sound buttons

        getElementByName("snd_button_on").setEnabled(false);
        getElementByName("snd_button_off").setEnabled(false);

        GameState.soundPlayer.play(R.raw.menu_fly);

        // animate buttons

        for (int n = buttonNames.length - 1; n >= 0; n--) {
            float delay = (buttonNames.length - n - 1) * 0.1f;
            final int button = n;
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    getElementByName(buttonNames[button]).tweenPositionWithEasing(67, 525, 0.5f, 3);
                }
            }, delay);
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    getElementByName(buttonNames[button]).tweenColorWithEasing(0, 0, 0, 0, 0.2f, 2);
                }
            }, delay + 0.3f);
         }
    }

    /**
     * Drops each visible row 480 down from where it is drawn, over 0.4, bottom row first: row 7
     * goes at 0 and row 1 at 0.6, so all rows are gone by 1.0. A row counts as empty when its
     * empty label is enabled, the same test animateProfileFields uses.
     */
    public void flyOutProfileFields()
    {
        for (int i = 1; i <= 7; i++) {

            if (getElementByName("empty_field" + i).isEnabled()) {
                final int slot = i;
                float delay = 0.7f - i * 0.1f;
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        GameState.soundPlayer.play(R.raw.menu_short_fly);
                        // The target is read from the draw position when the task runs, so a row
                        // still easing in leaves from where it currently is.
                        getElementByName("empty_field" + slot).tweenPositionWithEasing(getElementByName("empty_field" + slot).getDrawX(), getElementByName("empty_field" + slot).getDrawY() + 480, 0.4f, 2);
                    }
                }, delay);
            } else {
                final int slot = i;
                float delay = 0.7f - i * 0.1f;
                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        GameState.soundPlayer.play(R.raw.menu_short_fly);
                        getElementByName("text_field" + slot).tweenPositionWithEasing(getElementByName("text_field" + slot).getDrawX(), getElementByName("text_field" + slot).getDrawY() + 480, 0.4f, 2);
                        getElementByName("but_del" + slot).tweenPositionWithEasing(getElementByName("but_del" + slot).getDrawX(), getElementByName("but_del" + slot).getDrawY() + 480, 0.4f, 2);
                    }
                }, delay);
            }
        }
    }

    /**
     * Re-enters the stored page, as onStart does: pages 0 and 1 rebuild the main buttons through
     * returnToMenu, page 2 replays the row slide-in and page 4 the credits roll. For page 1
     * returnToMenu calls showMainButtons at once; for page 0 it waits 1.0 first.
     */
    public void refreshPage()
    {
        showPage(saveData.page);

        if (saveData.page == 0) {
            returnToMenu();
        }

        // animate profiles

        if (saveData.page == 2) {
            animateProfileFields();
        }

        // animate credits

        if (saveData.page == 4) {
            animateCredits();
        }

        if (saveData.page == 1) {
            returnToMenu();
        }
    }

    public void reset()
    {

    }

    /**
     * Cancels a pending restore request and zeroes its timer; used when the restore prompt is
     * shown and after either answer to it.
     */
    public void clearRestore()
    {
        restoreRequested = false;
        restoreTimer = 0;
    }

    /**
     * Only records page 1; nothing is shown until refreshPage or returnToMenu reads it.
     */
    public void goToMainPage()
    {
        saveData.page = 1;
    }

    /**
     * Maps the row digit after an element name prefix to the row number 1 to 7; any other
     * character yields 0. For example charAt(10) of text_field3 is '3', giving row 3 and so slot
     * 2.
     */
    private int slotFromChar(char c) {
        switch (c) {
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            default:
                return 0;
        }
    }

    public static class PositionTable {
        private static float[] posA = new float[]{0, 0};
        private static float[] posB = new float[]{0, 0};
        private static float[] posC = new float[]{0, 0};
        private static float[] posD = new float[]{0, 0};
        private static float[] posE = new float[]{0, 0};
        private static float[] posF = new float[]{0, 0};
    }

    /**
     * Blocks input, sends the main buttons away and starts the page 2 transition at delay 1, after
     * the first button, the last to leave, has begun fading at 0.8 and finished by 1.0.
     * animateProfileFields parks the rows inside the transition, and its own task re-enables
     * input.
     */
    public void openProfiles()
    {
        setInteractive(false);

        flyOutMainButtons();

        transitionToPage(2, new Runnable() {
            @Override
            public void run() {
                animateProfileFields();
            }
        }, 1);
    }

    /**
     * Shows page 1 and brings its six buttons up from y 485. At 0.2 every button is made visible,
     * then button n starts rising at 0.2 + 0.2 * n to y 100 + 60 * n, so the first stops at 100
     * and the sixth at 400, fading in over 0.3. Input returns at 1.1, while the last button,
     * starting at 1.2, is still on its way.
     */
    public void showMainButtons()
    {
        showPage(1);

        // set button names

        buttonNames = new String[] {"but_play", "but_profile", "but_fullver", "but_scores", "but_credits", "but_exit"};

        // hide buttons

        for (int n = 0; n < buttonNames.length; n++)
            getElementByName(buttonNames[n]).setEnabled(false);

        // set position generators

        for (int n = 0; n < buttonNames.length; n++)
            getElementByName(buttonNames[n]).setPositionGenerator(null);

        // Button n gets the generator looked up on PositionTable under the name posGen followed by
        // n + 1, after the loop above cleared every generator to null.
        for (int n = 0; n < buttonNames.length; n++)
            getElementByName(buttonNames[n]).setPositionGenerator(ByteCodec.getFieldValue(PositionTable.class, "posGen" + (n + 1)));

        GameState.soundPlayer.play(R.raw.menu_fly);

        // animate buttons

        for (int n = 0; n < buttonNames.length; n++) {
            final int button = n;
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    // show button

                    for (int n = 0; n < buttonNames.length; n++)
                        getElementByName(buttonNames[n]).setEnabled(true);

                    // init button

                    getElementByName(buttonNames[button]).setScale(1, 1);
                    // Each button restarts transparent at (67, 485) so it fades in as it rises;
                    // since each of the six tasks enables all six buttons, they all appear with
                    // the first task.
                    getElementByName(buttonNames[button]).setColor(0, 0, 0, 0);
                    getElementByName(buttonNames[button]).setPosition(67, 485);

                    // animate button

                    float gap = 0.2f;
                    GameState.scheduler.addTask(this, new Runnable() {
                        @Override
                        public void run() {
                            getElementByName(buttonNames[button]).tweenPositionWithEasing(67, 100 + 60 * button, 0.6f, 3);
                            getElementByName(buttonNames[button]).tweenColorWithEasing(1, 0, 0, 0, 0.3f, 2);
                            getElementByName(buttonNames[button]).setPositionGenerator(ByteCodec.getFieldValue(PositionTable.class, "posGen" + (button + 1)));
                        }
                    }, button * gap);
                }
            }, 0.2f);
        }

        GameState.scheduler.addTask(this, new Runnable() {
            @Override
            public void run() {
                setInteractive(true);
            }
        }, 1.1f);

        // animate sound buttons

        getElementByName("snd_button_off").setEnabled(GameState.soundPlayer.isMuted());
        // Exactly one of the two sound buttons is shown, matching the current mute state, and both
        // are moved to (10, 100) with a zero-length tween.
        getElementByName("snd_button_on").setEnabled(!GameState.soundPlayer.isMuted());
        getElementByName("snd_button_on").tweenPositionWithEasing(10, 100, 0, 3);
        getElementByName("snd_button_off").tweenPositionWithEasing(10, 100, 0, 3);
    }

    /**
     * Blocks input and brings back the main buttons from whatever page is stored. From page 0 they
     * come after 1.0. From page 2 the rows fly out first, which takes until 1.0, so the transition
     * starts at 1.2; from page 4 it starts at once. On page 1 the buttons are rebuilt in place
     * without a transition.
     */
    public void returnToMenu()
    {
        setInteractive(false);

        switch (saveData.page) {
            case 0:

                // initial page

                GameState.scheduler.addTask(this, new Runnable() {
                    @Override
                    public void run() {
                        showMainButtons();
                    }
                }, 1.0f);

                break;

            default:

                float delay = 1.2f;
                if (saveData.page == 2)
                    flyOutProfileFields();
                if (saveData.page == 4) {
                    delay = 0;
                    reset();
                }
                if (saveData.page != 1) {
                    transitionToPage(1, new Runnable() {
                        @Override
                        public void run() {
                            showMainButtons();
                        }
                    }, delay);
                } else {
                    showMainButtons();
                }

                break;
        }
    }

    /**
     * Creates the full-screen transition sprite and one blink sprite per blinkPoints entry, then
     * sets the text style and resting positions of the seven profile rows.
     */
    @Override
    public void onLoaded()
    {
        // init screen sprite

        screenSprite = new FrameSprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
        // It is added like any element, but draw leaves it out of the element pass and draws it
        // only in bitmap mode.
        addElement(screenSprite);

        // add blink sprites

        float mainDepth = getElementByName("main").getDepth();

        for (int i = 0; i < blinkPoints.length; i++) {

            // All blink sprites share one image, and the SCREEN transfer mode can only lighten the
            // pixels beneath them.
            FrameSprite sprite = new FrameSprite("blink" + i, "img/menu/blink01.png");
            sprite.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
            sprite.setPosition(blinkPoints[i].x, blinkPoints[i].y);
            sprite.setEnabled(true);
            sprite.setDepth(mainDepth + (i + 1) * 0.0001f); // slightly above the main element, one step per item
            addElement(sprite);
        }

        // reorder

        reorder();

        // profile labels

        for (int i = 1; i <= 7; i++) {
            ((TextLabel)getElementByName("text_field" + i)).setTextSize(17.0f);
            ((TextLabel)getElementByName("text_field" + i)).setOffset(20, 23);
            ((TextLabel)getElementByName("empty_field" + i)).setTextSize(17.0f);
            ((TextLabel)getElementByName("empty_field" + i)).setOffset(20, 23);
            ((TextLabel)getElementByName("empty_field" + i)).setTextColor(Color.argb(255, 4, 0, 0));
            ((TextLabel)getElementByName("text_field" + i)).setTextColor(Color.argb(255, 4, 0, 0));
            // These resting positions are the same ones animateProfileFields eases the rows back
            // to.
            getElementByName("but_del" + i).setPosition(7, 124 + 41 * (i - 1));
            getElementByName("text_field" + i).setPosition(32, 119 + 41 * (i - 1));
            getElementByName("empty_field" + i).setPosition(76, 119 + 41 * (i - 1));
        }
    }

    @Override
    public void release()
    {
        super.release();

        // Clears screenSprite after the base release has run.
        screenSprite = null;
    }

    /**
     * Two modes chosen by the transition flags. Live mode draws every element except screenSprite
     * straight to cv. Bitmap mode blackens cv, redraws the elements into screenSprite's bitmap
     * only when drawSprites is set, and then draws screenSprite onto cv at its current scale, so
     * shrinking the sprite shrinks the whole picture.
     */
    @Override
    public void draw(Canvas cv)
    {
        Canvas canvas;

        // init canvas

        if (renderToBitmap) {
            cv.drawRGB(0, 0, 0);
            bitmapCanvas.setBitmap(screenSprite.getBitmap());
            canvas = bitmapCanvas;
        } else {
            canvas = cv;
        }

        // draw elements

        if (drawSprites || !renderToBitmap) {
            // The loop bound comes from getElements(), while the elements themselves are read from
            // the elements field at the same index.
            for (int n = 0; n < getElements().length; n++)
                if (elements[n] != screenSprite) elements[n].draw(canvas);
        }

        // draw screen sprite

        if (renderToBitmap) {
            screenSprite.draw(cv);
        }

    }

    /**
     * Returns true only while a name entry is pending, which swallows the event; otherwise every
     * matching branch runs and it returns false. Type 8 events carry an element index in flag,
     * matched by element name; type 7 events carry a dialog answer code in param1, and each
     * showQuestion, showMessage or showInput call passes the codes its answers come back as.
     */
    @Override
    public boolean onEvent(GameView.InputEvent e)
    {
        // check name entry result

        if (e.type == 7) GameState.gameData.onNameEntered(e.param1);
        // A type 7 event is first passed to onNameEntered; while an entry stays pending nothing
        // below runs.
        if (GameState.gameData.isNameEntryPending()) return true;

        // check buttons

        if (e.type == 8) {
            // Every type 8 event plays the click, even one whose element matches no branch below.
            GameState.soundPlayer.play(R.raw.menu_btn);
            if (hasNameAt(e.flag, "but_credits")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://games.example/index_ad.php"));
                GameState.mainActivity.startActivity(intent);
            }
            // Each sound button mutes or unmutes, swaps which of the pair is visible and then
            // saves the global data.
            if (hasNameAt(e.flag, "snd_button_on")) {
                if (GameState.soundPlayer != null)
                    GameState.soundPlayer.setMuted(true);
                getElementByName("snd_button_on").setEnabled(!GameState.soundPlayer.isMuted());
                getElementByName("snd_button_off").setEnabled(GameState.soundPlayer.isMuted());
                if (GameState.gameData != null)
                    GameState.gameData.saveGlobalData();
            }
            if (hasNameAt(e.flag, "snd_button_off")) {
                if (GameState.soundPlayer != null) {
                    GameState.soundPlayer.setMuted(false);
                }
                getElementByName("snd_button_on").setEnabled(!GameState.soundPlayer.isMuted());
                getElementByName("snd_button_off").setEnabled(GameState.soundPlayer.isMuted());
                if (GameState.gameData != null)
                    GameState.gameData.saveGlobalData();
            }
            if (hasNameAt(e.flag, "but_exit")) {
                // Answer code 1 exits the game and 2 only restores input.
                ByteCodec.showQuestion("Exit game?", 1, 2);
                setInteractive(false);
            }

            // Shared by the play and survival branches; when it stays false the profile list opens
            // instead.
            boolean gameStarted = false;

            if (hasNameAt(e.flag, "but_play")) {
                // A stored slot in range is continued only if its profile loads and is not
                // complete; a complete or unloadable profile clears the slot to -1, so the next
                // press goes straight to the profile list.
                if ((GameState.gameData.getSaveData().currentSlot >= 0) && (GameState.gameData.getSaveData().currentSlot < DataHolder.SLOT_COUNT)) {
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                    if ((GameState.gameData.loadProfile(GameState.gameData.getSaveData().currentSlot, profile))) {
                        if ((profile.level <= 35) || (profile.puzzles_passed < 7)) {
                            GameState.campaign.continueGame();
                            gameStarted = true;
                        }
                    }
                    if (!gameStarted) GameState.gameData.getSaveData().currentSlot = -1;
                }
                if (!gameStarted) {
                    survivalMode = false;
                    openProfiles();
                }
            }

            if (hasNameAt(e.flag, "but_play_surv")) {
                // Survival starts with any loadable current profile, with no completion check; a
                // failed load clears the slot to -1.
                if ((GameState.gameData.getSaveData().currentSlot >= 0) && (GameState.gameData.getSaveData().currentSlot < DataHolder.SLOT_COUNT)) {
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                    if ((GameState.gameData.loadProfile(GameState.gameData.getSaveData().currentSlot, profile))) {
                        GameState.campaign.startCardinal();
                        gameStarted = true;
                    } else {
                        GameState.gameData.getSaveData().currentSlot = -1;
                    }
                }
                if (!gameStarted) {
                    // The flag makes a later yes to Play with this profile start survival instead
                    // of the campaign.
                    survivalMode = true;
                    openProfiles();
                }
            }

            if (hasNameAt(e.flag, "but_profile")) {
                survivalMode = false;
                openProfiles();
            }
            if (hasNameAt(e.flag, "but_scores")) {
                final String socialid = "";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://games.example/_jewellustxmas/?n=" + socialid));
                GameState.mainActivity.startActivity(intent);
            }
            if (hasNameAt(e.flag, "but_fullver")) {
                GameState.currentScreen.openStorePage(ObfuscatedStrings.decodeString(1));
            }
            if (hasNameAt(e.flag, "but_main_menu")) {
                returnToMenu();
            }

            // Setting the timer to 5 makes onTick, which fires above 3, show the restore prompt on
            // the next tick while page 2 is showing.
            if (hasNameAt(e.flag, "but_restore_profiles")) {
                restoreTimer = 5;
                restoreRequested = true;
            }

            if (startsNameAt(e.flag, "but_del")) {
                // charAt(7) is the first character after but_del, the row digit, kept for the
                // answer: code 3 deletes slot selectedProfile - 1, code 4 only restores input.
                selectedProfile = slotFromChar(getElement(e.flag).getName().charAt(7));
                setInteractive(false);
                ByteCodec.showQuestion("Delete profile?", 3, 4);
            }

            if (startsNameAt(e.flag, "text_field")) {
                // charAt(10) follows text_field; answer 5 starts the game and answer 6 only
                // restores input.
                selectedProfile = slotFromChar(getElement(e.flag).getName().charAt(10));
                setInteractive(false);
                ByteCodec.showQuestion("Play with this profile?", 5, 6);
            }

            if (startsNameAt(e.flag, "empty_field")) {
                // charAt(11) follows empty_field; the entered name comes back with answer 7, while
                // answer 8 only restores input.
                selectedProfile = slotFromChar(getElement(e.flag).getName().charAt(11));
                setInteractive(false);
                ByteCodec.showInput("Enter profile name", "", 7, 8);
            }
        }

        // accept dialogs

        if (e.type == 7) {
            // Any dialog answer resets the game timer before the code is acted on.
            GameState.resetTimer();

            if (e.param1 == 1) ByteCodec.exitGame();
            if (e.param1 == 2) setInteractive(true);
            // selectedProfile - 1 turns the 1-based row into the 0-based slot, so row 3 deletes
            // slot 2.
            if (e.param1 == 3) {setInteractive(true); deleteProfile(selectedProfile - 1);}
            if (e.param1 == 4) setInteractive(true);
            if (e.param1 == 5) {
                setInteractive(true);
                // The survival flag is cleared on use, so it applies to one choice only.
                if (survivalMode) { survivalMode = false; GameState.campaign.startCardinal(); } else playProfile(selectedProfile - 1);
            }
            if (e.param1 == 6) setInteractive(true);
            if (e.param1 == 9) setInteractive(true);
            if (e.param1 == 12) {
                setInteractive(true);
                if (createProfile(selectedProfile - 1, GameState.gameEngine.getThread().getPendingText())) {
                    playProfile(selectedProfile - 1);
                }
            }
            if (e.param1 == 7) {
                setInteractive(true);
                // Empty names are refused with message code 8, which restores input when
                // dismissed.
                if (GameState.gameEngine.getThread().getPendingText().length() == 0) {
                    setInteractive(false);
                    ByteCodec.showMessage("You can't use profile with empty name!", 8);
                } else {
                    // Every slot is checked, including the one being filled, so a name already
                    // used anywhere is refused here before createProfile, which has its own check
                    // reported with code 9.
                    boolean nameTaken = false;
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                    for (int i = 0; i < DataHolder.SLOT_COUNT; i++) {
                        if (GameState.gameData.loadProfile(i, profile)) {
                            if (profile.name.equals(GameState.gameEngine.getThread().getPendingText())) {
                                nameTaken = true;
                            }
                        }
                    }
                    if (nameTaken) {
                        setInteractive(false);
                        ByteCodec.showMessage("Profile with name " + GameState.gameEngine.getThread().getPendingText() + " already exists!", 8);
                    } else {
                        if (createProfile(selectedProfile - 1, GameState.gameEngine.getThread().getPendingText())) {
                            // The new profile becomes the current slot; a successful load of it
                            // schedules an online sync, and the rows are re-animated so the new
                            // name appears.
                            GameState.gameData.getSaveData().currentSlot = selectedProfile - 1;
                            if (GameState.gameData.loadSlotInCurrent(GameState.gameData.getSaveData().currentSlot, false))
                                GameState.gameData.scheduleOnlineSync();
                            // invalidate lines
                            animateProfileFields();
                        }
                    }
                }
            }
            if (e.param1 == 8) setInteractive(true);
            // Answer 13 accepts the restore prompt: input returns, the request is cleared and a
            // load is requested; answer 14 just clears the request.
            if (e.param1 == 13) {
                setInteractive(true);
                clearRestore();
                GameState.loaderThread.requestLoad();
            }
            if (e.param1 == 14) {
                setInteractive(true);
                clearRestore();
            }

        }

        // restore request key

        if ((e.type == 2) && (e.param1 == 23)) {
            // A type 2 event with param1 23 starts a restore request with the timer at zero,
            // unless one is already running; a type 1 event with the same param1 cancels it, so
            // the prompt appears only if no cancel comes before the timer passes 3.
            if (!restoreRequested) {
                restoreRequested = true;
                restoreTimer = 0;
            }
        }

        if ((e.type == 1) && (e.param1 == 23)) {
            restoreRequested = false;
            restoreTimer = 0;
        }

        // debug keys

        if (GameState.debugKeys) {
            // Debug keys, active only when GameState.debugKeys is set, edit the current profile: 8
            // and 9 step the level within 0 to 36, 10 and 11 the puzzle count within 0 to 7, 12
            // and 13 the campaign score by 1000. Any change saves the current slot.
            if (e.type == 2) {

                boolean recordUpdated = false;

                if ((e.param1 == 8) && (GameState.gameData.getCurrentProfile().level < 36)) {
                    GameState.gameData.getCurrentProfile().level++;
                    recordUpdated = true;
                }
                if ((e.param1 == 9) && (GameState.gameData.getCurrentProfile().level > 0)) {
                    GameState.gameData.getCurrentProfile().level--;
                    recordUpdated = true;
                }
                if ((e.param1 == 10) && (GameState.gameData.getCurrentProfile().puzzles_passed < 7)) {
                    GameState.gameData.getCurrentProfile().puzzles_passed++;
                    recordUpdated = true;
                }
                if ((e.param1 == 11) && (GameState.gameData.getCurrentProfile().puzzles_passed > 0)) {
                    GameState.gameData.getCurrentProfile().puzzles_passed--;
                    recordUpdated = true;
                }
                if ((e.param1 == 13) && (GameState.gameData.getCurrentProfile().camp_score > 0)) {
                    // The decrease clamps at zero: a score of 500 drops to -500 and is reset to 0.
                    GameState.gameData.getCurrentProfile().camp_score -= 1000;
                    if (GameState.gameData.getCurrentProfile().camp_score < 0) GameState.gameData.getCurrentProfile().camp_score = 0;
                    recordUpdated = true;
                }
                // The increase only checks the old value, so 43500 becomes 44500.
                if ((e.param1 == 12) && (GameState.gameData.getCurrentProfile().camp_score < 44000)) {
                    GameState.gameData.getCurrentProfile().camp_score += 1000;
                    recordUpdated = true;
                }
                if (e.param1 == 30) {
                    TrialManager.getInstance().isActive(1);
                }
                if (e.param1 == 29) {
                    if (TrialManager.getInstance().findModule(2) != -1)
                        TrialManager.getInstance().isBlocked(2);
                    else
                        TrialManager.getInstance().checkState(true);
                }
                if (recordUpdated) GameState.gameData.saveSlot(GameState.gameData.getSaveData().currentSlot);
            }
        }

        return false;
    }

    /**
     * Runs each time the menu is entered. After 1.0 it either asks for storage permission or, when
     * none is needed, offers the rating prompt, never both in one start. It then rebuilds the
     * stored page, lifts the save block, schedules an online sync, resets the game mode to 0 and
     * queues the menu tune at 1.1 unless disableMenuSound was called since the last start.
     */
    @Override
    public void onStart()
    {
        // rating prompt

        RateAppPrompt.recordLaunch();

        // request permissions if required

        if (!GameState.mainActivity.canUseStorage() && GameState.mainActivity.requiresPermissionRequest()) {
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    GameState.mainActivity.requestPermissionsIfNeeded();
                }
            }, 1.0f);
        } else {
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    RateAppPrompt.promptIfEligible();
                }
            }, 1.0f);
        }

        // refresh page

        refreshPage();

        // unblock saving

        GameState.gameData.setSaveBlocked(false);

        GameState.gameData.scheduleOnlineSync();

        // game mode

        GameState.gameData.getSaveData().gameMode = 0;

        // play menu sound

        if (playMenuSound) {
            GameState.scheduler.addTask(this, new Runnable() {
                @Override
                public void run() {
                    GameState.soundPlayer.play(R.raw.otb_menu);
                }
            }, 1.1f);
        } else
            playMenuSound = true;
    }

    /**
     * Called with the step since the last tick; it updates the game data, runs the restore
     * countdown and animates the blink sprites.
     */
    @Override
    public void onTick(float step)
    {
        // update holder

        GameState.gameData.update();

        // profile restore request

        if (restoreRequested && (saveData.page == 2)) {
            // The timer only advances on the profile page; on other pages a pending request waits
            // without counting.
            restoreTimer += step;

            if (restoreTimer > 3) {
                restoreTimer = 0;
                restoreRequested = false;

                // A fixed deviceId value gets message code 14 instead of the question, which
                // ends the request.
                if (GameState.deviceId.equals("666666666666666")) {
                    ByteCodec.showMessage("Unable to restore profiles. The device has returned empty IMEI. Try to restart your phone.", 14);
                } else {
                    ByteCodec.showQuestion("Do you want to restore profiles from server (press YES and wait 3-10 seconds)?", 13, 14);
                }
                // The request is cleared as soon as the dialog is shown, so holding on does not
                // show it twice, and input stays off until answer 13 or 14 arrives.
                clearRestore();
                setInteractive(false);
            }
        }

        // blink

        elapsedTime += step;
        // Element i + 1 is treated as the blink sprite for point i, each with its own rate and
        // phase: freqOffset is ((i * 13) % 100) * 0.03, so i = 10 gives 30 * 0.03 = 0.9 and a rate
        // of 2.7, and adding i to the time shifts the phase. A sprite is shown only while its sine
        // is positive, roughly half the time, and that value becomes its first colour component.
        for (int i = 0; i < blinkPoints.length; i++) {
            float freqStep = 0.03f;
            float freqOffset = ((i * 13) % 100) * freqStep;
            float baseFreq = 1.8f;
            float alpha = (float) Math.sin((freqOffset + baseFreq) * (elapsedTime + i));
            getElement(i + 1).setEnabled(alpha > 0);
            if (alpha > 0) getElement(i + 1).setColor(alpha, 1, 1, 1);
        }
    }
}
