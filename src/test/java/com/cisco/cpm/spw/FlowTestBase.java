package com.cisco.cpm.spw;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Phone;
import standin.ise.IseStandIn;

/**
 * Runs the app on the device stand-in against the ISE stand-in, started in-process per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FlowTestBase {

    protected IseStandIn ise;
    protected Phone phone;

    /** The ISE stand-in with these options, the app launched and its permissions allowed. */
    protected Phone launch(String... iseOptions) throws Exception {
        ise = IseStandIn.start(iseOptions);
        phone = new Phone(true, null);
        phone.answerPermissions(true);
        return phone;
    }

    /** A profile template under src/test/resources/profiles. */
    protected static String profile(String name) {
        return "--profile=src/test/resources/profiles/" + name + ".xml";
    }

    /** The app's shared state once started. */
    protected AsynchTaskParameter parameter() {
        return phone.app.parameter;
    }

    @After
    public void stopStandIns() {
        if (phone != null && !phone.isFinished()) {
            phone.app.finish();
            phone.pump();
        }
        if (ise != null) {
            ise.stop();
        }
    }
}
