/*
 * Handles proximity broadcasts that carry the extras "entering", "n" and "track_noti". For a named
 * point it finds the alarm and notifies by its Type: 0 on both entering and leaving, 1 on entering
 * only, 2 on leaving only. It then disables alerts for that point after entering for type 1, or
 * after leaving for any other type. Separately, a track flag of 1 on entering resets
 * Running.PlayTerm to 0.
 */
package com.brivera.tgps.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivera.tgps.v2.acts.Act_Main;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.util.Func;

public class WpProximity extends BroadcastReceiver {
    /**
     * Переопределяем из BroadcastReceiver
     * <p>
     * Обрабатываем оповещения о приближении к точке
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null) return;
        Bundle extras = intent.getExtras();
        if(extras==null) return;
        // getBoolean yields false when the key is absent, so a missing flag counts as leaving.
        boolean Entering = extras.getBoolean("entering");
        String name=extras.getString("n");
        if(name!=null)
        {
            // Отправим соответствующее сообщение
            Act_Main.WAYPOINTPROXIMITYALARM alarm= Func.FindProximityAlarmByName(name);
            // With no alarm of that name nothing is notified or disabled, but the track check
            // below still runs.
            if(alarm!=null)
            {
                if(alarm.Type==0)
                {
                    Func.Notify(context, name);
                }
                if(alarm.Type==1)
                {
                    if(Entering==true)
                    {
                        Func.Notify(context, name);
                    }
                }
                if(alarm.Type==2)
                {
                    if(Entering==false)
                    {
                        Func.Notify(context, name);
                    }
                }
                // Отключаем оповещения о приближении для этой точки
                // (after the type's last event: entering for type 1, leaving for types 0 and 2)
                if (Entering == (alarm.Type == 1)) GpsInformation.DisableAllProximityAlerts(name);
            }
        }
        // Событие на трек
        int IsTrackNotification= extras.getInt("track_noti");
        // getInt yields 0 for a missing key, so only an explicit 1 counts; this runs whether or
        // not "n" was present.
        if(IsTrackNotification==1)
        {
            if (Entering==true) {
                Running.PlayTerm=0;
            }
        }
    }
}
