/*
 * Checks that registering a listener passes its context on to AppContext and reports the SDK
 * version, and that a listener whose provideApplicationContext returns null is refused with
 * DQNullContextException.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DQManagerRegisterTest {

    @Test
    public void setListenerHandsTheContextToTheSdkAndRefusesNone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DQManager.MAIN_INSTANCE.setListener(new RecordingListener(app));
        assertSame(app, AppContext.MAIN_INSTANCE.getContext());
        // The expected version string is compared exactly, so it must change whenever
        // getSdkVersion does.
        assertEquals("0.7.0", DQManager.MAIN_INSTANCE.getSdkVersion());

        try {
            DQManager.MAIN_INSTANCE.setListener(new RecordingListener(null));
            fail("a listener without context was accepted");
        } catch (DQNullContextException expected) {
            // the SDK needs the application context
        }
    }
}
