/*
 * Integrates wheel readings into a field pose. Each update differences the new sample against the
 * previous one. It takes the turn either from the third reading as a heading (spacing zero) or
 * from the gap between two forward wheels. It then removes the part of each wheel's motion caused
 * by that turn, using the wheel offsets. Finally it advances the pose along an arc through the
 * midpoint heading. The constructor's reset takes the baseline that the first update differences
 * against.
 */
package syrup;

/** Odometry from forward/leftward wheels, with heading from a third reading, using an arc-exact twist. */
public final class DeadWheels implements Route.Localizer {
    public interface Reader { Reading sample(); }
    public static final class Reading {
        public final double forward, leftward, other;
        public Reading(double forward, double leftward, double other) {
            if (!Double.isFinite(forward) || !Double.isFinite(leftward) || !Double.isFinite(other))
                throw new IllegalArgumentException("Invalid sensor reading");
            this.forward = forward; this.leftward = leftward; this.other = other;
        }
    }
    private final Reader source; private final double forwardY, transverseX, spacing; private Route.Pose pose; private Reading prev;
    private DeadWheels(Reader reader, Route.Pose start, double y, double x, double width) {
        if (reader == null || start == null || !Double.isFinite(y + x + width)) throw new IllegalArgumentException();
        source = reader; forwardY = y; transverseX = x; spacing = width; reset(start);
    }
    /** Two wheels; {@code other} is an independent heading in degrees. */
    public static DeadWheels two(Reader reader, Route.Pose start, double forwardY, double transverseX) {
        return new DeadWheels(reader, start, forwardY, transverseX, 0);
    }
    /** Three wheels; heading comes from the difference of the two forward wheels. */
    public static DeadWheels three(Reader reader, Route.Pose start, double leftY, double rightY, double transverseX) {
        // In three-wheel mode forward is the wheel at leftY and other the wheel at rightY, so
        // other − forward equals spacing × turn with a positive spacing.
        if (!(leftY > rightY)) throw new IllegalArgumentException("Expected leftY > rightY");
        return new DeadWheels(reader, start, leftY, transverseX, leftY - rightY);
    }
    public void reset(Route.Pose start) { if (start == null) throw new IllegalArgumentException(); Reading r=source.sample(); if (r==null) throw new IllegalStateException("Missing baseline"); prev=r; pose=start; }
    @Override public Route.Pose update() {
        Reading r=source.sample();
        double df=r.forward-prev.forward, dl=r.leftward-prev.leftward, other=r.other-prev.other;
        // In two-wheel mode the heading change is wrapped to [−180, 180): going from 179 to −179
        // gives −358, then 182, then 2 degrees.
        double turn = spacing==0.0 ? Math.toRadians(((other % 360.0)+540.0)%360.0-180.0) : (other-df)/spacing;
        // sin(half)/half scales the chord of a constant-curvature arc; below 1e−8 it is replaced
        // by 1 to avoid 0/0.
        double forward=df+forwardY*turn, left=dl-transverseX*turn; double half=turn/2.0; double scale=Math.abs(half)<1e-8?1:Math.sin(half)/half;
        double mid=Math.toRadians(pose.heading)+half;
        // Robot-frame motion is rotated into the field by the midpoint heading. Heading
        // accumulates unwrapped, in degrees.
        pose=new Route.Pose(pose.x+scale*(forward*Math.cos(mid)-left*Math.sin(mid)),pose.y+scale*(forward*Math.sin(mid)+left*Math.cos(mid)),pose.heading+Math.toDegrees(turn));
        prev=r; return pose;
    }
}
