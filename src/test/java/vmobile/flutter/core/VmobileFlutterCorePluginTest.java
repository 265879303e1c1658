package vmobile.flutter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PatternMatcher;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import device.AndroidKeyStoreProvider;
import device.ContactsProvider;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class VmobileFlutterCorePluginTest {
    private Activity activity;
    private FlutterEngine engine;
    private VmobileFlutterCorePlugin plugin;

    /** Records the one reply that a call gets. */
    static class Reply implements MethodChannel.Result {
        /**
         * Stays false while a call waits for an activity result, which is how the picker tests
         * tell a pending call from an answer of null.
         */
        boolean answered;
        Object value;
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        String error;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }

    @Before
    public void attach() {
        // Runs before every test, so no activity, engine or listener carries over from one test to
        // the next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity.getApplicationContext());
        plugin = new VmobileFlutterCorePlugin();
        // After this line, calls on the channel reach the plugin and activity results can reach
        // its listener.
        engine.attach(plugin, activity);
    }

    /**
     * Returns the Reply even when the call has not answered yet; the picker tests read it again
     * after sending a result.
     */
    private Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        engine.invoke("vmobile_flutter_core", method, arguments, reply);
        return reply;
    }

    @Test
    public void platformVersionAndDownloadsPath() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null).value);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                call("downloadsPath", null).value);
    }

    @Test
    public void encryptDataGivesTripleDesOfThePinBlock() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        String reply = (String) call("encryptData", Map.of("futureKey", key, "clearPin", "041234FEDCBA9876")).value;

        // Checks only that the reply is uppercase and decrypts back to the PIN block. It rebuilds
        // the K1K2K1 key the same way: 32 hex digits plus their first 16.
        assertEquals(reply.toUpperCase(), reply);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key + key.substring(0, 16)), "DESede"));
        assertEquals("041234FEDCBA9876", HexFormat.of().withUpperCase().formatHex(cipher.doFinal(HexFormat.of().parseHex(reply))));

        assertEquals("error", call("encryptData", Map.of("futureKey", "0123", "clearPin", "041234FEDCBA9876")).error);
    }

    @Test
    public void openUrlStartsAPlainViewWithoutHandler() {
        assertEquals(true, call("openUrl", Map.of("url", "https://www.example.com/help")).value);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.example.com/help"), started.getData());
    }

    @Test
    public void openUrlNamesTheHandlerDeclaringAuthorityAndPath() throws Exception {
        ComponentName handler = new ComponentName("com.example.browser", "com.example.browser.ViewActivity");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("www.example.com", null);
        filter.addDataPath("/help", PatternMatcher.PATTERN_PREFIX);
        packageManager.addIntentFilterForActivity(handler, filter);

        call("openUrl", Map.of("url", "https://www.example.com/help/pin"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(handler, started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://www.example.com/help/pin"), started.getData());
    }

    @Test
    public void privilegedAccessFollowsAdbSetting() {
        // The adb flag starts unset and gives false; setting it to 1 flips the answer to true.
        assertEquals(false, call("privilegedAccess", null).value);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(true, call("privilegedAccess", null).value);
    }

    @Test
    public void isDeviceAccessSecureAsksTheKeyguard() {
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        assertEquals(true, call("isDeviceAccessSecure", null).value);
    }

    @Test
    public void onlyOfficialInstallersAreOfficial() {
        // No installer is recorded at first, which counts as unofficial; recording
        // com.android.vending as the installer makes the store count as official.
        assertEquals(true, call("isUnofficialStore", null).value);
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals(false, call("isUnofficialStore", null).value);
    }

    @Test
    public void isDebuggerConnectedReportsItsFourChecks() {
        // Sets three of the four inputs. Active encryption appears in the map as
        // encryptionStatusUnsupported false, and isDebuggerConnected is expected to stay false.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);

        assertEquals(Map.of("usbDebuggingEnabled", true, "encryptionStatusUnsupported", false,
                "isFlagDebuggableEnabled", true, "isDebuggerConnected", false), call("isDebuggerConnected", null).value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(call("launchRocket", null).notImplemented);
    }

    @Test
    public void biometricKeyIsMadeAndItsLossDetected() throws Exception {
        // Before initializeBiometricsState no key exists and the answer is true. Once the key is
        // made it turns false. Deleting the key's alias plays the device dropping the key, and the
        // answer turns true again.
        Security.addProvider(new AndroidKeyStoreProvider());
        assertEquals(true, call("didDeviceBiometricDataChange", null).value);

        assertEquals(true, call("initializeBiometricsState", null).value);
        assertNotNull(plugin.getKeyStoreKey());
        assertEquals(false, call("didDeviceBiometricDataChange", null).value);

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Takes the first alias, which assumes the plugin's key is the only entry in the in-memory
        // store.
        keyStore.deleteEntry(keyStore.aliases().nextElement());
        assertEquals(true, call("didDeviceBiometricDataChange", null).value);
    }

    @Test
    public void pickedContactIsAnsweredWithDigitsOnly() {
        // Registered here only, since the other tests never query contacts.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, "Thandi Mokoena");
        // The reply keeps only the digits, so "+27 (11) 555-0101" becomes "27115550101".
        values.put(Phone.NUMBER, "+27 (11) 555-0101");
        Uri row = activity.getContentResolver().insert(Phone.CONTENT_URI, values);

        Reply reply = call("selectContact", null);
        // The call stays unanswered after starting the picker; the answer arrives only when
        // request 1001 gets its result.
        assertFalse(reply.answered);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(engine.sendActivityResult(1001, Activity.RESULT_OK, new Intent().setData(row)));

        assertEquals(Map.of("fullName", "Thandi Mokoena", "number", "27115550101"), reply.value);
    }

    @Test
    public void cancelAnswersNullAndOtherRequestsAreLeftAlone() {
        Reply reply = call("selectContact", null);

        // Request 7 is taken by no listener, so the call returns false and the reply stays
        // pending. A cancel for 1001 is taken and answers null.
        assertFalse(engine.sendActivityResult(7, Activity.RESULT_OK, null));
        assertFalse(reply.answered);
        assertTrue(engine.sendActivityResult(1001, Activity.RESULT_CANCELED, null));
        assertTrue(reply.answered);
        assertNull(reply.value);
    }

    @Test
    public void checksumHashesTheApk() throws Exception {
        // Before sourceDir points at a readable file, the call answers error code UNAVAILABLE.
        assertEquals("UNAVAILABLE", call("calculateAppChecksum", null).error);

        // Fills 2500 bytes that cycle through 0 to 255 as the apk contents; the checksum must
        // equal their SHA-256 digest in lowercase hex.
        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), bytes);
        activity.getApplicationInfo().sourceDir = apk.getPath();

        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                call("calculateAppChecksum", null).value);
    }

    @Test
    public void detachRemovesTheHandlerAndTheResultListener() {
        Reply pending = call("selectContact", null);
        engine.detach(plugin);

        assertFalse(engine.sendActivityResult(1001, Activity.RESULT_CANCELED, null));
        assertFalse(pending.answered);
        assertTrue(call("getPlatformVersion", null).notImplemented);
    }
}
