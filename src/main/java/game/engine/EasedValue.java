/*
 * Eases up to four float components from a start set to an end set over a duration, and mirrors
 * each result into an optional shared target array. A caller picks a curve with setEasing, begins
 * a tween with animateTo, then calls step once per frame while isRunning is true.
 */
package game.engine;

public class EasedValue {
	private int easing = 0;
	private float[] target = null;
	public float[] value = new float[4];
	public float[] startValues = new float[4];
	public float[] endValues = new float[4];
	private float duration = 0;
	private float timeLeft = 0;
	private float[] delta = new float[4];
	private float[] argBuffer = new float[4];
	
	/**
	 * The target array is written in place after every step, so its owner sees the eased values
	 * directly; its length must not exceed 4, since copies run over target.length indices of the
	 * 4-element buffers.
	 */
	public EasedValue(float[] target) {
		setTarget(target);
	}
	
	public EasedValue() {		
	}

	public void setTarget(float[] target) {
		this.target = target;
	}

	public boolean isRunning() {
		return timeLeft > 0;
	}

	public void animateTo(float duration, float x) {
		argBuffer[0] = x;
		applyValues(duration, argBuffer, 1);
	}

	public void animateTo(float duration, float x, float y) {
		argBuffer[0] = x;
		argBuffer[1] = y;
		applyValues(duration, argBuffer, 2);
	}

	public void animateTo(float duration, float x, float y, float z, float w) {
		argBuffer[0] = x;
		argBuffer[1] = y;
		argBuffer[2] = z;
		argBuffer[3] = w;
		applyValues(duration, argBuffer, 4);
	}

	private void applyValues(float duration, float[] values, int count) {
		this.duration = duration;
		// A zero duration leaves timeLeft at 0, so isRunning is false and the values are written
		// at once; a negative duration also never runs.
		timeLeft = duration;

		if (duration == 0) {
			for (int i = 0; i < count; i++) {
				value[i] = values[i];
			}
			for (int i = 0; i < count; i++) {
				startValues[i] = values[i];
			}
			for (int i = 0; i < count; i++) {
				endValues[i] = values[i];
			}
			if (target != null) {
				for (int i = 0; i < target.length; i++) {
					target[i] = value[i];
				}
			}
		} else {
			// Starting from target, not value, makes a tween begin from the owner's current
			// numbers even if the owner changed them directly.
			if (this.target != null) {
				for (int i = 0; i < target.length; i++) {
					startValues[i] = target[i];
				}
			} else {
				for (int i = 0; i < value.length; i++) {
					startValues[i] = value[i];
				}				
			}
			
			for (int i = 0; i < count; i++) {
				endValues[i] = values[i];
			}
		}
	}

	public void setEasing(int easing) {
		this.easing = easing;
	}

	public void step(float deltaTime) {
		if (!isRunning()) {
			return;
		}
		if (this.timeLeft == 0) {
			if (easing != 4 && target != null) {
				for (int i = 0; i < target.length; i++) {
					value[i] = target[i];
				}				
			}

			return;
		}
		this.timeLeft -= deltaTime;
		if (this.timeLeft < 0) {
            this.timeLeft = 0;
        }

		// Normalised progress from 0 to 1: duration 2 and timeLeft 1.5 give 0.25, which quadratic
		// in turns into 0.0625.
		float time = 1.0f - this.timeLeft / this.duration;
		float interpolation = 0;
		for (int i = 0; i < 4; i++) {
			this.delta[i] = this.endValues[i] - this.startValues[i]; // end - start
		}

		float x2;
		switch (easing) {
		case 0: // linear
			interpolation = time;
			break;
		case 3: // quadratic out
			interpolation = time * (2.0f - time);
			break;
		case 2: // quadratic in
			interpolation = time * time;
			break;
		case 1: // sine in-out
			interpolation = 0.5f - 0.5f * (float) (Math.cos(time * Math.PI));
			break;
		// At time 1 this gives 0, so the value returns to its start, peaking at the end value
		// halfway through.
		case 4: // parabola rising from 0 to 1 and back to 0
			x2 = time - 0.5f;
			interpolation = 1 - 4 * x2 * x2;
			break;
		}

		for (int i = 0; i < 4; i++) {
			this.value[i] = this.delta[i] * interpolation + this.startValues[i];
		}
		if (target != null) {
			for (int i = 0; i < this.target.length; i++) {
				this.target[i] = this.value[i];
			}
		}
	}

}
