/*
 * Maps an input in [0,1] to an output by linear interpolation between evenly spaced table samples;
 * inputs at or past either end return exactly 1 or 0.
 */
package app.interpolate;

import android.view.animation.Interpolator;

abstract class TableInterpolator implements Interpolator {

    private final float[] table;
    private final float step;

    protected TableInterpolator(final float[] table) {
        this.table = table;
        this.step = 1.0f / (table.length - 1);
    }

    @Override
    public float getInterpolation(final float input) {
		if( input >= 1.0f ){
			return 1.0f;
		}else if( input <= 0f){
			return 0f;
		}
		// Example: with 5 entries and input 0.6, step is 0.25, position 2 and weight 0.4 toward
		// table[3].
		final int position = Math.min((int) ((table.length - 1) * input), table.length - 2);
		final float quantized = position * step;
		final float difference = input - quantized;
		final float weight = difference / step;
        return table[position] + weight * (table[position + 1] - table[position]);

    }
}
