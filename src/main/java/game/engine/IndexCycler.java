/*
 * Advances an index through the range minIndex..maxIndex at a set number of steps per second,
 * carrying leftover time in an accumulator between update calls. start chooses the direction and
 * the repeat count; update moves the position and stops the cycler once the repeats run out.
 */
package game.engine;

/**
 * Steps an index through a range. Modes: 0 none, 1 forward, 2 backward, 3 ping-pong.
 */
public class IndexCycler {
	private float speed;
	private int mode;
	private int repeatsLeft;
	private int position;
	private int direction;
	private float accumulator;
	private int count;
	private boolean active;
	private int minIndex;
	private int maxIndex;

	public IndexCycler(int count) {
		this.count = count;
		speed = 25;
		minIndex = 0;
		maxIndex = count - 1;
		accumulator = count;
		mode = 0;
		repeatsLeft = 1;
		active = false;
	}

	public int getPosition() {
		return position;
	}

	public boolean isStopped() {
		return !active;
	}

	public void setSpeed(float framesPerSecond) {
		if (framesPerSecond >= 0) {
			speed = framesPerSecond;
		}
	}

	/**
	 * Swaps reversed bounds and caps both at count - 1; with count 5, setRange(8, 3) gives min 3
	 * and max 4.
	 */
	public void setRange(int min, int max) {
		if (max < min) {
			int t = max;
			max = min;
			min = t;
		}
		minIndex = Math.min(count - 1, min);
		maxIndex = Math.min(count - 1, max);
	}

	/**
	 * A zero count stops the cycler; mode 0 only clears the accumulator. Mode 1 starts at minIndex
	 * moving forward, while every other mode starts at maxIndex moving backward.
	 */
	public void start(int mode, int repeats) {
		if (count == 0) {
			stop();
			return;
		}
		accumulator = 0;
		if (mode == 0) {
			return;
		}
		if (mode == 1) {
			position = minIndex;
			direction = 1;
		} else {
			position = maxIndex;
			direction = -1;
		}
		this.mode = mode;
		repeatsLeft = repeats;
		active = true;
	}

	public void stop() {
		active = false;
	}

	public void update(float deltaTime) {
		if (!active) {
			return;
		}
		accumulator += deltaTime;
		// At the default speed of 25, each step takes 0.04 s, so an update of 0.1 s moves two
		// steps and leaves 0.02 s.
		float time = 1 / speed;
		int tp = this.position;
		while (accumulator > time) {
			tp += direction;
			if (mode == 1) {
				if (tp > maxIndex) {
					// A repeat count of 0 loops forever; a count of n stops at the end of the nth
					// pass.
					if (repeatsLeft == 0) {
						position = minIndex;
					} else {
						if (repeatsLeft - 1 == 0) {
							stop();
						} else {
							position = minIndex;
							repeatsLeft--;
						}
					}
				} else {
					position = tp;
				}
			}
			if (mode == 2) {
				if (tp < minIndex) {
					if (repeatsLeft == 0) {
						position = maxIndex;
					} else {
						if (repeatsLeft - 1 == 0) {
							stop();
						} else {
							position = maxIndex;
							repeatsLeft--;
						}
					}
				} else {
					position = tp;
				}
			}

			if (mode == 3) {
				if (tp < minIndex) {
					direction = 1;
					if (repeatsLeft == 0) {
						// An endless ping-pong consumes one step here and leaves the rest of the
						// time for the next update.
						position = Math.min(minIndex + 1, maxIndex);
						accumulator -= time;
						return;
					}
					if (repeatsLeft - 1 == 0) {
						stop();
					} else {
						position = Math.min(minIndex + 1, maxIndex);
						repeatsLeft--;
					}
				} else if (tp > maxIndex) {
					direction = -1;
					position = Math.max(minIndex, maxIndex - 1);
				} else {
					position = tp;
				}
			}

			accumulator -= time;
		}
	}
}
