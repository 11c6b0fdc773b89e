package com.tornerex.kidharhai;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tornerex.kidharhai.db.DatabaseManager;

/**
 * Home-screen widget with one SOS button. The button opens the SOS countdown, or, while no parent
 * is stored, home with the add-parent dialog carrying the SOS note.
 */
public class WidgetSOS extends AppWidgetProvider {

	public static final String WIDGET_SOS = "com.tornerex.kidharhai.WidgetSOS.WIDGET_SOS";
	public static final String ACTION_SOS = "com.tornerex.kidharhai.WidgetSOS.ACTION_SOS";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, WidgetSOS.class);
		intent.setAction(ACTION_SOS);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sos);
		views.setOnClickPendingIntent(R.id.btn_widget_sos, pIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (ACTION_SOS.equals(intent.getAction())) {
			Intent open;
			if (DatabaseManager.getInstance(context).countParents() > 0) {
				open = new Intent(context, SOSActivity.class);
			} else {
				open = new Intent(context, KidharHaiActivity.class);
				open.putExtra(WIDGET_SOS, true);
			}
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(open);
		}
	}
}
