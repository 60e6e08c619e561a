/*
 * Turns each PackageInstaller status broadcast into an update of the per-package install state
 * held by ApkInstallManager. A pending-user-action status starts the system confirmation activity
 * and leaves the state as it is. Success, blocked, aborted and every other status first delete the
 * cached APK, then record Installed or a Failed reason. On success it also increments the
 * updateOpen counter and, when a start time was recorded for the package, hands a report off to a
 * background coroutine.
 */
package uz.ilovabozor.client.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import unnamed.Api33Impl;
import unnamed.ApkInstallManager;
import unnamed.AppPreferences;
import unnamed.CounterPreference;
import unnamed.FailureReason;
import unnamed.Failed;
import unnamed.Installed;
import unnamed.Launchers;
import unnamed.SuspendBlock;

/**
 * Receives the result of {@code PackageInstaller.Session.commit}. PackageInstaller
 * reports everything (success, permission prompt, failure) through this one
 * receiver, keyed by the package the session was created for.
 */
public final class InstallReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String pkg = intent.getStringExtra("uz.ilovabozor.client.PACKAGE");
        // Broadcasts without the package extra are dropped, since every state update is keyed by
        // that package.
        if (pkg == null) {
            return;
        }

        // A missing status reads as STATUS_FAILURE, which matches no named case and lands in the
        // default failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm;
                // On API 33 and up the helper reads the confirmation extra; older releases read
                // EXTRA_INTENT as a Parcelable directly.
                if (Build.VERSION.SDK_INT >= 33) {
                    confirm = Api33Impl.getConfirmationIntent(intent);
                } else {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirm != null) {
                    // NEW_TASK is required because the activity is started from a receiver's
                    // context rather than from an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
                break;
            }

            case PackageInstaller.STATUS_SUCCESS: {
                // In every terminal branch the cached APK is deleted before the new state is
                // recorded.
                ApkInstallManager.deleteCachedApk(context, pkg);
                ApkInstallManager.updateState(pkg, Installed.INSTANCE);

                // Count the successful install.
                CounterPreference updateOpen = AppPreferences.updateOpen;
                // The counter is read, incremented by one and written back, so a value of 4
                // becomes 5.
                updateOpen.set(null, updateOpen.getValue() + 1);

                // goAsync keeps the broadcast alive while the report runs in the background.
                Long startTime = ApkInstallManager.installTimes.remove(pkg);
                if (startTime != null) {
                    // The pending result goes into the SuspendBlock, which must call finish on it;
                    // onReceive returns right after the launch.
                    PendingResult pending = goAsync();
                    Launchers.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()),
                        null, null,
                        new SuspendBlock(pkg, startTime, context, pending, null, (byte) 8),
                        3);
                }
                break;
            }

            case PackageInstaller.STATUS_FAILURE_BLOCKED: {
                ApkInstallManager.deleteCachedApk(context, pkg);
                ApkInstallManager.updateState(pkg, new Failed(FailureReason.BLOCKED));
                break;
            }

            case PackageInstaller.STATUS_FAILURE_ABORTED: {
                ApkInstallManager.deleteCachedApk(context, pkg);
                ApkInstallManager.updateState(pkg, new Failed(FailureReason.ABORTED));
                break;
            }

            default: {
                ApkInstallManager.deleteCachedApk(context, pkg);
                String message = intent.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE);
                // Without a status message the numeric code is used instead, so a code of 7 gives
                // the text status 7.
                if (message == null) {
                    message = "status " + status;
                }
                ApkInstallManager.updateState(pkg, new Failed(FailureReason.INSTALL, message));
                break;
            }
        }
    }
}
