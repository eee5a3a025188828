/*
 * Keeps one run's telemetry in static, lock-guarded state. begin resets it, and record appends at
 * most 1500 text rows, throttled to one row per 50 ms while the run is RUNNING. end marks the run
 * stopped, and json exports the rows with the run id, state and estimate.
 */
package syrup;

import java.util.Arrays;

/** Bounded in-memory telemetry for one autonomous run, exported as JSON. */
public final class RunLog {
  private static final String[] samples = new String[1500]; private static int n; private static long last,start;
  private static String status = "IDLE";
  private static double estimate,lastWheel,groundTravel,wheelTravel;private static Route.Pose lastPose;private static Follower.Diagnostics diagnostics;
  public static synchronized void begin(double expected){begin(expected,null);}
  /**
   * last starts 50 ms before start so the first record call is not throttled.
   */
  public static synchronized void begin(double expected,Follower.Diagnostics sensors){diagnostics=sensors;lastPose=null;wheelTravel=groundTravel=0;start=System.nanoTime();last=start-50_000_000;n=0;status="RUNNING";estimate=expected;}
  public static synchronized void record(Follower run){
    // Status updates on every call, even skipped ones; outside RUNNING, rows are capped but not
    // throttled.
    long now=System.nanoTime();status=run.state().name(); if(n==samples.length||(now-last<50_000_000&&run.state()==Follower.State.RUNNING))return;
    Route.Pose pose=run.actual,target=run.target;if(pose==null||target==null)return;last=now;
    double volts=0,slip=0;if(diagnostics!=null){double v=diagnostics.volts(),fwd=diagnostics.forwardInches();
      // Voltages outside (0, 20) are logged as 0.
      if(Double.isFinite(v)&&v>0&&v<20)volts=v;if(Double.isFinite(fwd)){if(lastPose!=null){double angle=Math.toRadians(lastPose.heading);
        // Ground travel is the pose displacement projected onto the previous heading; wheel travel
        // sums absolute changes in the forward reading.
        groundTravel+=Math.abs((pose.x-lastPose.x)*Math.cos(angle)+(pose.y-lastPose.y)*Math.sin(angle));wheelTravel+=Math.abs(fwd-lastWheel);}
        // Slip percent waits for 4 inches of wheel travel; for example, wheel 10 and ground 9 give
        // 10.
        lastWheel=fwd;lastPose=pose;if(wheelTravel>4)slip=100*(wheelTravel-groundTravel)/wheelTravel;}}
    // Row order: elapsed ms, actual pose, target pose, volts, slip, wheel travel, three commands,
    // waypoint.
    samples[n++]="["+(now-start)/1_000_000+","+pose.x+","+pose.y+","+pose.heading+","+target.x+","+target.y+","+target.heading+","+volts+","+slip+","+wheelTravel+","+run.forwardCommand+","+run.leftCommand+","+run.turnCommand+","+run.waypoint()+"]";
  }
  public static synchronized void end(){diagnostics=null;if(status.equals("RUNNING"))status="STOPPED";}
  /**
   * Rows are copied under the lock and the string is built outside it.
   */
  public static String json(){String[] copy;String prefix;synchronized(RunLog.class){copy=Arrays.copyOf(samples,n);
    prefix="{\"id\":\""+start+"\",\"state\":\""+status+"\",\"estimate\":"+estimate+",\"rows\":[";}
    StringBuilder out=new StringBuilder(prefix);for(int i=0;i<copy.length;i++)out.append(i>0?",":"").append(copy[i]);return out.append("]}").toString();
  }
}
