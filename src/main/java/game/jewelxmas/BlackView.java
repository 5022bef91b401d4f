/*
 * A plain view that fills its whole canvas with opaque black on each draw; setMinimumSize sets
 * both minimum dimensions in one call.
 */
package game.jewelxmas;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class BlackView extends View {
    public BlackView(Context context, int dummy) {
        super(context);
    }

    public void setMinimumSize(int width, int height) {
        setMinimumHeight(height);
        setMinimumWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
    }
}
