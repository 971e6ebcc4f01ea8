/*
 * Location service that works by broadcast. On Android O and later, onCreate puts the service in
 * the foreground; on every version it then registers getLocationReceiver. Both onStartCommand and
 * each matching broadcast call locate. locate picks the freshest cached fix or asks for one
 * update, and geocode resolves the fix on a new thread and broadcasts either the address or an
 * error. onDestroy unregisters the receiver, so the receiver lives exactly as long as the service.
 */
package com.belrenex.wardrobe.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.belrenex.wardrobe.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Locates the device on start and on every "com.msg.broadcast.getlocation" broadcast, and answers with
 * "com.msg.broadcast.refreshlocationinfo" (province, city, address) or "com.msg.broadcast.locationError".
 */
public class BackgroundService extends Service {

    /**
     * Channel id. Creating a channel whose id already exists reuses that channel, so the call in
     * every onCreate adds no duplicates.
     */
    private static final String CHANNEL_ID = "wardrobe_location";

    private BroadcastReceiver getLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            locate();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "定位服务",
                    NotificationManager.IMPORTANCE_LOW));
            // This runs only on O and later, where a notification needs a channel. The
            // notification is posted under id 1 while the service stays in the foreground.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("正在获取位置信息")
                    .build());
        }
        // Registered once per service instance. Each broadcast then triggers a fresh locate.
        registerReceiver(getLocationReceiver, new IntentFilter("com.msg.broadcast.getlocation"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locate();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(getLocationReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses the newest last known location of the enabled providers, or asks one provider for a single update.
     */
    private void locate() {
        // Either fine or coarse permission is enough. With neither, listeners get the error
        // broadcast at once and no provider is queried.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendBroadcast(new Intent("com.msg.broadcast.locationError"));
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to providers that are currently enabled.
        List<String> providers = locationManager.getProviders(true);
        Location best = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the newest fix by timestamp. For example, gps last fixed at t=100 and network
            // at t=250 gives network.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            geocode(best);
        } else if (!providers.isEmpty()) {
            // With no cached fix, only the first enabled provider is asked, for one update
            // delivered on the main looper. No timeout is set here, so if that provider never
            // reports, no broadcast follows.
            locationManager.requestSingleUpdate(providers.get(0), new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    geocode(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } else {
            // This branch is reached only when no provider is enabled at all.
            sendBroadcast(new Intent("com.msg.broadcast.locationError"));
        }
    }

    /**
     * Turns the location into an address off the main thread (Geocoder blocks) and broadcasts it.
     */
    private void geocode(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as the error intent and is replaced only when an address is found. An
                // IOException, a null list or an empty list therefore all broadcast locationError.
                Intent intent = new Intent("com.msg.broadcast.locationError");
                try {
                    // Locale.CHINA sets the language of the returned names, and at most one result
                    // is requested.
                    List<Address> addresses = new Geocoder(BackgroundService.this, Locale.CHINA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        intent = new Intent("com.msg.broadcast.refreshlocationinfo");
                        intent.putExtra("province", address.getAdminArea());
                        intent.putExtra("city", address.getLocality());
                        intent.putExtra("address", address.getAddressLine(0));
                    }
                } catch (IOException e) {
                    Log.e("wardrobe", "geocode " + e.getLocalizedMessage());
                }
                sendBroadcast(intent);
            }
        }).start();
    }
}
