/*
 * Drives a Follower over a kinematic model. move() turns the last drive command into pose over a
 * fixed 20 ms step, and the localizer lambdas read that pose back, which closes the loop without
 * hardware. The drive lambda records each command and the event lambda records each event with its
 * time. Tests cover a full run with its events and wait, pause and resume, each fault path, the
 * strafe gain, and rejection of out-of-range settings.
 */
package syrup;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.qualcomm.robotcore.hardware.VoltageSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Follower over a simulated robot whose pose moves with the drive commands. */
class FollowerTest {
    static final double DT = 0.02;
    final double[] pose = {0, 0, 0}, command = new double[3];
    final List<String> events = new ArrayList<>(); final List<Double> fired = new ArrayList<>();
    double clock, waitStart = -1; boolean movedInWait;

    Route.Pose move() {
        double h = Math.toRadians(pose[2]);
        // Full forward or left power is 50 in/s and a full turn is 180 deg/s, as in Chassis.
        // Robot-frame forward and left are rotated by heading into field x and y. Example: command
        // (0.5, 0, 0) at heading 90 adds 0.5 × 50 × 0.02 = 0.5 in to y and nothing to x.
        pose[0] += (command[0] * Math.cos(h) - command[1] * Math.sin(h)) * 50 * DT; pose[1] += (command[0] * Math.sin(h) + command[1] * Math.cos(h)) * 50 * DT; pose[2] += command[2] * 180 * DT;
        return new Route.Pose(pose[0], pose[1], pose[2]);
    }
    Follower follower(Route.Localizer sensor) {
        Plan plan = new Plan(0, 0, 0, 30, 30, 30, "start", 0).curve(12, 0, 24, 0, 0, "first", 0.5).curve(36, 0, 36, 12, 90, "second", 0);
        return new Follower(plan, sensor, (f, l, r) -> {
            command[0] = f; command[1] = l; command[2] = r;
            // Flags any nonzero drive command that comes less than 0.5 s minus one step after the
            // "first" event. 0.5 s is the wait that leg carries.
            if (waitStart >= 0 && clock - waitStart < 0.5 - DT && (f != 0 || l != 0 || r != 0)) movedInWait = true;
        }, e -> { events.add(e); fired.add(clock); if (e.equals("first")) waitStart = clock; }, 0.8, 50);
    }
    static void stopped(Follower f) { assertEquals(0, f.forwardCommand); assertEquals(0, f.leftCommand); assertEquals(0, f.turnCommand); }

    @Test void followsPlanToDone() {
        Follower f = follower(this::move);
        assertEquals(1, f.waypoint());
        double predicted = f.predictedSeconds();
        // The 20 s bound ends the loop even if the Follower never leaves RUNNING.
        while (f.state() == Follower.State.RUNNING && clock < 20) { clock += DT; f.tick(DT); }
        assertEquals(Follower.State.DONE, f.state()); stopped(f);
        assertEquals(Arrays.asList("start", "first", "second"), events);
        assertTrue(fired.get(0) >= 0.1, "start event after settle");
        assertFalse(movedInWait);
        assertEquals(36, pose[0], 0.75); assertEquals(12, pose[1], 0.75); assertEquals(90, pose[2], 3);
        // The simulated time of the run must land within 1.5 s of the prediction taken before the
        // first tick.
        assertEquals(predicted, clock, 1.5);
        assertEquals(3, f.waypoint());
    }

    @Test void pauseResumeAndStop() {
        Follower f = follower(this::move);
        for (int i = 0; i < 40; i++) f.tick(DT);
        f.pause(); f.tick(DT); assertTrue(f.paused()); stopped(f);
        // Shifting the simulated x by 5 in makes resume return false. Restoring it makes resume
        // return true.
        pose[0] += 5; assertFalse(f.resume());
        pose[0] -= 5; assertTrue(f.resume()); f.tick(DT);
        assertNotEquals(0, f.forwardCommand);
        f.stop(); assertEquals(Follower.State.STOPPED, f.state()); stopped(f);
    }

    void faults(Follower f, String fault) {
        for (int i = 0; i < 5000 && f.state() == Follower.State.RUNNING; i++) f.tick(DT);
        assertEquals(Follower.State.FAULT, f.state()); assertTrue(f.fault.contains(fault), f.fault); stopped(f);
    }

    @Test void faultsStopTheRobot() {
        // A 0.3 s step, fifteen times DT, makes tick itself return FAULT.
        Follower f = follower(this::move); f.tick(DT); f.tick(DT); assertEquals(Follower.State.FAULT, f.tick(0.3)); stopped(f);
        faults(follower(() -> { throw new IllegalStateException("sensor lost"); }), "sensor lost");
        // The battery reads 12 V twice and then 8 V on every later call, so the fault comes
        // mid-run.
        VoltageSensor battery = mock(VoltageSensor.class); when(battery.getVoltage()).thenReturn(12.0, 12.0, 8.0);
        f = follower(this::move); f.voltage(battery, 12); faults(f, "Voltage reading");
        // A pose stuck 13 in from the start gives a tracking fault. A pose stuck at the start
        // never reaches the waypoint, so the waypoint times out.
        faults(follower(() -> new Route.Pose(13, 0, 0)), "Tracking error");
        faults(follower(() -> new Route.Pose(0, 0, 0)), "Waypoint timeout");
    }

    @Test void strafeScaleUsesConfiguredGain() {
        Follower f = follower(() -> new Route.Pose(0, 1, 0)); f.gains(0.13, 0, 0); f.strafeGainScale(1.5); f.tick(DT);
        // With only a proportional gain of 0.13 and the robot 1 in left of the path, the left
        // command is −(0.13 × 1 × 1.5).
        assertEquals(-1.5 * 0.13, f.leftCommand, 1e-9);
    }

    @Test void settersRejectOutOfRange() {
        Follower f = follower(this::move);
        // Each value lies just outside an accepted range, or is NaN, or is a null sensor. Every
        // one of them must throw IllegalArgumentException.
        for (Executable bad : new Executable[] {
            () -> f.gains(0.3, 0, 0), () -> f.gains(Double.NaN, 0, 0), () -> f.gains(0.1, 0.1, 0), () -> f.gains(0.1, 0, 0.03),
            () -> f.voltage(mock(VoltageSensor.class), 8), () -> f.voltage(mock(VoltageSensor.class), Double.NaN), () -> f.voltage(null, 12),
            () -> f.translationPIDF(0.1, 0, 0, 2), () -> f.translationPIDF(0.1, 0, 0, Double.NaN),
            () -> f.headingPIDF(0.01, 0.01, 0, 0), () -> f.headingPIDF(0.01, 0, 0, Double.NaN), () -> f.headingPIDF(0.03, 0, 0, 0),
            () -> f.centripetal(0.005), () -> f.centripetal(Double.NaN), () -> f.headingGain(0.001), () -> f.headingGain(Double.NaN),
            () -> f.strafeGainScale(2), () -> f.strafeGainScale(Double.NaN),
            () -> f.endpoint(2, 3, 0.1), () -> f.endpoint(0.5, 7, 0.1), () -> f.endpoint(0.5, 3, 2), () -> f.endpoint(Double.NaN, 3, 0.1) })
            assertThrows(IllegalArgumentException.class, bad);
    }
}
