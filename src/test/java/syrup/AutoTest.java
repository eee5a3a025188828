/*
 * Runs the Auto OpMode end to end through Host over the simulated Chassis. At 12 V it runs once
 * with each localizer and checks that the robot reaches DONE at the plan's last pose, pulses the
 * intake once and leaves a RunLog. At 8 V it checks for a voltage fault with every drive command
 * at zero.
 */
package syrup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The Auto OpMode run by the stand-in host over the simulated chassis. */
class AutoTest {
    @Test void runsToDoneWithEachLocalizer() throws InterruptedException {
        PrintStream out = System.out; ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            for (String localizer : new String[] {"pinpoint", "otos", "encoders"}) {
                // Chassis prints each mechanism power to standard output, so the output is
                // captured and reset for each localizer.
                printed.reset(); System.setOut(new PrintStream(printed, true));
                Auto auto = Host.run(localizer, 12);
                assertEquals(Follower.State.DONE, auto.follower.state(), localizer + " " + auto.follower.fault);
                assertEquals(36, auto.follower.actual.x, 1); assertEquals(12, auto.follower.actual.y, 1); assertEquals(90, auto.follower.actual.heading, 3);
                // Port 4 is the intake, the fifth motor Host maps. Exactly these two lines mean
                // the intake started and stopped once.
                assertEquals("mechanism 4 power 1.0\nmechanism 4 power 0.0\n", printed.toString().replace("\r", ""));
                assertTrue(RunLog.json().matches(".*\"state\":\"DONE\".*\"rows\":\\[\\[.*\\]\\]}"));
            }
        } finally { System.setOut(out); }
    }

    @Test void faultsOnBadBattery() throws InterruptedException {
        Auto auto = Host.run("encoders", 8);
        assertEquals(Follower.State.FAULT, auto.follower.state()); assertTrue(auto.follower.fault.contains("Voltage"));
        FollowerTest.stopped(auto.follower);
    }
}
