/*
 * Calls onTimeout on the main thread, either once after a delay or repeatedly at a fixed interval.
 * The interval field doubles as state: 0 means idle, -1 means a one-shot is pending, and a
 * positive value means periodic. Scheduling is refused unless the timer is idle.
 */
package ch.sysatec.kart.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class Timer
{
	private int interval = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The repost happens before onTimeout runs, so calling stop() inside onTimeout still removes
	 * the next run.
	 */
	private final Runnable runnable = new Runnable() { @Override public void run() { if (interval > 0) { handler.postDelayed(this, interval); } else { interval = 0; } onTimeout(); } };

	public void scheduleOnce(int delayMs)
	{
		if (!ready() || delayMs <= 0) { return; }
		interval = -1;
		handler.postDelayed(runnable, delayMs);
	}

	public void schedulePeriodically(int intervalMs)
	{
		if (!ready() || intervalMs <= 0) { return; }
		interval = intervalMs;
		handler.post(runnable);
	}

	public void stop()
	{
		interval = 0;
		handler.removeCallbacks(runnable);
	}

	public boolean ready()
	{
		return interval == 0;
	}

	public abstract void onTimeout();
}
