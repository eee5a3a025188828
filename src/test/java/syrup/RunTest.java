/*
 * Checks two things. Commands runs a named start action, runs its stop after the given seconds,
 * and replaces a running command of the same name. RunLog keeps rows of Follower state as JSON,
 * limited in rate and count.
 */
package syrup;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Commands and RunLog. */
class RunTest {
    final List<String> calls = new ArrayList<>();
    Runnable note(String s) { return () -> calls.add(s); }

    @Test void commandsRunTickAndCancel() throws InterruptedException {
        Commands c = new Commands();
        c.run("arm", 5, note("arm up"), note("arm stop"));
        // Reusing "arm" runs the old stop first, so "arm stop" comes before "arm down". After 20
        // ms, the 0.01 s claw command ends on tick.
        c.run("arm", 5, note("arm down"), note("arm stop 2"));
        c.run("claw", 0.01, note("claw open"), note("claw stop"));
        Thread.sleep(20); c.tick();
        assertEquals(Arrays.asList("arm up", "arm stop", "arm down", "claw open", "claw stop"), calls);
        // cancel runs every pending stop even though the claw stop throws, then rethrows "jammed".
        // A second cancel has nothing left to run.
        c.run("claw", 5, note("claw close"), () -> { throw new IllegalStateException("jammed"); });
        c.run("lift", 5, note("lift up"), note("lift stop"));
        calls.clear();
        assertEquals("jammed", assertThrows(IllegalStateException.class, c::cancel).getMessage());
        assertEquals(Arrays.asList("arm stop 2", "lift stop"), calls);
        calls.clear(); c.cancel(); assertEquals(Arrays.asList(), calls);
        // A zero, NaN or 31 s duration is rejected, and so is any null argument.
        assertThrows(IllegalArgumentException.class, () -> c.run("arm", 0, note(""), note("")));
        assertThrows(IllegalArgumentException.class, () -> c.run("arm", Double.NaN, note(""), note("")));
        assertThrows(IllegalArgumentException.class, () -> c.run("arm", 31, note(""), note("")));
        assertThrows(IllegalArgumentException.class, () -> c.run(null, 1, note(""), note("")));
        assertThrows(IllegalArgumentException.class, () -> c.run("arm", 1, null, note("")));
        assertThrows(IllegalArgumentException.class, () -> c.run("arm", 1, note(""), null));
    }

    @Test void runLogRecordsThrottledAndCapped() {
        Plan plan = new Plan(0, 0, 0, 30, 30, 30, "", 0).curve(5, 0, 10, 0, 0, "", 0);
        Follower f = new Follower(plan, () -> plan.start, (a, b, c) -> {}, e -> {}, 0.8, 50);
        RunLog.begin(4.5, new Follower.Diagnostics() {
            public double volts() { return 12.5; }
            public double forwardInches() { return 0; }
        });
        // Three records with a tick between the first two leave a single row.
        RunLog.record(f); f.tick(0.02); RunLog.record(f); RunLog.record(f);
        assertTrue(RunLog.json().matches("\\{\"id\":\"\\d+\",\"state\":\"RUNNING\",\"estimate\":4.5,\"rows\":\\[\\[\\d+,0.0,0.0,0.0,0.0,0.0,0.0,12.5,0.0,0.0,0.0,0.0,0.0,1\\]\\]\\}"), RunLog.json());
        RunLog.end(); assertTrue(RunLog.json().contains("\"state\":\"STOPPED\""));
        f.stop();
        // 2000 records after stop leave 1500 rows, the cap.
        for (int i = 0; i < 2000; i++) RunLog.record(f);
        assertEquals(1500, RunLog.json().split("\\],\\[").length);
    }
}
