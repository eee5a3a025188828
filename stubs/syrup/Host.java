/*
 * Stand-in for the FTC Robot Controller app: it fills a hardware map with the simulated Chassis
 * and runs the Auto OpMode as the app would, init, start, then loop every 20 ms until the
 * Follower is no longer RUNNING or 30 s pass, then stop.
 * Args: the localizer (pinpoint, otos or encoders) and the battery volts.
 */
package syrup;

import com.qualcomm.robotcore.hardware.DcMotorImpl;
import com.qualcomm.robotcore.hardware.DcMotorSimple;
import com.qualcomm.robotcore.hardware.HardwareMap;
import com.qualcomm.robotcore.hardware.configuration.typecontainers.MotorConfigurationType;

public final class Host {
    static Auto run(String localizer, double volts) throws InterruptedException {
        Chassis chassis = new Chassis(); chassis.volts = volts;
        HardwareMap map = new HardwareMap(null, null); map.put("hub", chassis);
        String[] motors = {Auto.FRONT_LEFT, Auto.FRONT_RIGHT, Auto.BACK_LEFT, Auto.BACK_RIGHT, Auto.INTAKE};
        for (int i = 0; i < motors.length; i++) map.dcMotor.put(motors[i], new DcMotorImpl(chassis, i, DcMotorSimple.Direction.FORWARD, new MotorConfigurationType()));
        if (localizer.equals("pinpoint")) map.put(localizer, chassis.pinpoint()); else if (localizer.equals("otos")) map.put(localizer, chassis.otos()); else if (!localizer.equals("encoders")) throw new IllegalArgumentException(localizer);
        Auto auto = new Auto(); auto.hardwareMap = map; auto.init(); auto.start();
        for (long end = System.nanoTime() + 30_000_000_000L; auto.follower.state() == Follower.State.RUNNING && System.nanoTime() < end; Thread.sleep(20)) auto.loop();
        auto.stop(); return auto;
    }
    public static void main(String[] args) throws InterruptedException {
        Auto auto = run(args[0], Double.parseDouble(args[1])); Route.Pose p = auto.follower.actual;
        System.out.println("state " + auto.follower.state() + " " + auto.follower.fault);
        System.out.println(p == null ? "pose none" : String.format("pose %.2f %.2f %.2f", p.x, p.y, p.heading));
        System.out.println(RunLog.json());
    }
}
