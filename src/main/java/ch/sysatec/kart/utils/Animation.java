/*
 * Plays a scripted sequence of kart LED changes, waits, custom actions and polled conditions, one
 * step at a time. The Builder appends steps in call order, and build() hands over the finished
 * list. run() or loop() resets the index and starts the first step. Each step then schedules the
 * next one through the shared handler, so the sequence advances asynchronously. isRunning is the
 * gate every advance checks, which is how cancel() stops it. ExclusiveRunner wraps this so that,
 * of the animations started through one runner, only the latest keeps running.
 */
package ch.sysatec.kart.utils;

import android.os.Handler;

import ch.sysatec.kart.Kart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Animation
{
    private final Kart kart;

    private interface Step
    {
        void process(Animation animation);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so an Animation must be
     * created on a looper thread and all its steps run there; cancel() clears every pending
     * callback of this handler by passing a null token.
     */
    private final Handler handler = new Handler();
    private final List<Step> steps = new ArrayList<>();
    /**
     * Points at the next step to start; processNextStep post-increments it, so while a step is in
     * progress it is one past that step.
     */
    private int currentStepIndex = 0;
    private boolean isRunning = false;
    private boolean loop = false;

    private Animation(final Kart kart)
    {
        this.kart = kart;
    }

    private void addStep(Step step)
    {
        steps.add(step);
    }

    private void repeatCurrentStep()
    {
        // The index has already been advanced past the step being repeated
        if (isRunning) { steps.get(currentStepIndex - 1).process(this); }
    }

    private void processNextStep()
    {
        if (isRunning)
        {
            if (currentStepIndex < steps.size())
            {
                steps.get(currentStepIndex++).process(this);
            }
            else if (loop)
            {
                currentStepIndex = 0;
                // Resetting to 0 and recursing starts the first step again in the same call, so a
                // looping animation restarts with no extra handler hop.
                processNextStep();
            }
            else
            {
                // Falling off the end of a non-looping run is the only way isRunning clears by
                // itself.
                isRunning = false;
            }
        }
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    public void run()
    {
        // Pending delayed steps from a previous start are dropped first so they cannot advance the
        // freshly reset index.
        if (isRunning) { handler.removeCallbacksAndMessages(null); }
        currentStepIndex = 0;
        isRunning = true;
        loop = false;
        processNextStep();
    }

    public void loop()
    {
        if (isRunning) { handler.removeCallbacksAndMessages(null); }
        currentStepIndex = 0;
        isRunning = true;
        loop = true;
        processNextStep();
    }

    public void cancel()
    {
        // Even a callback already dequeued does nothing afterwards, because processNextStep and
        // repeatCurrentStep both check isRunning.
        if (isRunning) { handler.removeCallbacksAndMessages(null); }
        currentStepIndex = 0;
        isRunning = false;
        loop = false;
    }

    /**
     * Static factory named like the class, used as
     * Animation.Builder(kart).ledOn(0).wait(200).ledOff(0).build().
     */
    public static Builder Builder(Kart kart)
    {
        return new Builder(kart);
    }



    public static class Builder {
        private Animation animationToConstruct;

        private Builder(final Kart kart) {
            animationToConstruct = new Animation(kart);
        }

        public Builder ledOn(int index)
        {
            // Bad indexes fail here while building, e.g. ledOn(4) throws before any animation
            // runs, rather than during playback.
            if (index < 0 || index > 3) { throw new IndexOutOfBoundsException("LED index must be between 0..3"); }
            animationToConstruct.addStep(new ControlLedStep(index, true));
            return this;
        }

        public Builder ledOff(int index)
        {
            if (index < 0 || index > 3) { throw new IndexOutOfBoundsException("LED index must be between 0..3"); }
            animationToConstruct.addStep(new ControlLedStep(index, false));
            return this;
        }

        /**
         * An int argument resolves to this overload rather than Object.wait(long), so chaining
         * wait(200) adds a step instead of blocking.
         */
        public Builder wait(int milliseconds)
        {
            animationToConstruct.addStep(new WaitStep(milliseconds));
            return this;
        }

        public Builder perform(Runnable action)
        {
            animationToConstruct.addStep(new CustomStep(action));
            return this;
        }

        public Builder until(Callable<Boolean> condition)
        {
            // Polls the condition every 100 ms by default.
            animationToConstruct.addStep(new WaitUntilStep(condition, 100));
            return this;
        }

        public Builder until(Callable<Boolean> condition, int pollInterval)
        {
            animationToConstruct.addStep(new WaitUntilStep(condition, pollInterval));
            return this;
        }

        public Animation build()
        {
            Animation result = animationToConstruct;
            // The builder starts a fresh empty animation for the same kart, so later builder calls
            // never change the animation just returned.
            animationToConstruct = new Animation(result.kart);
            return result;
        }
    }

    /**
     * Base for steps that finish at once: the next step is posted, not called, so each step
     * returns before the next starts and long step lists don't nest calls on the stack.
     */
    private static class ContinueStep implements Step
    {
        @Override
        public void process(Animation animation)
        {
            animation.handler.post(new Runnable() { @Override public void run() { animation.processNextStep(); } });
        }
    }

    private static class WaitStep implements Step
    {
        private final int delay;

        WaitStep(final int milliseconds)
        {
            delay = milliseconds;
        }

        @Override
        public void process(final Animation animation)
        {
            // The continuation is delayed, not the step itself, so the kart state set by the
            // previous step holds for the given milliseconds.
            animation.handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    animation.processNextStep();
                }
            }, delay);
        }
    }

    private static class ControlLedStep extends ContinueStep
    {
        private final int index;
        private final boolean state;

        ControlLedStep(int index, boolean state)
        {
            this.index = index;
            this.state = state;
        }

        @Override
        public void process(Animation animation)
        {
            try
            {
                animation.kart.setLed(index, state);
            }
            catch (Exception e)
            {
                // A failing LED call is only printed; the sequence still continues via
                // super.process.
                e.printStackTrace();
            }
            super.process(animation);
        }
    }

    private static class CustomStep extends ContinueStep
    {
        private final Runnable action;

        CustomStep(Runnable action)
        {
            this.action = action;
        }

        @Override
        public void process(Animation animation)
        {
            try
            {
                // Exceptions from the action are printed and the animation moves on as if it
                // succeeded.
                action.run();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            super.process(animation);
        }
    }

    private static class WaitUntilStep extends ContinueStep
    {
        private final Callable<Boolean> condition;
        private final int pollInterval;

        WaitUntilStep(Callable<Boolean> condition, int pollInterval)
        {
            this.condition = condition;
            this.pollInterval = pollInterval;
        }

        @Override
        public void process(Animation animation)
        {
            try
            {
                boolean result = condition.call();
                // If the condition holds, the sequence continues at once; if not, the same step is
                // re-run after pollInterval via repeatCurrentStep, e.g. an until() stored at index
                // 2 leaves the index at 3, and the repeat calls steps.get(2).
                if (result)
                {
                    super.process(animation);
                }
                else
                {
                    animation.handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            animation.repeatCurrentStep();
                        }
                    }, pollInterval);
                }
            }
            catch (Exception e)
            {
                // When the condition throws, nothing is posted, so no later step runs for this
                // start.
                e.printStackTrace();
            }
        }
    }

    public static class ExclusiveRunner
    {
        private Animation animation = null;

        public void run(Animation animation)
        {
            // The previous animation is cancelled before the new one starts, so its pending
            // callbacks are cleared first.
            if (this.animation != null) { this.animation.cancel(); }
            this.animation = animation;
            this.animation.run();
        }

        public void loop(Animation animation)
        {
            if (this.animation != null) { this.animation.cancel(); }
            this.animation = animation;
            this.animation.loop();
        }

        public void cancel()
        {
            if (animation != null)
            {
                animation.cancel();
                animation = null;
            }
        }
    }
}
