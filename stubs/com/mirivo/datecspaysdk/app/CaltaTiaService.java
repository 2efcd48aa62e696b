/*
 * Stand-in for the pay SDK's pinpad service: there is no pinpad device here. It hands each
 * request (the extras CaltaTiaTransaction.startService puts in the intent) to the stand-in
 * Pinpad, which answers through the "receiver" ResultReceiver.
 */
package com.mirivo.datecspaysdk.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.mirivo.datecspaysdk.Pinpad;

public class CaltaTiaService extends Service {
    private static final Pinpad pinpad = new Pinpad();

    public static Pinpad getPinpad() {
        return pinpad;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            ResultReceiver receiver = intent.getParcelableExtra("receiver");
            pinpad.process(intent.getExtras(), receiver);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
