package com.dradavan.moonmunch;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a freshly started app on the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.close();
    }
}
