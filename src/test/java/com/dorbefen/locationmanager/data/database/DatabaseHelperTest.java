/*
 * Checks that DatabaseHelper.getInstance returns the same object for the Application and for a
 * ContextWrapper around it, so different contexts of one app share one helper.
 */
package com.dorbefen.locationmanager.data.database;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void getInstanceSharesOneHelperAcrossContextsOfTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(DatabaseHelper.getInstance(app), DatabaseHelper.getInstance(new ContextWrapper(app)));
    }
}
