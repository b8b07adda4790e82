/*
 * Plays small light shows through ShowPlayer and writes each listener callback into a list as
 * text, so the order and timing of start, flashes and end can be compared. Shows are parsed from
 * inline flash JSON with times in milliseconds from the show start. The player times flashes by
 * the wall clock but schedules them on the main looper, so runFor advances the looper in step with
 * real time.
 */
package com.selrodor.live.viewmodel.lightshow;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.selrodor.live.model.lightshow.LightShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowPlayerTest {

    private final List<String> events = new ArrayList<>();

    private final ShowPlayer player = new ShowPlayer(new ShowPlayer.Listener() {
        @Override
        public void onPlaybackChanged(ShowPlayer.PlayerEvent event) {
            // Every type other than start and flash is recorded as end.
            switch (event.getType()) {
                case ShowPlayer.PlayerEvent.EVENT_START:
                    events.add("start");
                    break;
                case ShowPlayer.PlayerEvent.EVENT_FLASH:
                    events.add("flash " + event.getFlash().getStartTime());
                    break;
                default:
                    events.add("end");
            }
        }

        @Override
        public void onFlash(ShowPlayer.PlayerEvent event) {
            // Flashes already past when the show starts come here and are recorded as late with
            // their start time.
            events.add("late " + event.getFlash().getStartTime());
        }
    });

    private static LightShow show(String flashes) {
        // Wraps the flash array as lightShowJson.
        return new Gson().fromJson("{\"lightShowJson\":" + flashes + "}", LightShow.class);
    }

    /**
     * Runs the main looper for ms of wall-clock time, its clock kept in step: the player times the
     * show by the wall clock and waits with the looper.
     */
    static void runFor(long ms) throws InterruptedException {
        final long start = System.currentTimeMillis();
        long done = 0;
        while (done < ms) {
            // Elapsed real time capped at ms; the looper is advanced only by the new part, so its
            // clock never runs ahead of the wall clock. After 12 ms real with 5 done, it idles 7
            // ms.
            final long target = Math.min(ms, System.currentTimeMillis() - start);
            if (target > done) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(target - done));
                done = target;
            }
            Thread.sleep(5);
        }
    }

    @Test
    public void pastFlashesAreCaughtUpThenTheRestPlayOnTimeAndTheShowEnds() throws Exception {
        LightShow show = show("[{\"type\":35,\"time\":0,\"duration\":0.5},"
                + "{\"type\":36,\"time\":1000,\"duration\":0.5},"
                + "{\"type\":35,\"time\":3000,\"duration\":0.5}]");

        // the show started 2 s ago: the first two flashes are over
        player.startShow(show, System.currentTimeMillis() - 2000, null);
        shadowOf(getMainLooper()).idle();
        // Past flashes come as late callbacks, in order, before start.
        assertEquals(Arrays.asList("late 0", "late 1000", "start"), events);

        // About 2.8 s into the show the flash at 3000 is not due yet.
        runFor(800);
        assertEquals(3, events.size());
        runFor(300);
        assertEquals("flash 3000", events.get(3));
        // By about 3.4 s the last flash has played and the show has ended.
        runFor(300);
        assertEquals(Arrays.asList("late 0", "late 1000", "start", "flash 3000", "end"), events);
    }

    @Test
    public void flashesOfOtherSectionsAreSkipped() throws Exception {
        LightShow show = show("[{\"type\":35,\"time\":0,\"section\":\"Floor\"},"
                + "{\"type\":36,\"time\":100,\"sectionList\":[\"Upper\",\"Lower\"]},"
                + "{\"type\":35,\"time\":200}]");

        // With Upper chosen, the Floor flash is skipped, the flash listing Upper plays, and the
        // one with no section plays for everyone.
        player.startShow(show, System.currentTimeMillis(), "Upper");
        runFor(600);
        assertEquals(Arrays.asList("start", "flash 100", "flash 200", "end"), events);

        // without a chosen section only the flashes for everybody play
        events.clear();
        player.startShow(show, System.currentTimeMillis(), null);
        runFor(600);
        assertEquals(Arrays.asList("start", "flash 200", "end"), events);
    }
}
