package it.swt.smartpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.swt.smartpager.Activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandIn server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        host = new AppHost().grantAll();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Job 3: the service connects, subscribes, turns connected on status frames and echoes. */
    @Test
    public void serviceConnectsAndEchoes() throws Exception {
        host.provisioned(server, "10001").launch();
        SmartPager app = (SmartPager) host.app;
        assertTrue(host.until(() -> app.getSPConnection() == SmartPager.SPConnected, 20000));
        assertTrue(host.front() instanceof MainActivity);
        server.waitFor("body=echo", 15000);
    }
}
