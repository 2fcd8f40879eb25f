/*
 * Robolectric tests for small system helpers. They cover the process name and 64-bit check in
 * ProcessUtils, how UsageAccessChecker combines the app-op mode with the usage-stats permission,
 * and DynamicAssetManager, which serves assets from an extra APK while the app's own resources
 * stay visible.
 */
package app.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;

import app.res.R;
import app.runtime.ProcessUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void processNameAndBitness() {
        // In the test app's process, the process name is the package name.
        assertEquals(app.getPackageName(), ProcessUtils.INSTANCE.getProcessName(app));
        // The 64-bit result is expected to agree with whether the JVM's os.arch contains "64".
        assertEquals(System.getProperty("os.arch").contains("64"), ProcessUtils.INSTANCE.is64Bit());
    }

    @Test
    public void usageAccessFollowsModeThenPermission() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_GET_USAGE_STATS;
        // An explicit ALLOWED mode grants access without the permission.
        appOps.setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(UsageAccessChecker.hasUsageAccess(app));
        // IGNORED denies access.
        appOps.setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(UsageAccessChecker.hasUsageAccess(app));
        // DEFAULT defers to the permission, which has not been granted yet, so access is denied.
        appOps.setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertFalse(UsageAccessChecker.hasUsageAccess(app));
        // With the mode still DEFAULT, granting PACKAGE_USAGE_STATS is enough for access.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        assertTrue(UsageAccessChecker.hasUsageAccess(app));
    }

    @Test
    public void assetsComeFromTheGivenApk() throws Exception {
        // The APK is a plain zip with a single entry under assets/, which is all the asset lookup
        // here uses.
        File apk = new File(app.getCacheDir(), "plugin.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/plugin.txt"));
            zip.write("from plugin".getBytes(StandardCharsets.UTF_8));
        }
        DynamicAssetManager manager = new DynamicAssetManager(app, app.getResources(), app.getAssets(), apk.getPath());
        // The name is opened without its assets/ prefix and still resolves to the entry in the
        // zip.
        try (InputStream in = manager.getAssets().open("plugin.txt")) {
            assertEquals("from plugin", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // App strings still resolve through the manager's resources, so adding the APK does not
        // hide them.
        assertEquals(app.getString(R.string.app_name), manager.getResources().getString(R.string.app_name));
    }
}
