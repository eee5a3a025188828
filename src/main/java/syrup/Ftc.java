/*
 * Adapts FTC hardware to the Route and Follower interfaces. Three localizers report inches and
 * degrees: an OTOS sensor, drive-motor encoders with an IMU, and a Pinpoint board. A mecanum drive
 * mixes forward, left and turn powers into four wheel powers.
 */
package syrup;

import com.qualcomm.hardware.gobilda.GoBildaPinpointDriver;
import com.qualcomm.hardware.sparkfun.SparkFunOTOS;
import com.qualcomm.robotcore.hardware.DcMotor;
import com.qualcomm.robotcore.hardware.IMU;

import org.firstinspires.ftc.robotcore.external.navigation.AngleUnit;
import org.firstinspires.ftc.robotcore.external.navigation.DistanceUnit;
import org.firstinspires.ftc.robotcore.external.navigation.Pose2D;

/** Thin FTC adapters. */
public final class Ftc {
    private Ftc() {}

    /** @return inches/degrees localizer seeded from {@code start}. */
    public static Route.Localizer otos(SparkFunOTOS sensor, Route.Pose start) {
        sensor.setLinearUnit(DistanceUnit.INCH);
        sensor.setAngularUnit(AngleUnit.DEGREES);
        // The position is written as (−y, x), and the reader maps it back with (p.y, −p.x), so a
        // seeded pose reads back unchanged.
        sensor.setPosition(new SparkFunOTOS.Pose2D(-start.y, start.x, start.heading));
        return () -> { SparkFunOTOS.Pose2D p = sensor.getPosition(); return new Route.Pose(p.y, -p.x, p.h); };
    }

    public static Route.Localizer driveEncoders(DcMotor fl, DcMotor fr, DcMotor bl, DcMotor br, IMU imu, double ticksPerInch, double lateralScale, Route.Pose start) {
        // The sum check also rejects NaN or infinite scales.
        if (ticksPerInch <= 0 || lateralScale <= 0 || !Double.isFinite(ticksPerInch + lateralScale)) throw new IllegalArgumentException();
        return DeadWheels.two(() -> {
            double a=fl.getCurrentPosition(), b=fr.getCurrentPosition(), c=bl.getCurrentPosition(), d=br.getCurrentPosition();
            // Forward is the mean wheel travel, and leftward uses the mecanum strafe sign pattern.
            // With a = d = −100, b = c = 100, 50 ticks per inch and scale 1, that gives forward 0
            // and leftward 2 inches. IMU yaw fills the heading slot, so the zero offsets make
            // DeadWheels use it directly as turn.
            return new DeadWheels.Reading((a+b+c+d)/(4*ticksPerInch), (-a+b+c-d)*lateralScale/(4*ticksPerInch), imu.getRobotYawPitchRollAngles().getYaw(AngleUnit.DEGREES));
        }, start, 0, 0);
    }

    /** Pinpoint adapter in inches and degrees; fails when the device is not ready. */
    public static final class Pinpoint implements Route.Localizer {
        private final GoBildaPinpointDriver board;
        public Pinpoint(GoBildaPinpointDriver board) { this.board = board; }
        private void check() {
            board.update();
            // Updating first makes the status fresh. Inside Follower.tick, a non-READY status
            // becomes a FAULT.
            if (board.getDeviceStatus() != GoBildaPinpointDriver.DeviceStatus.READY) throw new IllegalStateException("Pinpoint " + board.getDeviceStatus());
        }
        public void seed(Route.Pose p) {
            check(); board.setPosition(new Pose2D(DistanceUnit.INCH, p.x, p.y, AngleUnit.DEGREES, p.heading));
        }
        @Override public Route.Pose update() {
            check();
            Pose2D p = board.getPosition();
            return new Route.Pose(p.getX(DistanceUnit.INCH), p.getY(DistanceUnit.INCH), p.getHeading(AngleUnit.DEGREES));
        }
    }

    /** @return mecanum drive mapping forward, left and turn powers to the four wheels. */
    public static Follower.Drive mecanum(DcMotor fl, DcMotor fr, DcMotor bl, DcMotor br) {
        return (f, l, r) -> {
            // The strafe signs match the encoder pattern in driveEncoders. Each wheel's magnitude
            // is at most |f|+|l|+|r|, which Follower keeps within maxPower.
            fl.setPower(f - l - r); fr.setPower(f + l + r); bl.setPower(f + l - r); br.setPower(f - l + r);
        };
    }
}
