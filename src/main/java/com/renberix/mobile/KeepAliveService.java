/*
 * Keeps the app process in the foreground with an ongoing, silent notification, and holds a
 * partial wake lock only while the screen is off. Callers use start and stop. onCreate builds the
 * channel and notification, promotes the service to the foreground and creates the wake lock. It
 * then registers a receiver whose screen-off and screen-on broadcasts call acquireLock and
 * releaseLock. onDestroy releases the lock and unregisters the receiver.
 */
package com.renberix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 账号保活前台服务：通知栏常驻，息屏时持有 PARTIAL_WAKE_LOCK 保持 CPU 运行，亮屏后释放。
 */
public class KeepAliveService extends Service {

    private static final int NOTIF_ID = 3037;
    private static final String CHANNEL = "bddt_keepalive";

    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver screenReceiver;

    /**
     * From API 26 the service is started as a foreground service, which obliges it to call
     * startForeground soon after; onCreate does that. Any failure to start is swallowed, so
     * callers get no signal.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {}
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, KeepAliveService.class));
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before a builder that names its id on API 26+ posts the
        // notification.
        createChannel();
        try {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            Notification notification = builder
                    .setContentTitle("弹弹堂登录器")
                    .setContentText("账号保活中（熄屏也保持在线）")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIF_ID, notification);
        } catch (Exception ignored) {}

        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            // wakeLock stays null when the power service is unavailable; acquireLock and
            // releaseLock check for that.
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenbeRix:keepAlive");
        }
        // 息屏时持锁，亮屏时释放
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent becomes an empty action, which matches neither branch and is
                // ignored.
                String action = intent == null ? "" : intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) acquireLock();
                else if (Intent.ACTION_SCREEN_ON.equals(action)) releaseLock();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        try {
            // From API 33 the receiver's exported flag is passed explicitly; older versions use
            // the two-argument overload.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(screenReceiver, filter);
        } catch (Exception ignored) {}
        // The screen may already be off when the service is created, and no screen-off broadcast
        // will arrive for that state, so the lock is taken here.
        if (power != null && !power.isInteractive()) acquireLock();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // IMPORTANCE_LOW shows the notification without a sound; clearing the sound and badge
        // keeps it unobtrusive.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "后台保活", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        try { channel.setSound(null, null); } catch (Exception ignored) {}
        manager.createNotificationChannel(channel);
    }

    private void acquireLock() {
        try {
            // Wake locks are reference-counted by default, so the isHeld check keeps the count at
            // one and a single release frees it.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception ignored) {}
    }

    private void releaseLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; it comes back only through
        // another start call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here keeps a lock taken while the screen was off from outliving the service.
        releaseLock();
        try {
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
