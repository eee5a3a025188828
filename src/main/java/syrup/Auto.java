/*
 * The autonomous start that the Robot Controller app loads. init builds the Plan, picks the first
 * localizer the hardware map holds (Pinpoint, then OTOS, then drive encoders with the IMU) and
 * joins the Follower to the mecanum drive, the battery and the mechanism Commands. Each loop ticks
 * the Follower and the Commands and records the RunLog.
 */
package syrup;

import com.qualcomm.hardware.gobilda.GoBildaPinpointDriver;
import com.qualcomm.hardware.sparkfun.SparkFunOTOS;
import com.qualcomm.robotcore.eventloop.opmode.Autonomous;
import com.qualcomm.robotcore.eventloop.opmode.OpMode;
import com.qualcomm.robotcore.hardware.DcMotor;
import com.qualcomm.robotcore.hardware.IMU;
import com.qualcomm.robotcore.hardware.VoltageSensor;

import java.util.List;

/** Drives the plan to its last waypoint, running the intake at the first. */
@Autonomous(name = "Syrup")
public final class Auto extends OpMode {
    static final String FRONT_LEFT = "frontLeft", FRONT_RIGHT = "frontRight", BACK_LEFT = "backLeft", BACK_RIGHT = "backRight", INTAKE = "intake";
    /** 537.7 ticks per turn of a 104 mm mecanum wheel. */
    static final double TICKS_PER_INCH = 537.7 / (104 / 25.4 * Math.PI), LATERAL_SCALE = 1, MAX_POWER = 0.8, FULL_SPEED = 50, VOLTS = 12, MECHANISM_SECONDS = 1;
    Follower follower; final Commands commands = new Commands(); private long last;

    @Override public void init() {
        DcMotor fl = hardwareMap.dcMotor.get(FRONT_LEFT), fr = hardwareMap.dcMotor.get(FRONT_RIGHT), bl = hardwareMap.dcMotor.get(BACK_LEFT), br = hardwareMap.dcMotor.get(BACK_RIGHT);
        VoltageSensor battery = hardwareMap.getAll(VoltageSensor.class).get(0);
        Plan plan = new Plan(0, 0, 0, 30, 30, 30, "", 0).curve(12, 0, 24, 0, 0, INTAKE, MECHANISM_SECONDS).curve(36, 0, 36, 12, 90, "", 0);
        List<GoBildaPinpointDriver> pinpoint = hardwareMap.getAll(GoBildaPinpointDriver.class); List<SparkFunOTOS> otos = hardwareMap.getAll(SparkFunOTOS.class);
        Route.Localizer sensor;
        if (!pinpoint.isEmpty()) { Ftc.Pinpoint p = new Ftc.Pinpoint(pinpoint.get(0)); p.seed(plan.start); sensor = p; }
        else if (!otos.isEmpty()) sensor = Ftc.otos(otos.get(0), plan.start);
        else sensor = Ftc.driveEncoders(fl, fr, bl, br, hardwareMap.getAll(IMU.class).get(0), TICKS_PER_INCH, LATERAL_SCALE, plan.start);
        follower = new Follower(plan, sensor, Ftc.mecanum(fl, fr, bl, br), event -> {
            DcMotor mechanism = hardwareMap.dcMotor.get(event); commands.run(event, MECHANISM_SECONDS, () -> mechanism.setPower(1), () -> mechanism.setPower(0));
        }, MAX_POWER, FULL_SPEED);
        follower.voltage(battery, VOLTS);
        follower.diagnostics(new Follower.Diagnostics() {
            @Override public double volts() { return battery.getVoltage(); }
            @Override public double forwardInches() { return (fl.getCurrentPosition() + fr.getCurrentPosition() + bl.getCurrentPosition() + br.getCurrentPosition()) / (4 * TICKS_PER_INCH); }
        });
    }
    @Override public void start() { RunLog.begin(follower.predictedSeconds(), follower.diagnostics); last = System.nanoTime(); }
    @Override public void loop() {
        long now = System.nanoTime(); follower.tick((now - last) / 1e9); last = now; commands.tick(); RunLog.record(follower);
        telemetry.addData("state", follower.state()); telemetry.addData("fault", follower.fault);
        if (follower.actual != null) telemetry.addData("pose", "%.1f %.1f %.1f", follower.actual.x, follower.actual.y, follower.actual.heading);
    }
    @Override public void stop() { follower.stop(); commands.cancel(); RunLog.end(); }
}
