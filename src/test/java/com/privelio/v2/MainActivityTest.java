/*
 * Checks under Robolectric that opening the page gives a bridge whose plugin registered as
 * "MorphPlugin" is a MorphPlugin instance.
 */
package com.privelio.v2;

import static org.junit.Assert.assertTrue;

import com.privelio.v2.stubs.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensTheBridgeWithMorphPlugin() {
        WebPage page = WebPage.open();

        assertTrue(page.bridge.getPlugin("MorphPlugin").getInstance() instanceof MorphPlugin);
    }
}
