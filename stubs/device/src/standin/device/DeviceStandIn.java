/*
 * Device stand-in: runs the app on Robolectric as a phone would (see Phone) and reads its user's
 * commands from standard input, one a line, so that a person can type them or pipe a script:
 *   allow | deny          answer the permission prompt
 *   tap <label>           tap a button of the screen or the open dialog
 *   type <text>           type into the open dialog's text field
 *   back                  go back from another screen to the app
 *   join <ssid>           join a network
 *   wait <seconds>        let the phone run
 *   quit                  end (as does the end of the input)
 * Each command waits up to a minute for what it names. Start option: --wifi-off.
 * Run with the ISE stand-in already running (see README).
 * With --main CLASS ARGS... it launches no app: it runs that class's main with ARGS on the phone,
 * as a phone runs a class from its command line, and ends.
 */
package standin.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

    public static void main(String[] args) {
        System.setProperty("device.wifi", String.valueOf(!Arrays.asList(args).contains("--wifi-off")));
        if (args.length > 1 && args[0].equals("--main"))
            System.setProperty("device.main", String.join("\0", Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(DeviceStandIn.class);
        result.getFailures().forEach(f -> System.out.println("Device stand-in stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String main = System.getProperty("device.main");
        if (main != null) {
            String[] cmd = main.split("\0", -1);
            Class.forName(cmd[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(cmd, 1, cmd.length));
            return;
        }
        Phone phone = new Phone(Boolean.parseBoolean(System.getProperty("device.wifi", "true")),
                text -> System.out.println(text));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.trim().split("\\s+", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            System.out.println("> " + line.trim());
            try {
                switch (cmd[0]) {
                    case "allow": phone.answerPermissions(true); break;
                    case "deny": phone.answerPermissions(false); break;
                    case "tap": phone.tap(arg); break;
                    case "type": phone.type(arg); break;
                    case "back": phone.back(); break;
                    case "join": phone.join(arg); break;
                    case "wait": phone.idle((long) (Double.parseDouble(arg) * 1000)); break;
                    case "quit": return;
                    case "": break;
                    default: System.out.println("Unknown command: " + cmd[0]);
                }
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
