/*
 * Checks, under Robolectric, which installed viewers UrlTargetResolver offers for a goo.gl maps
 * link, in what order, and with what intent. Three fake viewers are installed through
 * installViewer before the resolver runs. The test app's own package is passed as the one to leave
 * out.
 */
package com.garleto.googleurlshortener.ui.disambig.targets;

import com.garleto.googleurlshortener.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.garleto.googleurlshortener.ui.disambig.DisambiguationJobTest.installViewer;
import static org.junit.Assert.assertEquals;

/** The rules the sheet's app list rests on: which apps are listed, in what order, with what intent. */
@RunWith(RobolectricTestRunner.class)
public class DisambiguationJobTargetsTest {

    @Test
    public void listsOtherAppsByKindWithTheLink() {
        String url = "http://goo.gl/maps/abc";
        installViewer("com.example.links", "Links", "goo.gl");
        installViewer("com.example.maps", "Maps", "goo.gl", "/maps");
        installViewer("com.example.alpha", "Alpha", null);

        List<? extends Target> targets = new UrlTargetResolver(AppTestSupport.app()).resolveForUrl(
                AppTestSupport.app(), url, AppTestSupport.app().getPackageName());

        // Apps for this link only, then browsers, then goo.gl apps; this app is left out.
        StringBuilder order = new StringBuilder();
        for (Target target : targets) {
            order.append(target.getPackageName()).append('|');
            // Each intent must carry the exact link and be pinned to its own target's package.
            assertEquals(url, target.getIntent().getDataString());
            assertEquals(target.getPackageName(), target.getIntent().getPackage());
        }
        // Maps declared the /maps path as well as the host, so it comes first. Alpha, installed
        // with no host, sits next, and Links, which matched the host only, comes last.
        assertEquals("com.example.maps|com.example.alpha|com.example.links|",
                order.toString());
    }
}
