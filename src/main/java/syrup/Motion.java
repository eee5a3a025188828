/*
 * Builds a speed profile over a route's samples and maps elapsed time to distance. Interior speeds
 * are limited by plan.speed, by curvature as sqrt(lateral/k), by zero at reversals, and by
 * accelerating from the previous sample. A reverse pass caps each speed by braking into the next.
 * The endpoint speeds stay zero.
 */
package syrup;

import java.util.Arrays;

/** Velocity profile along a route: curvature and acceleration limited forward pass, braking-limited reverse pass. */
final class Motion {
    final double[] distance, velocity, time; final double duration;
    Motion(Route route, Plan plan) {
        int n=route.count(); distance=new double[n]; velocity=new double[n]; time=new double[n];
        for(int i=0;i<n;i++) distance[i]=route.distance(i);
        for(int i=1;i<n-1;i++){
            Route.Pose a=route.sample(i-1),b=route.sample(i),c=route.sample(i+1);
            double ux=b.x-a.x,uy=b.y-a.y,vx=c.x-b.x,vy=c.y-b.y,h0=distance[i]-distance[i-1],h1=distance[i+1]-distance[i];
            // The curvature is 4·triangle area divided by the product of the three side lengths.
            double area=2*Math.abs(ux*vy-uy*vx),den=h0*h1*Math.hypot(ux+vx,uy+vy),k=den<1e-14?0:area/den;
            double lim=k>0?Math.sqrt(plan.lateral/k):plan.speed;
            // A negative dot product means the path turns back by more than 90°, so it must stop
            // there.
            if(ux*vx+uy*vy<0) lim=0;
            velocity[i]=Math.min(Math.min(plan.speed,lim),Math.sqrt(velocity[i-1]*velocity[i-1]+2*plan.accel*h0));
        }
        for(int i=n-2;i>=0;i--) velocity[i]=Math.min(velocity[i],Math.sqrt(velocity[i+1]*velocity[i+1]+2*plan.brake*(distance[i+1]-distance[i])));
        for(int i=1;i<n;i++){
            double h=distance[i]-distance[i-1], sum=velocity[i]+velocity[i-1];
            if(sum==0&&h>1e-9) throw new IllegalArgumentException("Split reversal into separate stops");
            // Segment time assumes constant acceleration, 2h/(v0+v1).
            time[i]=time[i-1]+(sum==0?0:2*h/sum);
        }
        duration=time[n-1];
    }
    double at(double t) {
        if(t<=0) return 0; if(t>=duration) return distance[distance.length-1];
        int i=Arrays.binarySearch(time,t); if(i>=0) return distance[i]; i=-i-2;
        // Constant-acceleration interpolation: with times 0 and 1, speeds 0 and 2, and t 0.5, it
        // gives 0.5 × (0 + 0.5) = 0.25.
        double r=t-time[i]; return distance[i]+r*(velocity[i]+0.5*(velocity[i+1]-velocity[i])*r/(time[i+1]-time[i]));
    }
}
