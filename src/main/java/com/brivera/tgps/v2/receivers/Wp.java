/*
 * Home-screen widget provider that renders the current GPS fix into the wp layout: coordinates,
 * speed with bearing and, while running method 3 follows a track, a total string from TTT.
 * onEnabled and onUpdate both build the views with BuildViews and push them to every placed
 * instance of this provider. BuildViews reads the shared static state in GpsInformation.Current
 * and Running, so the widget shows whatever those hold at call time. The other overrides only
 * delegate to the base class.
 */
package com.brivera.tgps.v2.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.gps.GpsInformation;
import com.brivera.tgps.v2.gps.Running;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.views.TTT;

public class Wp extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        RemoteViews remoteViews= BuildViews(context);
        // A ComponentName for the provider class targets all of its widgets, so one call updates
        // every placed instance.
        ComponentName watchWidget = new ComponentName(context, Wp.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Строит содержимое виджета из текущих данных GPS.
     */
    public static RemoteViews BuildViews(Context context)
    {
        String package_name = context.getPackageName();
        RemoteViews r = new RemoteViews(package_name, R.layout.wp);
        // Цвет текста
        r.setTextColor(R.id.r_xyz, Color.WHITE);
        // Картинка
        r.setImageViewResource(R.id.r_image, R.drawable.satellite);
        // Координаты
        r.setTextViewText(R.id.r_xyz, GpsInformation.Current.p.ToString(false, true, '-'));
        // Скорость и курс
        String tsc=String.format("%s %.0f\u00B0", GpsInformation.Current.p.speed.ToStringForView(-1), Float.valueOf(GpsInformation.Current.p.Bearing));
        // tsc is the speed text followed by the bearing rounded to whole degrees by %.0f, e.g. a
        // bearing of 87.6 gives "88°" after the speed.
        r.setTextViewText(R.id.r_tsc, tsc);

        // Статус трека
        String totalText="";
        // Clears r_g1 first, so the field stays empty unless the track branch below fills it.
        r.setTextViewText(R.id.r_g1, totalText);
        // Only method 3 with a track whose cpos is still below the size of w fills the total; once
        // cpos reaches the end of w, the field stays blank.
        if(Running.RunningMethod==3
                && Running.RunningTrack!=null
                && Running.RunningTrack.cpos< Running.RunningTrack.w.size())
        {
            WAYPOINT wx= GpsInformation.Current.p;
            totalText= String.format("%s",
                    TTT.GetStringForTotal(wx));
            r.setTextViewText(R.id.r_g1, totalText);
        }

        return r;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // appWidgetIds is not used; all instances are refreshed through the provider's
        // ComponentName.
        RemoteViews remoteViews= BuildViews(context);
        ComponentName watchWidget = new ComponentName( context, Wp.class );
        appWidgetManager.updateAppWidget(watchWidget, remoteViews );
    }

}
