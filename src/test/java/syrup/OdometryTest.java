/*
 * Checks pose estimation against hand-worked poses: DeadWheels with two or three pods, the Ftc
 * adapters over mocked Pinpoint, OTOS, drive-encoder and mecanum hardware, and OffsetFit's
 * recovery of pod offsets from a turn in place. The reading field is what the DeadWheels supplier
 * returns. Each read() call sets the counts that the next update() sees.
 */
package syrup;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.AdditionalMatchers.eq;
import static org.mockito.Mockito.*;
import static syrup.PathTest.pose;

import com.qualcomm.hardware.gobilda.GoBildaPinpointDriver;
import com.qualcomm.hardware.sparkfun.SparkFunOTOS;
import com.qualcomm.robotcore.hardware.DcMotor;
import com.qualcomm.robotcore.hardware.IMU;

import org.firstinspires.ftc.robotcore.external.navigation.AngleUnit;
import org.firstinspires.ftc.robotcore.external.navigation.DistanceUnit;
import org.firstinspires.ftc.robotcore.external.navigation.Pose2D;
import org.firstinspires.ftc.robotcore.external.navigation.YawPitchRollAngles;
import org.junit.jupiter.api.Test;

/** DeadWheels, the Ftc adapters and OffsetFit. */
class OdometryTest {
    DeadWheels.Reading reading = new DeadWheels.Reading(0, 0, 0);
    void read(double forward, double leftward, double other) { reading = new DeadWheels.Reading(forward, leftward, other); }

    @Test void twoWheelOdometry() {
        DeadWheels odometry = DeadWheels.two(() -> reading, new Route.Pose(1, 1, 90), 2, -3);
        // Facing 90 deg, 10 in on the forward pod moves the robot along field y, from (1, 1) to
        // (1, 11).
        read(10, 0, 0); pose(1, 11, 90, odometry.update());
        // A quarter turn left on a radius of 20: the forward pod at y = 2 rides a radius of 18 and
        // the lateral pod at x = −3 sweeps sideways.
        odometry.reset(new Route.Pose(0, 0, 0));
        // The 10 in counted before the reset is not counted again. Only the arc lengths added
        // after it move the pose to (20, 20, 90).
        read(10 + 18 * Math.PI / 2, -3 * Math.PI / 2, 90); pose(20, 20, 90, odometry.update());
        DeadWheels wrap = DeadWheels.two(() -> reading, new Route.Pose(0, 0, 0), 0, 0);
        // The heading reading crosses the ±180 seam from 179 to −179. That is a +2 deg change, so
        // heading goes from 10 to 12, not 10 − 358.
        read(0, 0, 179); wrap.reset(new Route.Pose(0, 0, 10)); read(0, 0, -179); pose(0, 0, 12, wrap.update());
    }

    @Test void threeWheelOdometry() {
        DeadWheels odometry = DeadWheels.three(() -> reading, new Route.Pose(0, 0, 0), 6, -6, -3);
        // Both parallel pods reading 10 means straight travel of 10 in with no turn.
        read(10, 0, 10); pose(10, 0, 0, odometry.update());
        odometry.reset(new Route.Pose(0, 0, 0));
        // Around the centre (0, 20), the pod at +6 rides radius 14 and the pod at −6 rides radius
        // 26. Their difference of 12π/2 over a 12 in spacing gives the 90 deg turn.
        read(10 + 14 * Math.PI / 2, -3 * Math.PI / 2, 10 + 26 * Math.PI / 2); pose(20, 20, 90, odometry.update());
        // The same two parallel pods with their offsets swapped are rejected.
        assertThrows(IllegalArgumentException.class, () -> DeadWheels.three(() -> reading, new Route.Pose(0, 0, 0), -6, 6, 0));
    }

    @Test void otosSeedsAndReadsBack() {
        SparkFunOTOS sensor = mock(SparkFunOTOS.class); SparkFunOTOS.Pose2D[] stored = {null};
        doAnswer(i -> stored[0] = i.getArgument(0)).when(sensor).setPosition(any());
        when(sensor.getPosition()).thenAnswer(i -> stored[0]);
        // The mock stores whatever setPosition is given and returns it, so reading back the seed
        // checks the adapter's conversion both ways.
        pose(3, -4, 30, Ftc.otos(sensor, new Route.Pose(3, -4, 30)).update());
        verify(sensor).setLinearUnit(DistanceUnit.INCH); verify(sensor).setAngularUnit(AngleUnit.DEGREES);
    }

    static YawPitchRollAngles yaw(double degrees) { return new YawPitchRollAngles(AngleUnit.DEGREES, degrees, 0, 0, 0); }

    @Test void driveEncodersGiveInchesAndDegrees() {
        DcMotor fl = mock(DcMotor.class), fr = mock(DcMotor.class), bl = mock(DcMotor.class), br = mock(DcMotor.class); IMU imu = mock(IMU.class);
        // Each stub returns its values in turn and then repeats the last one. With 50 ticks per
        // inch, all four wheels at +500 give 10 in forward. Next, front-left and back-right at
        // −100 with the other two at +100 give a 2 in strafe left. The last yaw read turns the
        // heading to 90.
        when(fl.getCurrentPosition()).thenReturn(0, 500, 400); when(fr.getCurrentPosition()).thenReturn(0, 500, 600);
        when(bl.getCurrentPosition()).thenReturn(0, 500, 600); when(br.getCurrentPosition()).thenReturn(0, 500, 400);
        when(imu.getRobotYawPitchRollAngles()).thenReturn(yaw(0), yaw(0), yaw(0), yaw(90));
        Route.Localizer encoders = Ftc.driveEncoders(fl, fr, bl, br, imu, 50, 1, new Route.Pose(0, 0, 0));
        pose(10, 0, 0, encoders.update()); pose(10, 2, 0, encoders.update()); pose(10, 2, 90, encoders.update());
        // Zero ticks per inch and a NaN lateral scale are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Ftc.driveEncoders(fl, fr, bl, br, imu, 0, 1, new Route.Pose(0, 0, 0)));
        assertThrows(IllegalArgumentException.class, () -> Ftc.driveEncoders(fl, fr, bl, br, imu, 50, Double.NaN, new Route.Pose(0, 0, 0)));
    }

    @Test void pinpointSeedsReadsAndChecksStatus() {
        GoBildaPinpointDriver board = mock(GoBildaPinpointDriver.class);
        when(board.getDeviceStatus()).thenReturn(GoBildaPinpointDriver.DeviceStatus.READY);
        // 254 mm is 10 in, −127 mm is −5 in and π/2 rad is 90 deg, the pose expected from update.
        when(board.getPosition()).thenReturn(new Pose2D(DistanceUnit.MM, 254, -127, AngleUnit.RADIANS, Math.PI / 2));
        Ftc.Pinpoint pinpoint = new Ftc.Pinpoint(board); pinpoint.seed(new Route.Pose(1, 2, 45));
        verify(board).setPosition(argThat(p -> Math.abs(p.getX(DistanceUnit.INCH) - 1) < 1e-9 && Math.abs(p.getY(DistanceUnit.INCH) - 2) < 1e-9 && Math.abs(p.getHeading(AngleUnit.DEGREES) - 45) < 1e-9));
        pose(10, -5, 90, pinpoint.update()); verify(board, times(2)).update();
        // Any status other than READY must make update throw.
        when(board.getDeviceStatus()).thenReturn(GoBildaPinpointDriver.DeviceStatus.FAULT_NO_PODS_DETECTED);
        assertThrows(IllegalStateException.class, pinpoint::update);
    }

    @Test void mecanumMixesWheelPowers() {
        DcMotor fl = mock(DcMotor.class), fr = mock(DcMotor.class), bl = mock(DcMotor.class), br = mock(DcMotor.class);
        // With forward 0.3, left 0.2 and turn 0.1: front-left is f − l − r = 0, front-right f + l
        // + r = 0.6, back-left f + l − r = 0.4, back-right f − l + r = 0.2.
        Ftc.mecanum(fl, fr, bl, br).set(0.3, 0.2, 0.1);
        verify(fl).setPower(eq(0, 1e-9)); verify(fr).setPower(eq(0.6, 1e-9)); verify(bl).setPower(eq(0.4, 1e-9)); verify(br).setPower(eq(0.2, 1e-9));
    }

    /** Pose change over a turn in place when the pods sit {@code forward}, {@code left} mm off where they are set. */
    static Route.Pose turned(Route.Pose start, double degrees, double forward, double left) {
        double t = Math.toRadians(degrees), h = Math.toRadians(start.heading);
        // (a, b) is how far the offset vector (forward, left) moves when rotated by t, in the
        // start's robot frame. It is then rotated by the start heading into field axes and divided
        // by 25.4 to give inches.
        double a = (Math.cos(t) - 1) * forward - Math.sin(t) * left, b = Math.sin(t) * forward + (Math.cos(t) - 1) * left;
        return new Route.Pose(start.x + (a * Math.cos(h) - b * Math.sin(h)) / 25.4, start.y + (a * Math.sin(h) + b * Math.cos(h)) / 25.4, start.heading + degrees);
    }

    @Test void offsetFitRecoversPods() {
        Route.Pose start = new Route.Pose(5, 7, 30);
        // The turn is built with the pods 20 mm back and 12 mm left of their set values. The fit
        // returns 100 + 12 and −50 − 20, so the first value takes the left error and the second
        // the forward error.
        double[] fit = OffsetFit.estimate(start, turned(start, 175, -20, 12), 100, -50);
        assertEquals(112, fit[0], 1e-6); assertEquals(-70, fit[1], 1e-6);
        // The same pods on a 90 deg turn are rejected, where 175 deg fits.
        assertThrows(IllegalArgumentException.class, () -> OffsetFit.estimate(start, turned(start, 90, -20, 12), 100, -50));
        assertThrows(IllegalArgumentException.class, () -> OffsetFit.estimate(start, turned(start, 180, 0, 20), 390, 0));
        // combine averages two fits: (100 + 104) / 2 = 102 and (−50 − 48) / 2 = −49. Fits 6 mm
        // apart on the first value are rejected.
        assertArrayEquals(new double[] {102, -49}, OffsetFit.combine(new double[] {100, -50}, new double[] {104, -48}), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> OffsetFit.combine(new double[] {100, -50}, new double[] {106, -47}));
    }
}
