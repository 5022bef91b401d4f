/*
 * Runs delayed callbacks by counting down elapsed time. Each task stores its remaining delay;
 * updateTasks advances every task by the frame's dt, which runs any task whose delay reaches zero,
 * and then removes all tasks at zero. addTask adds owner-tagged Runnable tasks, capped at 30.
 * removeTasks removes the tasks tied to a scene or owner, and the reflective task kinds call a
 * method on a target object or on a scene looked up by name.
 */
package game.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import game.jewelxmas.GameState;

public class Scheduler {

	/**
	 * A LinkedList that the loops below access by index.
	 */
	private List<Task> tasks = null;
	
	private abstract class Task {
		/**
		 * Zero is the finished marker, so a task starts slightly above it to avoid being treated
		 * as done before it runs.
		 */
		public float remaining = 0.0001f;
		public boolean advance(float dt) {
			// A finished task is never advanced again, so it runs at most once.
			if (remaining == 0.0f)
				return false;
			remaining -= dt;
			// Overshoot is clamped to zero. For example, remaining 0.05 with dt 0.1 gives -0.05,
			// which becomes 0, and the task runs in that frame.
			if (remaining <= 0.0f) {
				remaining = 0.0f;
				execute();
				return true;
			}
			return false;
		}
		public abstract void execute();
	}

	private class MethodByNameTask extends Task {
		public String targetName;
		public String methodName;
		public Object[] args;
		@Override
		public void execute() {
			// The scene is looked up when the task runs, so a name with no scene only logs a
			// message.
			Scene o = GameState.screenManager.getScene(targetName);
			if (o == null) {
				System.out.println("Object " + targetName + "=null - method (" + methodName + "): no such object in LevelManager");
				return;
			}
			Class<?> types[] = null;
			if (args != null) {
				if (args.length > 0)
					types = new Class[args.length];
				for (int i=0; i<args.length; i++) {
					Class<?> cl = args[i].getClass();
					// Boxed arguments map to primitive classes so methods with primitive
					// parameters match; Integer 3 looks for an int parameter. Other classes are
					// used as is.
					if (cl == Integer.class)
						cl = Integer.TYPE;
					else 
					if (cl == Float.class)
						cl = Float.TYPE;
					else
					if (cl == Boolean.class)
						cl = Boolean.TYPE;
					else
					if (cl == Double.class)
						cl = Double.TYPE;
					else
					if (cl == Short.class)
						cl = Short.TYPE;
					else
					if (cl == Long.class)
						cl = Long.TYPE;
					else
					if (cl == Long.class)
						cl = Long.TYPE;
					else
					if (cl == Byte.class)
						cl = Byte.TYPE;
					else
					if (cl == Character.class)
						cl = Character.TYPE;
					types[i] = cl;
				}
			}
			Method m = null;
			try {
				// getDeclaredMethod needs an exact parameter match and finds only methods declared
				// on the runtime class itself.
				m = o.getClass().getDeclaredMethod(methodName, types);
			} catch (SecurityException e1) {
				System.out.println("Object " + o + " - method (" + methodName + "): SecurityException"); 
				return;
			} catch (NoSuchMethodException e1) {
				System.out.println("Object " + o + " has no such method (" + methodName + "@" + args.length + ")");
				return;
			} catch(Exception e1) {
				System.out.println("Object " + o + " (" + methodName + "@" + args.length + ") Exception: " + e1.getMessage());
				return;
			}
			try {
				// An exception thrown by the called method arrives as InvocationTargetException
				// and is logged, not rethrown.
				m.invoke(o, args);
			} catch (IllegalArgumentException e1) {
				System.out.println("Object " + o + " - method (" + m + "): IllegalArgumentException");
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				System.out.println("Object " + o + " - method (" + m + "): IllegalAccessException");
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				System.out.println("Object " + o + " - method (" + m + "): InvocationTargetException");
				e1.printStackTrace();
			}
		}

		protected MethodByNameTask() {}
	}

	private class MethodTask extends Task {
		public Method method;
		public Object target;
		public Object[] args;
		@Override
		public void execute() {
			try {
				method.invoke(target, args);
			} catch (IllegalArgumentException e1) {
				System.out.println("Object " + target + " - method (" + method + "): IllegalArgumentException");
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				System.out.println("Object " + target + " - method (" + method + "): IllegalAccessException");
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				System.out.println("Object " + target + " - method (" + method + "): InvocationTargetException");
				e1.printStackTrace();
			}
		}

		protected MethodTask() {}
	}

	private class RunnableTask extends Task {
		public Runnable action = null;
		public Object owner = null;
		public RunnableTask(Object owner, Runnable action, float remaining) {
			// With a null owner or action the fields keep their defaults, so the task finishes at
			// the next update without running anything.
			if (action == null || owner == null)
				return;
			this.owner = owner;
			this.remaining = remaining;
			this.action = action;
		}
		@Override
		public void execute() {
			if (action != null) {
				action.run();
				// Clearing the action keeps it from running twice.
				action = null;
			}
		}
	}

	public boolean addTask(Object owner, Runnable action, float delay) {
		// A zero delay becomes 0.0001 because a task at exactly zero is removed without running.
		if (delay == 0.0f) delay= 0.0001f;
		if (action == null)
			return false;
		// The 31st add evicts the oldest task, even one that has not run yet.
		if (tasks.size() >= 30)
			tasks.remove(0);
		tasks.add(new RunnableTask(owner, action, delay));
		return true;
	}

	public void clearTasks() {
		tasks.clear();
	}

	public void removeTasks(Object target) {
		boolean done = false;
		// A String target is resolved to a scene by name; if no scene is found, nothing is
		// removed.
		boolean byName = target instanceof String;
		Object scene = null;
		if (byName) {
			scene = GameState.screenManager.getScene((String)target);
		} else
			scene = target;
		if (scene == null)
			return;
		// The scan restarts after each removal, so it stops only when a full pass removes nothing.
		while (true) {
			done = true;
			for (int i=0; i<tasks.size(); i++) {
				if (tasks.get(i) instanceof MethodTask) {
					if (((MethodTask)tasks.get(i)).target == scene) {
						tasks.remove(tasks.get(i));
						done = false;
						break;
					}
				} else 
				if (tasks.get(i) instanceof MethodByNameTask && byName) {
					// Names are compared with ==, so only a task holding the same String instance
					// as target matches.
					if (((MethodByNameTask)tasks.get(i)).targetName == target) {
						tasks.remove(tasks.get(i));
						done = false;
						break;
					}
				} else
				if (tasks.get(i) instanceof RunnableTask) {
					// The owner is compared with the argument as passed, not with the resolved
					// scene.
					if (((RunnableTask)tasks.get(i)).owner == target) {
						tasks.remove(tasks.get(i));
						done = false;
						break;
					}
				}
			}
			if (done)
				break;
		}	
	} 

	public void updateTasks(float dt) {
		boolean done = false;
		if (tasks.size() == 0)
			return;
		// tasks.size() is read on each pass, so a task added by an action during this loop is
		// advanced in the same pass.
		for (int i=0; i<tasks.size(); i++)
			tasks.get(i).advance(dt);
		// Removes every task at zero, including tasks that finished in this frame.
		while (true) { 
			done = true;
			for (int i=0; i<tasks.size(); i++) {
				if (tasks.get(i).remaining == 0.0f) {
					tasks.remove(tasks.get(i));
					done = false;
					break;
				}
			}
			if (done)
				break;
		}
	}

	/**
	 * Nothing pauses tasks, so every task is already running.
	 */
	public void resumeAll() {
	}

	public Scheduler() {
		tasks = new LinkedList<Task>();
	}
}
