package com.syroren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HMRTest {
    @After
    public void tearDown() {
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    @Test
    public void openAndClose() {
        Sdk.open(7);
        assertEquals(HMR.State.Opened, HMR.getState());
        assertEquals(HMR.ConnectionState.Connected, HMR.getConnectionState());
        Sdk.Result result = new Sdk.Result();
        HMR.close(result);
        assertNull(result.get());
        assertEquals(HMR.State.Closed, HMR.getState());
    }
}
