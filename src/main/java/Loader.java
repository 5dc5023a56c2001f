/*
 * Stand-in for the online-score step of DartGame state 24. There is no score server here, so it
 * opens no connection: a new Loader reports nothing to load and nothing waiting (both counters 0),
 * and start() finishes at once on its own thread with result 0, "nothing sent".
 */
public class Loader implements Runnable
{
	/** -1 while undecided; read by DartGame to move from phase 1 to 2. */
	public static volatile int loadedCount = -1;
	/** -1 while undecided; read by DartGame to move from phase 2 to the start. */
	public static volatile int remainingCount = -1;
	/** -1 until the run is done. */
	public static volatile int result = -1;

	private boolean started;

	public Loader(int kind)
	{
		result = -1;
		loadedCount = 0;
		remainingCount = 0;
	}

	/** Runs once per instance, on its own thread. */
	public void start()
	{
		if (started)
		{
			return;
		}
		started = true;
		new Thread(this).start();
	}

	public void run()
	{
		loadedCount = 0;
		remainingCount = 0;
		result = 0;
	}

	public void release()
	{
	}
}
