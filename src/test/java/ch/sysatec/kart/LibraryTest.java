/*
 * Exercises the kart library on the main looper: sequences uploaded to and run on a connected
 * kart, Animation step chains and the ExclusiveRunner, the Timer class, and the wrappers that move
 * listener calls onto the main thread. In the timer and animation cases, time moves only when
 * advance idles the main looper for a given span, so those timers and waits fire at predictable
 * points. The animation checks read the LEDs register the KartStandIn received.
 */
package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.discovery.UiThreadDiscoveryListenerWrapper;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.UiThreadProtocolListenerWrapper;
import ch.sysatec.kart.minimalistic.MinimalisticKartControlActivity;
import ch.sysatec.kart.utils.Animation;
import ch.sysatec.kart.utils.Timer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void programsAndAnimationsRunOnTheKart() {
        KartStandIn standIn = new KartStandIn();
        ActivityController<MinimalisticKartControlActivity> controller = Phone.open(MinimalisticKartControlActivity.class, standIn);
        Kart kart = controller.get().kart;

        // The builder appends END, so the uploaded program is the three words plus 0xF000.
        // isSequenceRunning is true at once and false once the kart finishes.
        kart.run(KartSequence.Builder().drive(-3).ledOn(2).during(50).build());
        assertTrue(kart.isSequenceRunning());
        until(() -> !kart.isSequenceRunning());
        assertEquals(List.of(0x1FFD, 0x4002, 0x9005, 0xF000), standIn.program());

        AtomicBoolean ready = new AtomicBoolean();
        List<String> done = new ArrayList<>();
        // ledOn(0) sets bit 0 of LEDs. The chain then waits 100 ms, clears the bit, and holds at
        // until() while ready is false, so perform runs only after ready is set.
        Animation blink = Animation.Builder(kart).ledOn(0).wait(100).ledOff(0).until(ready::get).perform(() -> done.add("done")).build();
        blink.run();
        until(() -> standIn.control(KartControlRegister.LEDs) == 0b0001);
        advance(100);
        until(() -> standIn.control(KartControlRegister.LEDs) == 0);
        // After 300 ms more with ready still false, the animation is still running and nothing has
        // been performed.
        advance(300);
        assertTrue(done.isEmpty() && blink.isRunning());
        ready.set(true);
        advance(100);
        assertEquals(List.of("done"), done);
        assertFalse(blink.isRunning());

        AtomicInteger laps = new AtomicInteger();
        Animation lap = Animation.Builder(kart).ledOn(1).wait(10).ledOff(1).wait(10).perform(laps::incrementAndGet).build();
        Animation.ExclusiveRunner runner = new Animation.ExclusiveRunner();
        // loop repeats the 20 ms lap, so 100 ms gives at least three laps. Running another
        // animation on the same runner cancels the loop, and the count stops growing.
        runner.loop(lap);
        advance(100);
        assertTrue(laps.get() >= 3);
        runner.run(Animation.Builder(kart).ledOn(3).build());
        assertFalse(lap.isRunning());
        int lapsWhenCancelled = laps.get();
        advance(100);
        assertEquals(lapsWhenCancelled, laps.get());
        // The replacing animation still runs and sets LED bit 3.
        until(() -> (standIn.control(KartControlRegister.LEDs) & 0b1000) != 0);
        Phone.close(controller);
    }

    @Test
    public void timersFireOnceOrUntilStopped() {
        AtomicInteger once = new AtomicInteger(), periodic = new AtomicInteger();
        Timer single = new Timer() {
            @Override
            public void onTimeout() {
                once.incrementAndGet();
            }
        };
        Timer repeating = new Timer() {
            @Override
            public void onTimeout() {
                periodic.incrementAndGet();
            }
        };
        single.scheduleOnce(50);
        repeating.schedulePeriodically(20);
        // After 49 ms the 50 ms one-shot has not fired. By 249 ms it has fired once and ready() is
        // true, while the 20 ms timer has had time for twelve periods, checked loosely as at least
        // ten.
        advance(49);
        assertEquals(0, once.get());
        advance(200);
        assertEquals(1, once.get());
        assertTrue(single.ready());
        assertTrue(periodic.get() >= 10);
        // stop() ends the periodic timer, so 100 more ms add no calls.
        repeating.stop();
        int stoppedAt = periodic.get();
        advance(100);
        assertEquals(stoppedAt, periodic.get());
    }

    @Test
    public void wrappersDeliverOnTheMainThread() throws Exception {
        List<String> calls = new ArrayList<>();
        UiThreadProtocolListenerWrapper protocol = new UiThreadProtocolListenerWrapper();
        protocol.setListener(new ProtocolListener() {
            public void registerValueIndication(Protocol source, KartStatusRegister register, int value) {
                calls.add(Thread.currentThread() + " " + register + "=" + value);
            }
            public void stateChangeIndication(Protocol source, ProtocolState state) {
                calls.add(Thread.currentThread() + " " + state);
            }
            public void errorIndication(Protocol source, String error) {}
        });
        UiThreadDiscoveryListenerWrapper discovery = new UiThreadDiscoveryListenerWrapper();
        discovery.setListener(new DiscoveryListener() {
            public void entityFoundIndication(Discovery source, DiscoveryEntity entity) {}
            public void errorIndication(Discovery source, String error) {
                calls.add(Thread.currentThread() + " " + error);
            }
        });
        // Calls made from another thread are not delivered on that thread. Nothing is recorded
        // until the main looper idles, and then all three arrive on the main thread in order.
        Thread other = new Thread(() -> {
            protocol.registerValueIndication(null, KartStatusRegister.DistanceSensor, 7);
            protocol.stateChangeIndication(null, ProtocolState.Online);
            discovery.errorIndication(null, "lost");
        });
        other.start();
        other.join();
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        String main = Looper.getMainLooper().getThread().toString();
        assertEquals(List.of(main + " DistanceSensor=7", main + " Online", main + " lost"), calls);
    }
}
