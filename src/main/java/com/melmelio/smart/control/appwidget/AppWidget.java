/*
 * Runs the home-screen widget for this app. Each widget instance gets a title button that opens
 * AppWidgetActivity, plus on and off buttons that broadcast ACTION_APPWIDGET_TOGGLE back to this
 * provider with power state 1 or 0. onToggle hands the request to AppWidgetJobService and then
 * redraws that one widget. Per-widget settings live in AppWidgetActivity's preferences under keys
 * formatted with the widget id.
 */
package com.melmelio.smart.control.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melmelio.smart.control.R;

import java.util.Locale;

public class AppWidget extends AppWidgetProvider {

  public static final String ACTION_APPWIDGET_TOGGLE = "com.melmelio.smart.control.action.APPWIDGET_TOGGLE";
  public static final String EXTRA_POWER_STATE = "power_state";

  @Override
  public void onDeleted(Context pContext, int[] pAppWidgetIds) {
    SharedPreferences prefs = pContext.getSharedPreferences(AppWidgetActivity.PREFS_NAME, 0);
    // When the user deletes the widget, delete preferences associated with that widget
    for (int appWidgetId : pAppWidgetIds) {
      // The key patterns put the id in front; for id 42 this removes "42_title" and "42_devices".
      prefs.edit()
          .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_TITLE, appWidgetId))
          .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_DEVICES, appWidgetId))
          .apply();
    }
  }

  @Override
  public void onReceive(Context pContext, Intent pIntent) {
    // The superclass sends the standard widget broadcasts on to onUpdate and onDeleted; only the
    // custom toggle action is handled here.
    super.onReceive(pContext, pIntent);

    if (ACTION_APPWIDGET_TOGGLE.equals(pIntent.getAction())) {
      onToggle(pContext, pIntent);
    }
  }

  public void onToggle(Context pContext, Intent pIntent) {
    // A missing id falls back to 0, and a missing power state falls back to 1 (on).
    int appWidgetId = pIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    int powerState = pIntent.getIntExtra(EXTRA_POWER_STATE, 1);

    Intent serviceIntent = new Intent(pContext, AppWidgetJobService.class);
    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    serviceIntent.putExtra(EXTRA_POWER_STATE, powerState);

    AppWidgetJobService.enqueueWork(pContext, serviceIntent);

    // Redraws only the widget that was tapped, reusing the normal update path.
    onUpdate(pContext, AppWidgetManager.getInstance(pContext), new int[] { appWidgetId });
  }

  @Override
  public void onUpdate(Context pContext, AppWidgetManager pAppWidgetManager, int[] pAppWidgetIds) {
    // There may be multiple widgets active, so update all of them

    // get preferences
    SharedPreferences prefs = pContext.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);

    for (int appWidgetId : pAppWidgetIds) {
      // get widget title
      String appWidgetTitle =
          prefs.getString(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_TITLE, appWidgetId), "");

      // Construct the RemoteViews object
      RemoteViews views = new RemoteViews(pContext.getPackageName(), R.layout.appwidget);

      // Shows the saved title, or an empty label if the widget has never been configured.
      views.setTextViewText(R.id.button_settings, appWidgetTitle);

      // setup settings button
      Intent intent = new Intent(pContext, AppWidgetActivity.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      // Setting the intent's own URI as its data makes each intent differ per widget and per
      // action. Intent matching ignores extras, so without this the PendingIntents, which all use
      // request code 0 and FLAG_UPDATE_CURRENT, would replace each other's extras.
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      PendingIntent pendingIntent = PendingIntent.getActivity(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.button_settings, pendingIntent);

      // setup on button
      intent = new Intent(pContext, AppWidget.class);
      intent.setAction(ACTION_APPWIDGET_TOGGLE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      intent.putExtra(EXTRA_POWER_STATE, 1);
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      pendingIntent = PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.button_on, pendingIntent);

      // setup off button
      intent = new Intent(pContext, AppWidget.class);
      intent.setAction(ACTION_APPWIDGET_TOGGLE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      intent.putExtra(EXTRA_POWER_STATE, 0);
      intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
      pendingIntent = PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.button_off, pendingIntent);

      // update widget
      pAppWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
}
