/*
 * Builds an autonomous path as a list of legs, each pairing a Route with an event name, a wait in
 * seconds and a waypoint number. The constructor fixes the speed, acceleration and braking limits
 * and adds a zero-length first leg at the start pose. Each curve or cubic call appends a Bezier
 * segment from the current end pose, either as a new leg or merged into the previous leg's route.
 * The end, tx, ty and blend fields carry state from one append to the next, and after seal,
 * appends and lateral changes throw.
 */
package syrup;

import java.util.ArrayList;
import java.util.List;

/** Autonomous path description built from legs of curved routes. */
public final class Plan {
  /** Prevents further changes to the plan. */
  void seal() {
    sealed = true;
  }

  /** A route together with its event, wait time and waypoint number. */
  static final class Leg {
    final Route path;
    final String event;
    final double wait;
    int waypoint;

    Leg(Route path, String event, double wait) {
      if (!Double.isFinite(wait) || wait < 0 || event == null) {
        throw new IllegalArgumentException();
      }
      this.path = path;
      this.event = event;
      this.wait = wait;
    }
  }

  final List<Leg> legs = new ArrayList<>();
  final double speed, accel, brake;
  public final Route.Pose start;
  private Route.Pose end;
  private int number = 1;
  private boolean blend;
  private double tx, ty;
  private boolean sealed;

  public Plan(double x, double y, double heading, double maxSpeed, double accelerationLimit, double decelerationLimit, String action,
      double stopSeconds) {
    // Summing the three limits catches any NaN or infinity in one test, and the min check then
    // requires all three to be positive.
    if (!Double.isFinite(maxSpeed + accelerationLimit + decelerationLimit)
        || Math.min(maxSpeed, Math.min(accelerationLimit, decelerationLimit)) <= 0) {
      throw new IllegalArgumentException();
    }
    speed = maxSpeed;
    accel = accelerationLimit;
    brake = decelerationLimit;
    start = end = new Route.Pose(x, y, heading);
    // The first leg is a single-sample route of length zero, so its event and wait belong to the
    // start pose before any motion.
    legs.add(new Leg(new Route(x, y, heading), action, stopSeconds));
    legs.get(0).waypoint = 1;
  }

  /** Appends a quadratic Bezier segment and event to the current endpoint. */
  public Plan curve(double cx,double cy,double nx,double ny,double targetHeading,String action,double stopSeconds){return curve(cx,cy,nx,ny,targetHeading,action,stopSeconds,false);}
  public Plan curve(double cx,double cy,double nx,double ny,double targetHeading,String action,double stopSeconds,boolean runThrough){return curve(cx,cy,nx,ny,targetHeading,action,stopSeconds,runThrough,Route.Heading.LINEAR,0);}
  public Plan curve(double cx,double cy,double nx,double ny,double targetHeading,String action,double stopSeconds,boolean runThrough,Route.Heading mode,double midHeading){return segment(cx,cy,cx,cy,nx,ny,targetHeading,action,stopSeconds,runThrough,mode,midHeading,false);}
  /** Appends a cubic Bezier segment and event to the current endpoint. */
  public Plan cubic(double c1x,double c1y,double c2x,double c2y,double nx,double ny,double h,String action,double stop,boolean through,Route.Heading mode,double mid){return segment(c1x,c1y,c2x,c2y,nx,ny,h,action,stop,through,mode,mid,true);}
  private Plan segment(double c1x,double c1y,double c2x,double c2y,double nx,double ny,double h,String action,double stop,boolean through,Route.Heading mode,double mid,boolean cubic){
    if(sealed) throw new IllegalStateException("Plan already in use");
    // ax, ay is the new segment's start tangent, from the current end pose to the first control
    // point.
    double ax=c1x-end.x,ay=c1y-end.y;
    // Extend the previous leg when it runs through and the new segment leaves within 2 degrees of its end tangent.
    boolean same=blend&&Math.hypot(tx,ty)>.001&&Math.hypot(ax,ay)>.001
        &&tx*ax+ty*ay>=Math.cos(Math.toRadians(2))*Math.hypot(tx,ty)*Math.hypot(ax,ay);
    Route path=same?legs.get(legs.size()-1).path:new Route(end.x,end.y,end.heading);
    // The Leg is built before the route is extended, so a null event or a bad wait throws before a
    // shared route gains samples.
    Leg leg=new Leg(path,action,stop);
    path.segment(c1x,c1y,c2x,c2y,nx,ny,h,mode,mid,cubic);
    // On a merge the old leg is replaced by one sharing its extended route; its event was empty
    // because blend requires that, but the waypoint counter still advances.
    if(same)legs.remove(legs.size()-1);
    leg.waypoint=++number;
    legs.add(leg);
    // tx, ty is the end tangent, since c2 equals c1 for a quadratic; blend lets the next segment
    // merge only if this leg runs through with no event and no wait; end is the last sample,
    // carrying the heading the chosen mode produced.
    tx=nx-c2x;ty=ny-c2y;blend=through&&action.isEmpty()&&stop==0;end=path.at(path.length()); return this;}
  /**
   * Lateral acceleration limit in inches per second squared; stays 36 unless lateral is called.
   */
  double lateral=36;
  /** Sets the lateral acceleration limit in inches per second squared. */
  public Plan lateral(double inchesPerSecondSquared){if(sealed||!Double.isFinite(inchesPerSecondSquared)||inchesPerSecondSquared<=0)throw new IllegalArgumentException("Invalid lateral limit or sealed plan");lateral=inchesPerSecondSquared;return this;}
}
