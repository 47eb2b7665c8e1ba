package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import app.settings3.AppEdition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void manifestAndRawNumberedResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.alvario.easyview", context.getPackageName());
        // The edition resources are read by their raw numbers (ViewerBase.refreshAppFlags).
        assertFalse(context.getResources().getBoolean(2131034113));
        assertEquals(AppEdition.APP_ADS, AppEdition.fromName(context.getString(2131820610)));
    }
}
