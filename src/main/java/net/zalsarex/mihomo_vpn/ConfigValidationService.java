/*
 * Runs config validation jobs, one message at a time, on a dedicated HandlerThread that is reached
 * through a Messenger. A client puts a job id in the message data. The handler reads
 * validation-jobs/<id>/request.json under the files directory, initializes the core, and runs one
 * of three actions: routing, compile or verify. The output goes to result.json in the same job
 * folder. A reply with what = 1 goes to message.replyTo; a failed job adds an "error" code to that
 * reply. A timeout task is posted to the main looper while each job runs.
 */
package net.zalsarex.mihomo_vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import net.zalsarex.mihomocore.Compilation;
import net.zalsarex.mihomocore.Mihomocore;

import org.json.JSONObject;

import unnamed.StringChecks;
import unnamed.ArrayUtils;
import unnamed.Closeables;
import unnamed.FileUtils;
import unnamed.ValidationTimeoutTask;
import unnamed.ListUtils;

public final class ConfigValidationService extends Service {
    /**
     * Created in onCreate; onBind throws if it is still unset.
     */
    private Messenger messenger;
    private HandlerThread thread;

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = this.messenger;
        if (messenger != null) {
            return messenger.getBinder();
        }
        Intrinsics.throwUninitializedPropertyAccessException("messenger");
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread("config-validation");
        handlerThread.start();
        this.thread = handlerThread;
        if (handlerThread != null) {
            this.messenger = new Messenger(new Handler(handlerThread.getLooper(), new Handler.Callback() {
                @Override
                public final boolean handleMessage(Message message) {
                    return ConfigValidationService.handleValidation(ConfigValidationService.this, message);
                }
            }));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("thread");
            throw null;
        }
    }

    private static final boolean handleValidation(final ConfigValidationService configValidationService, final Message message) {
        // The reply is created before the work starts. On success it carries no data and the
        // client reads result.json; on failure an error bundle is attached.
        Message obtain = Message.obtain((Handler) null, 1);
        Handler handler = new Handler(Looper.getMainLooper());
        ValidationTimeoutTask timeout = new ValidationTimeoutTask(3);
        // The timeout task is posted on the main looper for 110 000 ms (110 s) and removed in the
        // finally block below, so it only runs if a job is still going after that.
        handler.postDelayed(timeout, 110000L);
        try {
            try {
                String id = message.getData().getString("id");
                if (id != null) {
                    // The id must be exactly 36 characters of lowercase hex and hyphens. With no
                    // "/" or "." allowed, the job folder cannot leave validation-jobs.
                    if (Pattern.compile("[a-f0-9-]{36}").matcher(id).matches()) {
                        File job = FileUtils.resolve(configValidationService.getFilesDir(), "validation-jobs/".concat(id));
                        JSONObject jSONObject = new JSONObject(FileUtils.readText(FileUtils.resolve(job, "request.json")));
                        // The core is initialized with the files directory before any other core
                        // call in this job.
                        Mihomocore.initialize(configValidationService.getFilesDir().getAbsolutePath());
                        String action = jSONObject.getString("action");
                        JSONObject put;
                        if ("routing".equals(action)) {
                            String string3 = jSONObject.getString("geo");
                            String withRoutingSettings = Mihomocore.withRoutingSettings(jSONObject.getString("working"), jSONObject.getString("mode"), jSONObject.getString("rules"), string3, jSONObject.getString("dns"));
                            // The groups result is not kept; any exception it throws still ends in
                            // the error reply.
                            Mihomocore.configGroups(withRoutingSettings, string3);
                            put = new JSONObject().put("working", withRoutingSettings);
                        } else if ("compile".equals(action)) {
                            Compilation compileSource = Mihomocore.compileSource(jSONObject.getString("source"), jSONObject.getString("pins"));
                            String string4 = jSONObject.getString("pins");
                            // An empty pins string becomes "{}" so it can be parsed. Only geosite,
                            // geoip and mmdb are passed on to configGroups:
                            // {"geosite":"a","x":"b"} gives {"geosite":"a"}.
                            if (string4.length() == 0) {
                                string4 = "{}";
                            }
                            JSONObject jSONObject2 = new JSONObject(string4);
                            JSONObject jSONObject3 = new JSONObject();
                            for (String str : ListUtils.of(new String[]{"geosite", "geoip", "mmdb"})) {
                                if (jSONObject2.has(str)) {
                                    jSONObject3.put(str, jSONObject2.getString(str));
                                }
                            }
                            String configGroups = Mihomocore.configGroups(compileSource.getWorking(), jSONObject3.toString());
                            put = new JSONObject().put("working", compileSource.getWorking()).put("nodes", compileSource.getNodes()).put("changes", compileSource.getChanges()).put("groups", configGroups);
                        } else if ("verify".equals(action)) {
                            put = new JSONObject().put("count", Mihomocore.verifyResource(jSONObject.getString("kind"), jSONObject.getString("behavior"), jSONObject.getString("format"), jSONObject.getString("path")));
                        } else {
                            // An unknown action reaches the catch below and, not being a listed
                            // code, is reported as validation_failed.
                            throw new IllegalStateException("invalid_command");
                        }
                        // result.json is written only after the action succeeds, so a failed job
                        // leaves no new result.
                        FileOutputStream stream = new FileOutputStream(FileUtils.resolve(job, "result.json"));
                        try {
                            FileUtils.writeText(stream, put.toString(), Charsets.UTF_8);
                        } catch (Throwable writeError) {
                            Closeables.closeFinally(stream, writeError);
                            throw writeError;
                        }
                        stream.close();
                    } else {
                        throw new IllegalArgumentException("invalid_command");
                    }
                } else {
                    throw new IllegalStateException("invalid_command");
                }
            } catch (Exception e) {
                // Listed codes and messages starting with "resource_missing:" reach the client
                // unchanged. Anything else, including null, becomes validation_failed:
                // "no_proxies" stays as it is, while "invalid_command" becomes validation_failed.
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "";
                }
                Bundle bundle = new Bundle();
                boolean contains = ArrayUtils.listOf(new String[]{"invalid_config", "no_proxies", "asn_not_supported", "invalid_resource", "storage_error", "invalid_user_rule", "rule_target_missing", "rule_preset_unavailable", "invalid_dns_settings"}).contains(errorMessage);
                if (!contains && !StringChecks.startsWith(errorMessage, "resource_missing:", false)) {
                    errorMessage = "validation_failed";
                }
                bundle.putString("error", errorMessage);
                obtain.setData(bundle);
            }
        } finally {
            // The timeout is cancelled whether the job succeeded or failed.
            handler.removeCallbacks(timeout);
        }
        try {
            // No reply is sent if the client gave no replyTo. A RemoteException, raised when the
            // client's binder is gone, is ignored.
            Messenger messenger = message.replyTo;
            if (messenger != null) {
                messenger.send(obtain);
            }
        } catch (RemoteException unused) {
        }
        // Returning true tells the Handler that the message was handled.
        return true;
    }

    public static void killProcess() {
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onDestroy() {
        HandlerThread handlerThread = this.thread;
        if (handlerThread != null) {
            // quitSafely finishes messages that are already due and drops any later ones before
            // the service is torn down.
            handlerThread.quitSafely();
            super.onDestroy();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("thread");
        throw null;
    }
}
