/*
 * Checks that Plan numbers legs by waypoint, merges a run-through curve into the next leg, rejects
 * bad arguments and locks once a Follower holds it. Also checks that Route samples poses by
 * distance, clamps outside its length and sets heading by mode. Finally it checks that Motion
 * starts and ends at rest, stays under the plan's limit of 30 and covers the route in its
 * duration.
 */
package syrup;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Plan, Route and Motion: building legs, sampling routes and timing them. */
class PathTest {
    static Plan plan() { return new Plan(0, 0, 0, 30, 30, 30, "", 0); }

    @Test void planNumbersLegsAndMergesRunThrough() {
        // The start leg plus one curve and one cubic give three legs, numbered 1 to 3. The curve
        // from (0, 0) to (24, 0) is straight, so its length is 24.
        Plan p = plan().curve(12, 0, 24, 0, 0, "a", 1).cubic(30, 0, 36, 6, 36, 12, 90, "", 0, false, Route.Heading.TANGENT, 0);
        assertEquals(3, p.legs.size());
        assertArrayEquals(new int[] {1, 2, 3}, p.legs.stream().mapToInt(l -> l.waypoint).toArray());
        assertEquals(24, p.legs.get(1).path.length(), 1e-9);
        assertEquals("a", p.legs.get(1).event); assertEquals(1, p.legs.get(1).wait);
        // A run-through curve that carries straight on into the next is folded into it. That
        // leaves two legs, and the merged leg takes waypoint 3 and the later event "b".
        Plan merged = plan().curve(5, 0, 10, 0, 0, "", 0, true).curve(15, 0.1, 20, 0.2, 0, "b", 0);
        assertEquals(2, merged.legs.size()); assertEquals(3, merged.legs.get(1).waypoint);
        assertEquals(20, merged.legs.get(1).path.length(), 0.1); assertEquals("b", merged.legs.get(1).event);
        // A larger bend, or a wait on the run-through curve, keeps the legs apart.
        assertEquals(3, plan().curve(5, 0, 10, 0, 0, "", 0, true).curve(15, 1, 20, 2, 0, "", 0).legs.size());
        assertEquals(3, plan().curve(5, 0, 10, 0, 0, "", 0.5, true).curve(15, 0, 20, 0, 0, "", 0).legs.size());
    }

    @Test void planRejectsBadInput() {
        assertThrows(IllegalArgumentException.class, () -> new Plan(0, 0, 0, 0, 30, 30, "", 0));
        assertThrows(IllegalArgumentException.class, () -> new Plan(0, 0, 0, 30, Double.NaN, 30, "", 0));
        assertThrows(IllegalArgumentException.class, () -> plan().curve(5, 0, 10, 0, 0, null, 0));
        assertThrows(IllegalArgumentException.class, () -> plan().curve(5, 0, 10, 0, 0, "", -1));
        assertThrows(IllegalArgumentException.class, () -> plan().lateral(0));
        assertThrows(IllegalArgumentException.class, () -> plan().lateral(Double.NaN));
        Plan used = plan().curve(5, 0, 10, 0, 0, "", 0);
        // Building a Follower on the plan locks it. A later curve throws IllegalStateException,
        // and lateral(20) is refused as an argument.
        new Follower(used, () -> used.start, (f, l, r) -> {}, e -> {}, 0.8, 50);
        assertThrows(IllegalStateException.class, () -> used.curve(15, 0, 20, 0, 0, "", 0));
        assertThrows(IllegalArgumentException.class, () -> used.lateral(20));
    }

    static void pose(double x, double y, double h, Route.Pose p) { assertEquals(x, p.x, 1e-6); assertEquals(y, p.y, 1e-6); assertEquals(h, p.heading, 1e-6); }

    @Test void routeSamplesAndClamps() {
        Route straight = new Route(0, 0, 0).curve(5, 0, 10, 0, 0);
        assertEquals(10, straight.length(), 1e-9);
        pose(2.5, 0, 0, straight.at(2.5)); pose(0, 0, 0, straight.at(-1)); pose(10, 0, 0, straight.at(11));
        Route curved = new Route(0, 0, 0).curve(10, 0, 10, 10, 90);
        // The curve through control point (10, 0) is longer than its 14.14 in chord. It is
        // symmetric, so half its length falls at parameter 0.5, which is 0.5 × (10, 0) + 0.25 ×
        // (10, 10) = (7.5, 2.5).
        assertEquals(16.2323, curved.length(), 1e-3);
        pose(10, 10, 90, curved.at(curved.length() + 5));
        Route.Pose mid = curved.at(curved.length() / 2);
        assertEquals(7.5, mid.x, 1e-6); assertEquals(2.5, mid.y, 1e-6);
        // A curve that ends at its own start is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Route(0, 0, 0).curve(5, 5, 0, 0, 0));
    }

    @Test void routeHeadingModes() {
        // The heading goes from 350 to 10 the short way, so halfway it reads 360, not 180.
        assertEquals(360, new Route(0, 0, 350).curve(5, 0, 10, 0, 10).at(5).heading, 1e-6);
        assertEquals(30, new Route(0, 0, 30).curve(5, 0, 10, 0, 90, Route.Heading.CONSTANT, 0).at(5).heading, 1e-6);
        Route tangent = new Route(0, 0, 0).curve(10, 0, 10, 10, 0, Route.Heading.TANGENT, 0);
        // TANGENT follows the direction of travel: about 0 near the start and 90 at the end, where
        // the curve runs along +y.
        assertEquals(0, tangent.at(0.01).heading, 1); assertEquals(90, tangent.at(tangent.length()).heading, 1e-6);
        Route custom = new Route(0, 0, 0).curve(5, 0, 10, 0, 0, Route.Heading.CUSTOM, 90);
        // With CUSTOM 90 the heading reads 90 at the midpoint and 45 at the quarter point.
        assertEquals(90, custom.at(5).heading, 1e-6); assertEquals(45, custom.at(2.5).heading, 1e-6);
    }

    @Test void motionProfile() {
        Plan p = plan().curve(10, 0, 10, 10, 90, "", 0).curve(20, 10, 30, 10, 90, "", 0);
        for (int leg = 1; leg < 3; leg++) {
            Route route = p.legs.get(leg).path; Motion m = new Motion(route, p);
            // Each leg's profile must start and end at zero velocity and never exceed the plan's
            // 30.
            assertEquals(0, m.velocity[0]); assertEquals(0, m.velocity[m.velocity.length - 1]);
            for (double v : m.velocity) assertTrue(v <= 30);
            assertEquals(0, m.at(0)); assertEquals(route.length(), m.at(m.duration), 1e-9);
            assertTrue(m.at(m.duration / 2) > 0 && m.at(m.duration / 2) < route.length());
        }
        // The control point at −100 sends the path backwards along x, and Motion refuses it.
        Route reversal = new Route(0, 0, 0).segment(1, 0, -100, 0, -10, 0, 0, Route.Heading.LINEAR, 0, true);
        assertThrows(IllegalArgumentException.class, () -> new Motion(reversal, p));
    }
}
