/*
 * Checks under Robolectric that starting the app through TestApp.start, which waits until the
 * widget install is over, leaves an index.html file in the widget folder.
 */
package com.x852516144.xtt;

import com.uzmap.pkg.uzcore.fetch.IncPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startPutsTheWidgetInPlace() throws Exception {
        TestApp.start();
        assertTrue(new File(IncPackage.getWidgetDir(), "index.html").isFile());
    }
}
