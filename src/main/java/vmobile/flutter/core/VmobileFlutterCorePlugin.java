/*
 * Bridges a Flutter method channel to Android platform services: onMethodCall dispatches each
 * method name to a helper and replies through the given Result. Helpers that read the activity
 * field depend on the ActivityAware callbacks, which set it on attach and clear it on detach. An
 * AndroidKeyStore AES key under a fixed alias is created by initializeBiometricsState and later
 * probed by didDeviceBiometricDataChange, so creation must come first. Contact picking stores the
 * caller's Result in the delegate, starts a pick activity with request code 1001, and answers
 * later from onActivityResult using the contentResolver captured in setupChannel.
 */
package vmobile.flutter.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import w1.CipherUtils;

public class VmobileFlutterCorePlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Set on attach or reattach and nulled on both detach paths; every method that reads it
     * assumes an activity is currently attached.
     */
    public Activity activity;

    public MethodChannel channel;

    /**
     * Taken from the application context in setupChannel; shared by isAdbEnabled and the inner
     * delegate's contact query.
     */
    public ContentResolver contentResolver;

    /**
     * Created in onAttachedToEngine as an ActivityContactPicker; carries the pending Result from
     * pickContact until the activity result arrives.
     */
    public ContactPickerDelegate delegate;

    // Cipher init fails when the keystore key is gone or was invalidated
    public final boolean isKeyInvalidated(){

        Cipher cipher = getCipher();
        try {
            // Keystore load failures, a missing key and a key the keystore has invalidated all end
            // in the catch, so each of them reports true.
            SecretKey secretKey = getKeyStoreKey();
            cipher.init(Cipher.ENCRYPT_MODE,secretKey);
            return false;
        } catch (Exception e) {
            Log.d("VmobileFlutterCore", "Exception : " + e.getMessage());
            return true;
        }
    }


    /**
     * Streams the installed APK at sourceDir through SHA-256 and returns 64 lowercase hex
     * characters; any exception, including a null activity, yields null, which onMethodCall turns
     * into an UNAVAILABLE error.
     */
    public final String computeAppChecksum() {
        try {
            // Get the path to the current APK file
            String apkPath = activity.getApplicationInfo().sourceDir;

            // Calculate the checksum of the APK file
            File apkFile = new File(apkPath);
            FileInputStream fis = new FileInputStream(apkFile);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 only at end of file, and just bytesRead bytes are hashed because the
            // final chunk is usually shorter than 1024.
            while ((bytesRead = fis.read(buffer)) != -1) {
                md.update(buffer, 0, bytesRead);
            }
            fis.close();

            // Convert the checksum to a hex string
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and formats bytes as unsigned, e.g. 0x0a becomes "0a"
                // and -1 becomes "ff".
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            // Handle any exceptions that might occur during checksum calculation
            return null;
        }
    }

    /**
     * The transformation must match the block mode and padding the key was generated with; a
     * lookup failure is rethrown unchecked.
     */
    public final Cipher getCipher(){
        try {
            return Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Creates a 256-bit AES key inside AndroidKeyStore under the alias getKeyStoreKey reads; below
     * API 24 it logs and returns null, and any generation error is rethrown unchecked and escapes
     * onMethodCall.
     */
    public final SecretKey generateSecretKey(){

        try{
            // Gated at API 24 because setInvalidatedByBiometricEnrollment does not exist earlier.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
                Log.d("VmobileFlutterCore", "Generating SecretKey");
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                final KeyGenParameterSpec.Builder keyGenParameterSpecBuilder =
                        new KeyGenParameterSpec.Builder(
                                "NedbankKey",
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setKeySize(256)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setUserAuthenticationRequired(true);
                // The builder is changed in place, so the returned builder need not be reassigned
                // before build(); invalidation on enrollment applies only because user
                // authentication is required above.
                KeySpecUtils.withBiometricEnrollmentInvalidation(keyGenParameterSpecBuilder, true);

                keyGenerator.init(keyGenParameterSpecBuilder.build());
                return keyGenerator.generateKey();
            }

        }catch (Exception e){
            throw new RuntimeException(e);
        }

        Log.d("VmobileFlutterCore", "SecretKey = Null");
        return null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // The else branch only logs, which happens when onAttachedToEngine has not created the
        // delegate.
        if(delegate instanceof ActivityContactPicker){
            ((ActivityContactPicker) delegate).bindActivity(binding);
        } else {
            Log.e("VmobileFlutterCorePlugin", "Did not bind anything");
        }
    }
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Channel, resolver and delegate all use the application context, so they survive activity
        // recreation; the delegate falls back to that context when no activity is bound.
        setupChannel(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
        delegate = new ActivityContactPicker(flutterPluginBinding.getApplicationContext());
    }

    @Override
    public void onDetachedFromActivity() {
        // The listener is removed before the activity reference is dropped, so later activity
        // results no longer reach the delegate.
        if(delegate instanceof ActivityContactPicker){
            ((ActivityContactPicker) delegate).unbindActivity();
        }
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            case "downloadsPath":
                result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                break;

            case "encryptData":

                // Arguments must arrive as a map of strings; futureKey and clearPin are passed to
                // CipherUtils.encrypt unchanged and its return value is the reply.
                Map<String, String> data = (Map<String, String>) call.arguments;
                String futureKey = data.get("futureKey");
                String pinBlock = data.get("clearPin");

                String encryptedPin = CipherUtils.encrypt(futureKey, pinBlock);


                result.success(encryptedPin);                    break;
            case "decryptData":
                result.success("Encrypted data");
                break;

            case "openUrl":
                // true is sent only after openUrl returns without throwing; an exception from
                // startActivity skips the reply.
                Map<String, String> arguments = (Map<String, String>) call.arguments;
                String url = arguments.get("url");
                openUrl(url);
                result.success(true);
                break;


            case "privilegedAccess":
                // Same ADB check that isDebuggerConnected also reports under usbDebuggingEnabled.
                result.success(isAdbEnabled());
                break;

            case "didDeviceBiometricDataChange":
                // true means the stored key could not initialise a cipher, e.g. it was never
                // created or enrollment changes invalidated it.
                result.success(isKeyInvalidated());
                break;

            case "selectContact":
                // No reply is sent here; the stored Result is answered later from the delegate's
                // onActivityResult.
                pickContact(result);
                break;
            case "isDeviceAccessSecure":
                // Needs an attached activity; isDeviceSecure reports whether a PIN, pattern,
                // password or SIM lock is set.
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                result.success(keyguardManager.isDeviceSecure());
                break;

            case "initializeBiometricsState":
                // A false reply happens only below API 24, since generation errors throw instead
                // of returning null.
                SecretKey secret = generateSecretKey();
                if (secret != null) {
                    Log.d("VmobileFlutterCore", "SecretKey generated");
                }
                result.success(secret != null);
                break;

            case "isUnofficialStore":
                // An unknown or null installer makes this true.
                result.success(!isInstalledFromOfficialStore());
                break;

            case "isDebuggerConnected":
                // Each check runs independently, and some map keys differ from the variable names,
                // e.g. encryptionUnsupported is sent as encryptionStatusUnsupported.
                boolean usbDebuggingEnabled = isAdbEnabled();
                boolean encryptionUnsupported = isStorageEncryptionUnsupported();
                boolean flagDebuggable = isAppDebuggable();
                boolean debuggerSession = isDebuggerAttached();

                Map<String, Boolean> debuggerMap = new HashMap<>();
                debuggerMap.put("usbDebuggingEnabled", usbDebuggingEnabled);
                debuggerMap.put("encryptionStatusUnsupported", encryptionUnsupported);
                debuggerMap.put("isFlagDebuggableEnabled", flagDebuggable);
                debuggerMap.put("isDebuggerConnected", debuggerSession);

                result.success(debuggerMap);
                break;
            case "calculateAppChecksum":
                String checkSum = computeAppChecksum();
                // null from computeAppChecksum is the only failure signal it gives, so it becomes
                // a channel error instead of a success.
                if(checkSum != null){
                    result.success(checkSum);
                } else {
                    result.error("UNAVAILABLE", "Checksum calculation failed", null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Only the handler is detached; the channel object stays referenced until the next
        // onAttachedToEngine replaces it.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Same as onAttachedToActivity: the recreated activity gets the delegate registered as its
        // result listener.
        activity = binding.getActivity();
        if(delegate instanceof ActivityContactPicker){
            ((ActivityContactPicker) delegate).bindActivity(binding);
        } else {
            Log.e("VmobileFlutterCorePlugin", "Did not bind anything");
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Unlike onDetachedFromActivity, this leaves the delegate's binding untouched.
        activity = null;
    }


    /**
     * load(null) must run before the keystore can be queried; getKey returns null when no entry
     * exists under the alias, and keystore keys take no password, hence null.
     */
    public final SecretKey getKeyStoreKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            SecretKey secretKey = (SecretKey) keyStore.getKey("NedbankKey", null);
            return secretKey;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public final void setupChannel(BinaryMessenger messenger, Context context) {
        // The channel name must match the string the Dart side uses, or calls never reach this
        // handler.
        channel = new MethodChannel(messenger, "vmobile_flutter_core");
        channel.setMethodCallHandler(this);
        contentResolver = context.getContentResolver();
    }

    /**
     * Reads the global ADB_ENABLED setting, where 0, also the default when the setting is absent,
     * means off; both branches do the same read, and below API 16 the result is false.
     */
    public final boolean isAdbEnabled(){
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            return Settings.Secure.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) != 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Secure.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) != 0;
        }
        else {
            return false;
        }
    }

    public final boolean isDebuggerAttached() {
            // waitingForDebugger also covers a process paused until a debugger attaches.
            return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }


    public final boolean isStorageEncryptionUnsupported() {
        // Only ENCRYPTION_STATUS_UNSUPPORTED gives true, so inactive or activating encryption
        // reports false.
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encryptionStatus = dpm.getStorageEncryptionStatus();

        return encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }

    public final boolean isAppDebuggable() {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute.
        return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public final boolean isInstalledFromOfficialStore() {
        // Installer names must match exactly; a null installer, meaning none was recorded, counts
        // as unofficial.
        String[] officialStores = { "com.android.vending", "com.huawei.appmarket" };
        List<String> storesList = new ArrayList<>(Arrays.asList(officialStores));

        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        return installer != null && storesList.contains(installer);
    }


    public final void pickContact(Result result) {
        // The Result must be stored before the picker opens so onActivityResult has something to
        // answer.
        if (delegate != null) {
            delegate.setPendingResult(result);
            delegate.openContactPicker();
        }
    }

    /**
     * If any matching activity's filter declares both a data authority and a data path, the intent
     * is pinned to that activity; otherwise the system picks the handler. When several qualify,
     * the last one in query order wins because the loop keeps overwriting intent.
     */
    public final void openUrl(String url){
        Intent appSelectionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT, which
        // implicit startActivity requires; GET_RESOLVED_FILTER fills ri.filter, read below.
        List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(appSelectionIntent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        Intent intent = appSelectionIntent;

        // With no matches an unpinned intent is still launched, and startActivity throws
        // ActivityNotFoundException if nothing handles it.
        if(appList.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            IntentFilter intentFilter = null;
            for(ResolveInfo ri : appList) {
                intentFilter = ri.filter;

                // Requiring both authority and path favours a handler that declares specific hosts
                // and paths, e.g. an app filtering on the URL's host and path, over one that
                // matches the scheme alone.
                if (intentFilter != null && intentFilter.countDataAuthorities() != 0 &&
                        intentFilter.countDataPaths() != 0 && ri.activityInfo != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                }
            }
        }

        activity.startActivity(intent);
    }
    /**
     * Holds one pending Result and handles request code 1001; its startActivityForResult does
     * nothing, so only a subclass that overrides it can actually launch the picker.
     */
    public class ContactPickerDelegate implements PluginRegistry.ActivityResultListener {
        /**
         * Cleared after each reply, so a Result is answered at most once; setting a new one
         * replaces the previous.
         */
        public MethodChannel.Result pendingResult;

        public void startActivityForResult(Intent intent, int requestCode) {
        }



        public ContactPickerDelegate() {
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.e("BaseContactsServiceDelegate", "On Activity Result");

            // Returning false lets other listeners handle request codes this delegate did not
            // start.
            if (requestCode != 1001) {
                return false;
            }

            // Cancel or failure is answered with null, not an error.
            if (resultCode != Activity.RESULT_OK) {
                pendingResult.success(null);
                pendingResult = null;
                return true;
            }

            Uri uri = data.getData();
            // Because the pick intent targeted the Phone content URI, the returned uri points at
            // one phone data row, which carries NUMBER and DISPLAY_NAME.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            if (!cursor.moveToFirst()) {
                return false;
            }

            String[] columnNames = cursor.getColumnNames();

            // Log column names
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i];
                Log.e("Column", "column: " + columnName);
            }

            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            if (number != null) {
                // Removes every non-digit, e.g. "+1 (555) 010-2030" becomes "15550102030".
                number = number.replaceAll("\\D", "");
            }

            String fullName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            // The reply map always has keys fullName and number; either value may be null.
            HashMap<String, Object> parsedResult = new HashMap<>();
            parsedResult.put("fullName", fullName);
            parsedResult.put("number", number);

            sendResult(parsedResult);
            Log.e("OnActivityResult", "flushed to a pending result");
            cursor.close();
            return true;
        }

        /**
         * The null check and reset make any second result for the same pick a no-op.
         */
        public void sendResult(HashMap<String, Object> result) {
            if (pendingResult != null) {
                pendingResult.success(result);
                pendingResult = null;
            }
        }



        public void openContactPicker() {
            Log.e("OpenContactPicker", "Opening contact picker at 1001");
            // Picking from the Phone content URI lets the user choose a specific phone number
            // rather than a whole contact.
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Goes through the overridable method so the subclass decides how to launch.
            startActivityForResult(intent, 1001);
        }

        public void setPendingResult(MethodChannel.Result pendingResult) {
            this.pendingResult = pendingResult;
        }
    }

    /**
     * Launches the picker through the bound activity so its result returns to onActivityResult;
     * with no binding it uses context.startActivity, whose result never reaches this listener.
     */
    public class ActivityContactPicker extends ContactPickerDelegate {

        /**
         * Non-null only between bindActivity and unbindActivity.
         */
        public ActivityPluginBinding binding;
        public final Context context;

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if(binding != null){
                binding.getActivity().startActivityForResult(intent, requestCode);
            }else {
                context.startActivity(intent);
            }
        }

        public ActivityContactPicker(Context context){
            this.context = context;
        }

        public void bindActivity(ActivityPluginBinding binding){
            this.binding = binding;
            // Adding the listener is what routes the activity's results to onActivityResult.
            binding.addActivityResultListener(this);
        }

        public void unbindActivity(){
            // Requires a prior bindActivity, since binding is dereferenced here.
            binding.removeActivityResultListener(this);
            binding = null;
        }
    }
}
