/*
 * Runs the plugin under Robolectric the way a host app would, driven by a script of calls. It
 * installs the in-memory AndroidKeyStore and contacts providers before attaching, so the plugin
 * finds them on its first call. Lines meant for the device change state that later calls read,
 * such as a contact row or the apk path, or deliver an activity result. Every other line is sent
 * as a method call. pickerRequest carries the request code from the call that started an activity
 * to the pick or cancel lines after it, so those lines must come after that call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import device.AndroidKeyStoreProvider;
import device.ContactsProvider;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import vmobile.flutter.core.VmobileFlutterCorePlugin;

/**
 * Does the host's part. Attaches the plugin through the engine stand-in to an
 * Activity, sends each call of the calls file (-Dcalls=FILE, default example/calls.txt) on the
 * plugin's channel and prints the reply and any activity that the call started. Host lines play
 * the device: "contact NAME|NUMBER", "pick N", "cancel", "apk FILE".
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        // The provider registers the name "AndroidKeyStore", so any KeyStore or KeyGenerator
        // lookup by that name made after this line is served from memory; it must happen before
        // the first call that needs a key.
        Security.addProvider(new AndroidKeyStoreProvider());
        // Routes content URIs under com.android.contacts, such as Phone.CONTENT_URI, to the
        // in-memory provider, so contact lines and the plugin's later query meet the same rows.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(activity.getApplicationContext());
        engine.attach(new VmobileFlutterCorePlugin(), activity);
        // Stays -1 until a call starts an activity, so a pick or cancel line before that sends
        // request code -1.
        int pickerRequest = -1;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Splits at the first space only, so "contact Ann Lee|0101" gives ["contact", "Ann
            // Lee|0101"]; a blank line trims to "" and falls into the empty case.
            String[] parts = line.trim().split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "":
                    break;
                case "contact":
                    // "Ann Lee|0101" gives name "Ann Lee" and number "0101"; a line without "|"
                    // throws ArrayIndexOutOfBoundsException at contact[1] and ends the run.
                    String[] contact = rest.split("\\|", 2);
                    ContentValues values = new ContentValues();
                    values.put(Phone.DISPLAY_NAME, contact[0]);
                    values.put(Phone.NUMBER, contact[1]);
                    // The printed URI ends in the new row's id (1 for the first contact, 2 for the
                    // next), which is the N a later pick line names.
                    System.out.println("contact added: " + activity.getContentResolver().insert(Phone.CONTENT_URI, values));
                    break;
                case "pick":
                    // Rebuilds the URI of row N as Phone.CONTENT_URI/N, the same form the insert
                    // above returned; a non-numeric N throws NumberFormatException.
                    Intent picked = new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, Long.parseLong(rest)));
                    engine.sendActivityResult(pickerRequest, Activity.RESULT_OK, picked);
                    break;
                case "cancel":
                    engine.sendActivityResult(pickerRequest, Activity.RESULT_CANCELED, null);
                    break;
                case "apk":
                    // Calls after this line that read the app's apk path see FILE.
                    activity.getApplicationInfo().sourceDir = rest;
                    break;
                default:
                    engine.invoke("vmobile_flutter_core", parts[0], arguments(rest), printer(parts[0]));
                    // Taking the entry removes it, so each started activity is printed once and a
                    // call that started none leaves pickerRequest as it was. An activity started
                    // with a negative request code is printed without one, but its code still
                    // replaces pickerRequest.
                    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                    if (started != null) {
                        pickerRequest = started.requestCode;
                        System.out.println("  started " + started.intent
                                + (started.requestCode >= 0 ? " for request " + started.requestCode : ""));
                    }
            }
        }
    }

    /**
     * "a=1;b=x=y" gives {a=1, b=x=y}, since only the first "=" splits. A repeated key keeps its
     * last value, and a pair without "=" throws. Empty text gives null, so the call carries no
     * arguments.
     */
    private static Map<String, String> arguments(String text) {
        if (text.isEmpty()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split(";")) {
            String[] keyValue = pair.split("=", 2);
            map.put(keyValue[0], keyValue[1]);
        }
        return map;
    }

    /**
     * Prints exactly one line per outcome, prefixed with the method name; error details are not
     * printed.
     */
    private static MethodChannel.Result printer(String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> notImplemented");
            }
        };
    }
}
