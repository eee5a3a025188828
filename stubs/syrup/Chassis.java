/*
 * Stand-in for the robot's Control Hub and its devices: a simulated mecanum chassis. It is the motor
 * controller, the battery voltage sensor and the IMU, and it makes the Pinpoint and OTOS that read
 * its pose. Ports 0-3 are the front-left, front-right, back-left and back-right wheels; their powers
 * move the pose over real elapsed time. A motor on a higher port is a mechanism and prints each
 * power it is given.
 */
package syrup;

import com.qualcomm.hardware.gobilda.GoBildaPinpointDriver;
import com.qualcomm.hardware.sparkfun.SparkFunOTOS;
import com.qualcomm.robotcore.hardware.DcMotor;
import com.qualcomm.robotcore.hardware.DcMotorController;
import com.qualcomm.robotcore.hardware.I2cDeviceSynch;
import com.qualcomm.robotcore.hardware.IMU;
import com.qualcomm.robotcore.hardware.VoltageSensor;
import com.qualcomm.robotcore.hardware.configuration.typecontainers.MotorConfigurationType;

import org.firstinspires.ftc.robotcore.external.navigation.AngleUnit;
import org.firstinspires.ftc.robotcore.external.navigation.AngularVelocity;
import org.firstinspires.ftc.robotcore.external.navigation.AxesOrder;
import org.firstinspires.ftc.robotcore.external.navigation.AxesReference;
import org.firstinspires.ftc.robotcore.external.navigation.DistanceUnit;
import org.firstinspires.ftc.robotcore.external.navigation.Orientation;
import org.firstinspires.ftc.robotcore.external.navigation.Pose2D;
import org.firstinspires.ftc.robotcore.external.navigation.Quaternion;
import org.firstinspires.ftc.robotcore.external.navigation.YawPitchRollAngles;

import java.lang.reflect.Proxy;

final class Chassis implements DcMotorController, VoltageSensor, IMU {
    /** Inches per second of a wheel at full power, and degrees per second of a full-power turn. */
    static final double SPEED = 50, TURN = 180;
    double x, y, heading, volts = 12;
    private final double[] power = new double[8], travel = new double[8]; private long time = System.nanoTime();

    private synchronized void advance() {
        long now = System.nanoTime(); double dt = (now - time) / 1e9, h = Math.toRadians(heading); time = now;
        double f = (power[0] + power[1] + power[2] + power[3]) / 4, l = (-power[0] + power[1] + power[2] - power[3]) / 4, r = (-power[0] + power[1] - power[2] + power[3]) / 4;
        for (int i = 0; i < 4; i++) travel[i] += power[i] * SPEED * dt;
        x += (f * Math.cos(h) - l * Math.sin(h)) * SPEED * dt; y += (f * Math.sin(h) + l * Math.cos(h)) * SPEED * dt; heading += r * TURN * dt;
    }
    /** An I2C bus that takes every transfer and answers none; the devices below read the chassis instead. */
    private static I2cDeviceSynch bus() { return (I2cDeviceSynch) Proxy.newProxyInstance(Chassis.class.getClassLoader(), new Class<?>[] {I2cDeviceSynch.class}, (p, m, a) -> null); }
    /** A Pinpoint in millimetres and radians, always READY. */
    GoBildaPinpointDriver pinpoint() {
        return new GoBildaPinpointDriver(bus(), true) {
            @Override protected boolean doInitialize() { return true; }
            @Override public void update() { advance(); }
            @Override public DeviceStatus getDeviceStatus() { return DeviceStatus.READY; }
            @Override public void setPosition(Pose2D p) { x = p.getX(DistanceUnit.INCH); y = p.getY(DistanceUnit.INCH); heading = p.getHeading(AngleUnit.DEGREES); }
            @Override public Pose2D getPosition() { return new Pose2D(DistanceUnit.MM, x * 25.4, y * 25.4, AngleUnit.RADIANS, Math.toRadians(heading)); }
        };
    }
    /** An OTOS in its set units, mounted so that its x is the field's −y and its y the field's x. */
    SparkFunOTOS otos() {
        return new SparkFunOTOS(bus()) {
            @Override protected boolean doInitialize() { return true; }
            @Override public void setPosition(SparkFunOTOS.Pose2D p) { x = _distanceUnit.toInches(p.y); y = -_distanceUnit.toInches(p.x); heading = _angularUnit.toDegrees(p.h); }
            @Override public SparkFunOTOS.Pose2D getPosition() { advance(); return new SparkFunOTOS.Pose2D(_distanceUnit.fromInches(-y), _distanceUnit.fromInches(x), _angularUnit.fromDegrees(heading)); }
        };
    }

    @Override public synchronized void setMotorPower(int port, double p) { advance(); power[port] = p; if (port > 3) System.out.println("mechanism " + port + " power " + p); }
    @Override public synchronized double getMotorPower(int port) { return power[port]; }
    @Override public synchronized int getMotorCurrentPosition(int port) { advance(); return (int) Math.round(travel[port] * Auto.TICKS_PER_INCH); }
    @Override public double getVoltage() { return volts; }
    @Override public YawPitchRollAngles getRobotYawPitchRollAngles() { advance(); return new YawPitchRollAngles(AngleUnit.DEGREES, heading, 0, 0, System.nanoTime()); }

    @Override public void setMotorType(int port, MotorConfigurationType type) {}
    @Override public MotorConfigurationType getMotorType(int port) { return null; }
    @Override public void setMotorMode(int port, DcMotor.RunMode mode) {}
    @Override public DcMotor.RunMode getMotorMode(int port) { return DcMotor.RunMode.RUN_WITHOUT_ENCODER; }
    @Override public boolean isBusy(int port) { return false; }
    @Override public void setMotorZeroPowerBehavior(int port, DcMotor.ZeroPowerBehavior behavior) {}
    @Override public DcMotor.ZeroPowerBehavior getMotorZeroPowerBehavior(int port) { return DcMotor.ZeroPowerBehavior.BRAKE; }
    @Override public boolean getMotorPowerFloat(int port) { return false; }
    @Override public void setMotorTargetPosition(int port, int position) {}
    @Override public int getMotorTargetPosition(int port) { return 0; }
    @Override public void resetDeviceConfigurationForOpMode(int port) {}
    @Override public boolean initialize(Parameters parameters) { return true; }
    @Override public void resetYaw() {}
    @Override public Orientation getRobotOrientation(AxesReference reference, AxesOrder order, AngleUnit unit) { return null; }
    @Override public Quaternion getRobotOrientationAsQuaternion() { return null; }
    @Override public AngularVelocity getRobotAngularVelocity(AngleUnit unit) { return null; }
    @Override public Manufacturer getManufacturer() { return Manufacturer.Other; }
    @Override public String getDeviceName() { return "simulated chassis"; }
    @Override public String getConnectionInfo() { return ""; }
    @Override public int getVersion() { return 1; }
    @Override public void resetDeviceConfigurationForOpMode() {}
    @Override public void close() {}
}
