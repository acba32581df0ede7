package com.velberex.narodmon;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands each string widget list its rows; the intent carries the widget id.
 */
public class StringWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StringWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
