/*
 * Robolectric tests with native graphics of three engine pieces: a FrameSprite's tweens running to
 * their end, a sprite sheet cut into frames, and both sound players keeping their loop and music
 * across mute and unmute. Tests that need the activity and shared GameState build a GameHost,
 * which the @After hook stops.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import game.jewelxmas.GameHost;
import game.jewelxmas.GameState;
import game.jewelxmas.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    private GameHost host;

    @After
    public void stop() {
        if (host != null)
            host.stop();
    }

    @Test
    public void slowTweensMoveTheMatrixAndFadeThePaint() {
        FrameSprite sprite = new FrameSprite("s", 4, 4, Bitmap.Config.ARGB_8888);
        sprite.setColor(0, 1, 1, 1);
        sprite.tweenPosition(5, 0, 10);
        sprite.tweenColor(1, 1, 1, 1, 10);
        // 600 steps of 0.02 s make 12 s, past the 10 s given to both tweens, so each must have
        // reached its target: x translation 5 and alpha 255.
        for (int i = 0; i < 600; i++)
            sprite.update(0.02f);
        float[] m = new float[9];
        sprite.getMatrix().getValues(m);
        assertEquals(5, m[Matrix.MTRANS_X], 0.01);
        assertEquals(255, sprite.getPaint().getAlpha());
    }

    @Test
    public void aSheetWithAShortLastRowCutsFramesOfOneRowsHeight() {
        // Built first so the activity and GameState exist before the sheet's image is loaded.
        host = new GameHost();
        FrameSprite sheet = new FrameSprite("sheet", "img/bonus/board.png", 2, 3, false, false);
        assertEquals(128, sheet.getHeight());
    }

    @Test
    public void muteAndUnmuteResumeTheLoopsAndTheMusic() throws Exception {
        host = new GameHost();
        GameCallbacks pooled = GameState.soundPlayer;
        int loop = pooled.play(R.raw.menu_roll, 1, 0, 1);
        pooled.setMuted(true);
        pooled.setMuted(false);
        assertEquals(loop, ((int[]) GameHost.field(pooled, "streamIds"))[0]);

        MediaSoundPlayer media = new MediaSoundPlayer();
        // Registers 60 s of media under the source "music" so the shadow player can prepare and
        // start it; it then takes slot 1 of the music array.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("music"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer music = new MediaPlayer();
        music.setDataSource("music");
        music.prepare();
        music.start();
        ((MediaPlayer[]) GameHost.field(media, "musicPlayers"))[1] = music;
        media.setMuted(true);
        assertFalse(music.isPlaying());
        media.setMuted(false);
        assertTrue(music.isPlaying());
    }
}
