/*
 * Timer task that starts a Wi-Fi scan, then schedules a new WifiScanTask on a shared Timer after
 * DELAY_BETWEEN_WIFI_SCAN milliseconds, so scans repeat as a chain of one-shot tasks. Each task
 * keeps its successor in task, and calling cancel on a task walks down that chain and cancels the
 * shared timer.
 */
package com.melmelio.core.snackbar;

import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class WifiScanTask extends TimerTask {
    public static HashSet spawnedTasks;
    public WifiScanTask task;
    public WifiManager wifiManager;
    public Timer taskTimer;
    public static int DELAY_BETWEEN_WIFI_SCAN;

    public WifiScanTask(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        this.taskTimer = taskTimer;
    }

    @Override
    public boolean cancel() {
        // The successor's own cancel in turn cancels its successor, so the whole remaining chain
        // stops.
        if (this.task != null) {
            this.task.cancel();
        }
        if (this.taskTimer != null) {
            this.taskTimer.cancel();
        }
        return super.cancel();
    }

    @Override
    public void run() {
        this.wifiManager.startScan();
        // Schedule the next scan as a new task after the delay
        if (this.taskTimer == null) {
            this.taskTimer = new Timer();
        }
        // A TimerTask cannot be scheduled a second time, so each repeat needs a fresh instance
        // that shares this timer.
        this.task = new WifiScanTask(this.wifiManager);
        this.task.taskTimer = this.taskTimer;
        try {
            this.taskTimer.schedule(this.task, DELAY_BETWEEN_WIFI_SCAN);
        } catch (IllegalStateException e) {
            // cancel() stopped the shared timer while this scan ran: no next scan
        }
    }

    static {
        spawnedTasks = new HashSet();
        // 5000 ms, so a new scan starts about every five seconds after the previous run.
        DELAY_BETWEEN_WIFI_SCAN = 5000;
    }
}
