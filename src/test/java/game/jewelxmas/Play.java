/*
 * Reads timed actions from system properties into one time-ordered map, then steps the started
 * game host in 0.02 s slices until the run length passes, saving a screenshot each whole second.
 * Each pass takes at most one due action off the front of the map and hands it to act, and a held
 * key queues its own release in that map for a later pass.
 */
package game.jewelxmas;

import android.view.KeyEvent;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game and plays it as given on the command line (see README):
 * -Dseconds=N, -Dtaps="t:x,y;t:x,y>x2,y2", -Dclicks="t:LABEL", -Dtype="t:text", -Dkeys="t:BACK" (or
 * "t:DPAD_CENTER/4" to hold a key 4 s), -Dimei=N (the device's IMEI).
 * Writes target/play/screen-NNN.png once a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    @Test
    public void play() throws Exception {
        TreeMap<Double, String> actions = new TreeMap<>();
        for (String kind : new String[] {"taps", "clicks", "type", "keys"})
            for (String item : System.getProperty(kind, "").split(";"))
                if (item.contains(":")) {
                    double t = Double.parseDouble(item.substring(0, item.indexOf(':')));
                    // Keys must be unique, so a clash is nudged forward: two taps at 2 become 2
                    // and 2.000001, and both still run in order.
                    while (actions.containsKey(t))
                        t += 1e-6;
                    actions.put(t, kind + ":" + item.substring(item.indexOf(':') + 1));
                }
        double seconds = Double.parseDouble(System.getProperty("seconds", "10"));
        if (System.getProperty("imei") != null)
            GameHost.device(System.getProperty("imei"));
        GameHost host = new GameHost().start();
        long start = System.currentTimeMillis();
        int shot = 0;
        while (true) {
            double now = (System.currentTimeMillis() - start) / 1000.0;
            // Shot counts whole seconds, at most one image per pass: with the default 10 s and
            // short passes, screen-000 to screen-010 are written, the last just before the loop
            // breaks.
            if (now >= shot) {
                host.save(new File("target/play/screen-" + String.format("%03d", shot) + ".png"));
                shot++;
            }
            if (now > seconds)
                break;
            Map.Entry<Double, String> next = actions.firstEntry();
            if (next != null && next.getKey() <= now) {
                actions.remove(next.getKey());
                // Only this one action runs before the game step, and others already due wait for
                // the next pass.
                act(host, next.getValue(), now, actions);
                System.out.println(String.format("%.1f s %s, scene %s", now, next.getValue(), host.scene()));
            }
            host.run(0.02);
        }
        host.stop();
    }

    private static void act(GameHost host, String action, double now, TreeMap<Double, String> actions) {
        String kind = action.substring(0, action.indexOf(':')), arg = action.substring(action.indexOf(':') + 1);
        switch (kind) {
            case "taps":
                // Only the first and last points count: "40,60" drags a point onto itself, which
                // acts as a tap, and "40,60>40,200" drags between the two.
                String[] ends = arg.split(">");
                String[] a = ends[0].split(","), b = ends[ends.length - 1].split(",");
                host.drag(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()));
                break;
            case "clicks":
                if (!host.click(arg))
                    System.out.println("no dialog button " + arg);
                break;
            case "type":
                host.type(arg);
                break;
            case "keys":
                String[] hold = arg.split("/");
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + hold[0]);
                host.keyDown(code);
                // For "DPAD_CENTER/4" at 3.0 s the key goes down now, and a release entry at 7.0 s
                // is queued for the loop to run through act.
                if (hold.length > 1)
                    actions.put(now + Double.parseDouble(hold[1]), "release:" + code);
                else
                    host.keyUp(code);
                break;
            case "release":
                host.keyUp(Integer.parseInt(arg));
                break;
        }
    }
}
