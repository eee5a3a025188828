/*
 * Corrects pod offsets in mm from a rotation in place. It solves the start-frame displacement
 * against the turn's sin and 1 − cos terms. combine averages two estimates that agree within 6 mm.
 */
package syrup;

/** Estimates pod offsets in mm from the pose change over a rotation in place. */
public final class OffsetFit {
    public static double[] estimate(Route.Pose start, Route.Pose end, double xMm, double yMm) {
        double t=Math.toRadians(end.heading-start.heading), s=Math.sin(t), k=1-Math.cos(t), den=s*s+k*k;
        // den is 2 − 2cos t: 4 at a half turn, and at least 3.7 needs cos t ≤ −0.85.
        if(den<3.7) throw new IllegalArgumentException("Aim for half a turn");
        double h=Math.toRadians(start.heading), X=25.4*(end.x-start.x), Y=25.4*(end.y-start.y);
        double a=X*Math.cos(h)+Y*Math.sin(h), b=Y*Math.cos(h)-X*Math.sin(h);
        double x=xMm+(-s*a-k*b)/den, y=yMm+(-k*a+s*b)/den;
        if(!(Math.abs(x)<=400&&Math.abs(y)<=400)) throw new IllegalArgumentException("Check pod setup");
        return new double[]{x,y};
    }
    public static double[] combine(double[] a,double[] b){
        if(Math.hypot(a[0]-b[0],a[1]-b[1])>6) throw new IllegalArgumentException("Pivot estimates differ by over 6 mm. Reset and retry");
        return new double[]{(a[0]+b[0])/2,(a[1]+b[1])/2};
    }
}
