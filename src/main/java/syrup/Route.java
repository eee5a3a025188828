/*
 * Stores a path as parallel lists of sampled poses and cumulative arc lengths, beginning with one
 * sample at distance zero. Each segment call appends 200 samples of a quadratic or cubic Bezier
 * starting from the last sample, picks each heading by a Heading mode, and adds the chord length
 * between successive samples to the running distance. at maps a distance back to a pose by binary
 * search and linear interpolation between neighbouring samples.
 */
package syrup;

import java.util.ArrayList;
import java.util.List;

/** Sampled Bezier route with cumulative arc length. */
public final class Route {
  /** Supplies the current pose estimate. */
  public interface Localizer { Pose update(); }
  public static final class Pose {
    public final double x, y, heading;
    public Pose(double x, double y, double heading) {
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(heading))
        throw new IllegalArgumentException("Invalid pose");
      this.x = x;
      this.y = y;
      this.heading = heading;
    }
  }

  private final List<Pose> samples = new ArrayList<>();
  private final List<Double> distances = new ArrayList<>();

  public Route(double startX, double startY, double startHeading) {
    samples.add(new Pose(startX, startY, startHeading));
    distances.add(0.0);
  }

  int count() {
    return samples.size();
  }

  double distance(int sample) {
    return distances.get(sample);
  }

  Pose sample(int sample) {
    return samples.get(sample);
  }

  public double length() {
    return distances.get(distances.size() - 1);
  }
  public Route curve(double cx,double cy,double nx,double ny,double heading){return curve(cx,cy,nx,ny,heading,Heading.LINEAR,0);}
  public Route curve(double cx,double cy,double nx,double ny,double heading,Heading mode,double mid){return segment(cx,cy,cx,cy,nx,ny,heading,mode,mid,false);}

  /** Linear interpolation between two poses, turning the heading the shorter way. */
  private static Pose interpolate(Pose a, Pose b, double t) {
    // Wraps the heading difference into [-180, 180); the +540 offsets Java's negative remainder.
    // Example: a=350, b=10 gives -340 % 360 = -340, plus 540 is 200, 200 % 360 is 200, minus 180
    // is 20, a 20 degree turn. The result is not wrapped back into 0..360.
    double dh = ((b.heading - a.heading) % 360 + 540) % 360 - 180;
    return new Pose(
        a.x + t * (b.x - a.x),
        a.y + t * (b.y - a.y),
        a.heading + t * dh);
  }

  public enum Heading{LINEAR,CONSTANT,TANGENT,CUSTOM}
  Route segment(double c1x,double c1y,double c2x,double c2y,double nx,double ny,double targetHeading,Heading mode,double midHeading,boolean cubic){
    Pose s=samples.get(samples.size()-1),n=new Pose(nx,ny,targetHeading);
    // Only the start and end points are compared; control points may coincide with either.
    if(s.x==nx&&s.y==ny)throw new IllegalArgumentException("Duplicate anchors");
    Pose m=new Pose(0,0,midHeading); Pose p=s;
    // LINEAR turns the shorter way from the start heading to the target heading over t, CONSTANT
    // keeps the start heading, and CUSTOM passes through midHeading at t = 0.5.
    for(int i=1;i<=200;i++){double t=i/200.,u=1-t;double h=interpolate(s,n,t).heading;
      if(mode==Heading.CONSTANT)h=s.heading; if(mode==Heading.CUSTOM)h=t<.5?interpolate(s,m,2*t).heading:interpolate(m,n,2*t-1).heading;
      // TANGENT uses the Bezier derivative without its constant factor, since only its direction
      // matters; a zero derivative falls back to the chord from start to end.
      if(mode==Heading.TANGENT){double dx=u*(c1x-s.x)+t*(nx-c1x),dy=u*(c1y-s.y)+t*(ny-c1y);
        if(cubic){dx=u*u*(c1x-s.x)+2*u*t*(c2x-c1x)+t*t*(nx-c2x);dy=u*u*(c1y-s.y)+2*u*t*(c2y-c1y)+t*t*(ny-c2y);}
        if(dx==0&&dy==0){dx=nx-s.x;dy=ny-s.y;}h=Math.toDegrees(Math.atan2(dy,dx));}
      Pose q=cubic?new Pose(u*u*u*s.x+3*t*u*u*c1x+3*t*t*u*c2x+t*t*t*nx,u*u*u*s.y+3*t*u*u*c1y+3*t*t*u*c2y+t*t*t*ny,h)
        :new Pose(u*u*s.x+2*t*u*c1x+t*t*nx,u*u*s.y+2*t*u*c1y+t*t*ny,h);
      // Arc length is approximated by the sum of chords between successive samples.
      distances.add(length()+Math.hypot(q.x-p.x,q.y-p.y)); samples.add(q);p=q;}
    return this;}
  public Pose at(double inches) {
    if (!Double.isFinite(inches))
      throw new IllegalArgumentException("Invalid distance");

    int low = 0, high = samples.size() - 1;
    // Distances outside the route clamp to the first or last sample.
    if (inches <= 0) return samples.get(low);
    if (inches >= length()) return samples.get(high);
    while (high - low > 1) {
      int mid = (low + high) / 2;
      // Keeps distances[low] < inches <= distances[high], so the interpolation denominator below
      // is never zero.
      if (distances.get(mid) < inches) low = mid; else high = mid;
    }
    return interpolate(samples.get(low), samples.get(high),
        (inches - distances.get(low)) / (distances.get(high) - distances.get(low)));
  }

}
