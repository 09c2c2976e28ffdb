package com.evtetor.vvm.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the contacts. On a change the messages take the contacts' names again through
 * {@link UpdateMessageContactsService}.
 */
public class ContactsContentObserver extends ContentObserver {

    private final Context context;

    public ContactsContentObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        context.startService(new Intent(context, UpdateMessageContactsService.class));
    }
}
