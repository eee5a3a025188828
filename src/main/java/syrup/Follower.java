/*
 * Drives a robot along a Plan's legs one at a time. Each tick reads the localizer and advances a
 * time index along the leg's Motion profile only while the robot is within 4 inches of the profile
 * point. It steers toward that point with per-axis PID plus a feedforward from the next 0.03 s of
 * path. Field commands are rotated into the robot frame, voltage-scaled and normalized by
 * maxPower. Once the profile ends and the pose stays within tolerance for the settle time, the
 * leg's event fires. A hold of leg.wait seconds then precedes the next leg, and after the last leg
 * the state becomes DONE. A runtime exception in tick or resume records fault and ends in FAULT
 * with zero power.
 */
package syrup;

import com.qualcomm.robotcore.hardware.VoltageSensor;

/** Path follower state machine; callers invoke {@link #tick(double)} each loop. */
public final class Follower {
    public interface Drive { void set(double forward, double left, double turn); }
    public interface Events { void fire(String event); }
    public interface Diagnostics { double volts(); double forwardInches(); }
    Diagnostics diagnostics; public void diagnostics(Diagnostics source) { diagnostics = source; }
    public enum State { RUNNING, DONE, STOPPED, FAULT }
    private final Drive drive; private final Route.Localizer sensor; private final Events events;
    private final Plan plan; private final Motion[] profiles; private final double maxPower, fullSpeed;
    /**
     * hold of −1 means not holding. time is profile time on the current leg, elapsed is wall time
     * for the timeout, and stable is the continuous time within tolerance.
     */
    private State state = State.RUNNING; private int index; private double time, elapsed, stable, hold = -1; private Motion profile;
    private double kp = 0.065, ki, kd, reference; private VoltageSensor voltage; private double headingP = 0.013;
    private final Axis xControl = new Axis(), yControl = new Axis();
    private final class Axis {
        double prev, integral, rate; boolean ready;
        void reset() { integral = rate = 0; ready = false; }
        double update(double error, double dt) {
            // The derivative is low-pass filtered with a 0.06 s constant, so at dt 0.02 each step
            // moves rate a quarter of the way. The first sample after reset only sets prev,
            // avoiding a spike.
            if (ready) rate += dt / (0.06 + dt) * ((error - prev) / dt - rate); ready = true; prev = error;
            // Integration only runs within 2 inches of error and is clamped to ±1; farther out it
            // is zeroed to limit windup.
            integral = Math.abs(error) < 2 ? Math.max(-1, Math.min(1, integral + dt * error)) : 0;
            return kp * error + ki * integral + Math.max(-0.05, Math.min(0.05, kd * rate));
        }
    }
    /**
     * Negated range checks also reject NaN gains.
     */
    public void gains(double p, double i, double d) { if (!(p > 0 && p <= 0.2 && i >= 0 && i <= 0.05 && d >= 0 && d <= 0.02)) throw new IllegalArgumentException("PID range"); kp = p; ki = i; kd = d; }
    public void voltage(VoltageSensor source, double ref) { if (!(source != null && ref >= 9 && ref <= 15)) throw new IllegalArgumentException("Voltage reference"); voltage = source; reference = ref; }
    private double translationF = 1, headingI, headingD, headingF, turnSum, turnRate, oldHeading, curveGain = 0.001;
    private boolean headingReady, adaptive; private double vx, vy; private Route.Pose previous;
    public double forwardCommand, leftCommand, turnCommand; public Route.Pose actual, target; public String fault = "";
    public void translationPIDF(double p, double i, double d, double f) { if (!(f >= 0 && f <= 1.5)) throw new IllegalArgumentException("Translation feedforward"); gains(p, i, d); translationF = f; }
    /**
     * p is checked by headingGain before i, d or f are stored, so a rejected call changes nothing.
     * Clearing headingReady restarts the heading derivative.
     */
    public void headingPIDF(double p, double i, double d, double f) { if (!(i >= 0 && i <= 0.005 && d >= 0 && d <= 0.01 && f >= 0 && f <= 0.01)) throw new IllegalArgumentException("Heading gains"); headingGain(p); headingI = i; headingD = d; headingF = f; headingReady = false; }
    public void centripetal(double value) { if (!(value >= 0 && value <= 0.004)) throw new IllegalArgumentException("Curve gain"); curveGain = value; }
    private double yaw(double error, double rate, double dt) {
        // This uses the same 0.06 s derivative filter as Axis; the first call after a reset zeroes
        // the sum and rate.
        if (!headingReady) { turnRate = turnSum = 0; headingReady = true; } else turnRate += dt / (0.06 + dt) * (wrap(error - oldHeading) / dt - turnRate);
        // The heading integral runs only within 15 degrees and is clamped to ±10.
        oldHeading = error; turnSum = Math.abs(error) < 15 ? Math.max(-10, Math.min(10, turnSum + error * dt)) : 0;
        // The derivative is clamped to ±0.06, and the feedforward from the path's heading rate to
        // ±0.1.
        return headingP * error + headingI * turnSum + Math.max(-0.06, Math.min(0.06, headingD * turnRate)) + Math.max(-0.1, Math.min(0.1, headingF * rate));
    }
    private void output(double f, double l, double w) { forwardCommand = f; leftCommand = l; turnCommand = w; drive.set(f, l, w); }
    public Follower(Plan plan, Route.Localizer sensor, Drive drive, Events events, double maxPower, double fullSpeed) {
        if (!(maxPower > 0 && maxPower <= 1 && fullSpeed > 0 && Double.isFinite(fullSpeed))) throw new IllegalArgumentException();
        // There is one Motion per leg, so an empty plan makes profiles[0] throw.
        plan.seal(); this.plan=plan; this.sensor=sensor; this.drive=drive; this.events=events; this.maxPower=maxPower; this.fullSpeed=fullSpeed;
        profiles=new Motion[plan.legs.size()]; for (int i=0;i<profiles.length;i++) profiles[i]=new Motion(plan.legs.get(i).path,plan); profile=profiles[0];
    }
    public void headingGain(double p) { if (!(p >= 0.003 && p <= 0.025)) throw new IllegalArgumentException(); headingP=p; }
    private double sideFactor=1, positionTolerance=0.75, headingTolerance=3, settle=0.1; private boolean paused;
    /** Scales the lateral position gain. */
    public void strafeGainScale(double f) { if (!(f >= 0.5 && f <= 1.5)) throw new IllegalArgumentException(); sideFactor=f; }
    /** Position and heading tolerances and settle time for reaching a waypoint. */
    public void endpoint(double inches, double degrees, double seconds) { if (!(inches >= 0.1 && inches <= 1.5 && degrees >= 0.5 && degrees <= 6 && seconds >= 0.1 && seconds <= 1)) throw new IllegalArgumentException(); positionTolerance=inches; headingTolerance=degrees; settle=seconds; }
    public void pause() { if (state == State.RUNNING) { paused=true; headingReady=false; output(0,0,0); } }

    /** Resumes only within 3 in and 12° of the reference pose; a sensor failure faults. */
    public boolean resume() {
        if (state != State.RUNNING || !paused) return false;
        try {
            // The reference is the profile point at the paused time, since time does not advance
            // while paused.
            Route.Pose now = sensor.update(); Route.Pose ref = plan.legs.get(index).path.at(profile.at(time));
            if (Math.hypot(now.x-ref.x, now.y-ref.y) > 3 || Math.abs(wrap(now.heading-ref.heading)) > 12) return false;
            // Clearing the velocity memory and axis state keeps the pause gap out of the
            // derivative and integral terms.
            paused=false; previous=null; stable=0; xControl.reset(); yControl.reset(); return true;
        } catch (RuntimeException e) { fault=e.toString(); finish(State.FAULT); return false; }
    }
    public boolean paused() { return paused; }
    /** Enables velocity-based braking and curvature compensation. */
    public void adaptive(boolean enabled) { adaptive=enabled; previous=null; }
    public double predictedSeconds() { double t=0; for(int i=0;i<profiles.length;i++) t+=profiles[i].duration+plan.legs.get(i).wait+0.1; return t; } // profile time, wait and settle allowance per leg
    public void stop() { if (state == State.RUNNING) finish(State.STOPPED); }
    public State state() { return state; }
    /**
     * The index is clamped because after DONE it equals the leg count.
     */
    public int waypoint() { return plan.legs.get(Math.min(index, plan.legs.size()-1)).waypoint; }
    private State finish(State next) { state=next; headingReady=false; output(0,0,0); return next; }
    /**
     * Wraps to [−180, 180): 350 gives 890 % 360 − 180 = −10, and −190 gives 170.
     */
    private static double wrap(double x){return (x%360+540)%360-180;}

    public State tick(double dt) {
        if (state != State.RUNNING) return state;
        try {
            // Any dt outside (0, 0.25] faults.
            if (!(dt > 0 && dt <= 0.25)) throw new IllegalStateException("Loop timing");
            actual=sensor.update(); if (paused) { headingReady=false; output(0,0,0); return state; }
        // The timeout is three times the larger of the profile duration and the full-power travel
        // time, plus 4 s and the wait. With duration 2, length 24, power 0.5 and speed 60, that is
        // 3 × 2 + 4 + wait.
        Plan.Leg leg=plan.legs.get(index); elapsed+=dt; if (elapsed > Math.max(profile.duration, leg.path.length()/(maxPower*fullSpeed))*3+4+leg.wait) throw new IllegalStateException("Waypoint timeout");
        // While holding, output stays zero until the wait elapses. Then per-leg state resets for
        // the next leg, or DONE follows the last.
        if (hold >= 0) { headingReady=false; output(0,0,0); hold+=dt; if (hold >= leg.wait) { index++; if (index == plan.legs.size()) return finish(State.DONE); profile=profiles[index]; previous=null; xControl.reset(); yControl.reset(); elapsed=time=stable=0; hold=-1; } return state; }
        Route.Pose point=leg.path.at(profile.at(time)); double offset=Math.hypot(point.x-actual.x,point.y-actual.y); if(offset>12) throw new IllegalStateException("Tracking error");
        // Profile time only advances within 4 inches, so the reference waits for a lagging robot;
        // ahead sits 0.03 s further along for feedforward.
        if(offset<4) time=Math.min(profile.duration,time+dt); target=leg.path.at(profile.at(time)); Route.Pose ahead=leg.path.at(profile.at(time+0.03)); double x=target.x-actual.x,y=target.y-actual.y,h=wrap(target.heading-actual.heading);
        // Any tick outside tolerance resets stable, so settle must pass continuously. The event
        // fires once, when the hold starts.
        if(time >= profile.duration && Math.hypot(x,y)<positionTolerance && Math.abs(h)<headingTolerance){ previous=null; headingReady=false; output(0,0,0); stable+=dt; if(stable>=settle){hold=0;if(!leg.event.isEmpty()) events.fire(leg.event);} return state; } stable=0;
        // (ahead − target)/0.03 is path velocity in inches per second; dividing by fullSpeed turns
        // it into a power fraction.
        double px=xControl.update(x,dt),py=yControl.update(y,dt), ax=px+translationF*(ahead.x-target.x)/(0.03*fullSpeed), ay=py+translationF*(ahead.y-target.y)/(0.03*fullSpeed);
        // Velocity is filtered with a 0.07 s constant, and the tangent comes from points 1 inch
        // either side. sqrt(2·brake·rem) is the highest speed that can still stop in rem; for
        // brake 40 and rem 5 that is 20, so speed 30 removes up to 10/fullSpeed of
        // forward-along-path command. The curvature push along the left normal needs 1 inch of
        // path on both sides. Without a previous pose, or with dt of 0.1 or more, the filtered
        // velocity is zeroed.
        if(adaptive&&previous!=null&&dt<.1){double a=dt/(.07+dt);vx+=a*((actual.x-previous.x)/dt-vx);vy+=a*((actual.y-previous.y)/dt-vy);double d=profile.at(time),remaining=leg.path.length()-d;Route.Pose n=leg.path.at(d+1),p=leg.path.at(d-1);double tx=n.x-p.x,ty=n.y-p.y,mag=Math.hypot(tx,ty);if(mag>.05){tx/=mag;ty/=mag;double speed=Math.max(0,vx*tx+vy*ty),rem=Math.max(0,remaining+x*tx+y*ty),cap=Math.sqrt(2*plan.brake*rem),over=speed-cap;if(over>0){double brake=Math.min(Math.max(0,ax*tx+ay*ty),over/fullSpeed);ax-=brake*tx;ay-=brake*ty;}if(d>=1&&remaining>=1){double curvature=tx*(n.y-2*target.y+p.y)-ty*(n.x-2*target.x+p.x),vc=Math.max(-.04,Math.min(.04,curvature*speed*speed*curveGain));ax-=ty*vc;ay+=tx*vc;}}}
        else vx=vy=0; previous=actual;
        // The field-frame command is rotated into robot forward and left, and the path heading
        // rate feeds the yaw feedforward.
        double heading=Math.toRadians(actual.heading),f=ax*Math.cos(heading)+ay*Math.sin(heading),l=-ax*Math.sin(heading)+ay*Math.cos(heading),r=yaw(h,wrap(ahead.heading-target.heading)/.03,dt);
        // A factor of 1 adds nothing; otherwise the robot-frame lateral error gets an extra
        // (factor − 1) × kp gain.
        l+=(sideFactor-1)*kp*(-x*Math.sin(heading)+y*Math.cos(heading));
        // Readings outside 9–15 V fault; otherwise the scale reference/v is clamped to 0.9–1.1,
        // for example 12/11 ≈ 1.09.
        if(voltage!=null){double v=voltage.getVoltage();if(!(v>=9&&v<=15))throw new IllegalStateException("Voltage reading");double k=Math.max(.9,Math.min(1.1,reference/v));f*=k;l*=k;r*=k;}
        // Dividing keeps |f|+|l|+|r| ≤ maxPower and keeps the ratios: with maxPower 0.8 and 0.6,
        // 0.3, 0.3, denom 1.5 gives 0.4, 0.2, 0.2.
        double denom=Math.max(1,(Math.abs(f)+Math.abs(l)+Math.abs(r))/maxPower); output(f/denom,l/denom,r/denom); return state;
        } catch (RuntimeException e) { fault = e.toString(); return finish(State.FAULT); }
    }
}
