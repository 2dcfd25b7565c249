package com.brivera.tgps.v2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.util.Func;

/**
 * Shows the low-battery message and, while recording, starts a new track segment.
 */
public class UrgentStatus extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Проверяем контекст и наличие данных
        if(context==null || intent==null) return;

        // Сообщение о низком заряде батареи
        Func.Msg(context, context.getString(R.string.battery_low) );

        // При записи трека начинаем новый сегмент
        if(Running.RunningMethod==1 || Running.RunningMethod==2)
        {
            // Only RunningMethod 1 or 2 split; other methods only get the message.
            Running.BeginSplit(context);
        }
    }
}
