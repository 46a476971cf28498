/*
 * Checks under Robolectric that the identifier helpers hand back ids of a fixed length that repeat
 * unchanged on later calls, and that the permission check grants INTERNET, denies CAMERA and
 * answers false for a null context.
 */
package com.tencent.tpns.dataacquisition.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentifierHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oaidComesFromTheMsaSdk() {
        OaidHelper.initOaidSdk(context, "test");
        String oaid = OaidHelper.getOaid(context);
        // 36 characters is the length of a hyphenated UUID string, which is the form MdidSdkHelper
        // stores as the OAID.
        assertEquals(36, oaid.length());
        assertEquals(oaid, OaidHelper.getOaid(context));
    }

    @Test
    public void qimeiComesFromTheBeaconSdk() {
        QimeiHelper.initQimeiSdk(context);
        String qimei = QimeiHelper.getQimei();
        // 32 characters is a UUID with its four hyphens removed, the form UserAction stores as the
        // QIMEI.
        assertEquals(32, qimei.length());
        assertEquals(qimei, QimeiHelper.getQimei());
    }

    @Test
    public void turingIdIsMadeOnceThenTakenFromTheCache() {
        // With a null context and before initTuringDid, no id is expected at all.
        assertNull(TuringDidHelper.getTdid(null));
        TuringDidHelper.initTuringDid(context);
        String tdid = TuringDidHelper.getTdid(context);
        assertEquals(32, tdid.length());
        assertEquals(tdid, TuringDidHelper.getTdid(context));
        // What the SDK has cached for the device is what a later call gives.
        context.getSharedPreferences("turingfd", Context.MODE_PRIVATE).edit().putString("ticket", "cached-ticket").commit();
        assertEquals("cached-ticket", TuringDidHelper.getTdid(context));
    }

    @Test
    public void checkPermission2FollowsTheManifest() {
        assertTrue(LogUtil.checkPermission2(context, Manifest.permission.INTERNET));
        assertFalse(LogUtil.checkPermission2(context, Manifest.permission.CAMERA));
        // A null context must give false rather than throw.
        assertFalse(LogUtil.checkPermission2(null, Manifest.permission.INTERNET));
    }
}
