/*
 * Inserts one chat-message row through the app's content provider and reads it back by its chat
 * id. It then plays an app upgrade in a new process and checks that the row is still there. The
 * helper is closed, the package's versionCode is raised, and the helper's static instance is
 * cleared, so the next getInstance builds a fresh helper over the stored database.
 */
package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.databases.AppDbHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AppContentProviderTest extends AppTestBase {

    @Test
    public void storesAndReturnsAChatRow() {
        ContentValues values = new ContentValues();
        values.put("group_or_chat_id", 919800000001L);
        values.put("message_id", "m-1");
        values.put("message", "hello");
        values.put("message_status", 4);
        values.put("conversation_type", 0);
        values.put("message_type", 1);
        values.put("time_sent_received", 1000L);
        values.put("chat_type", "chat");
        app.getContentResolver().insert(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, values);

        Cursor cursor = app.getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                new String[] { "message", "message_status" }, "group_or_chat_id = ?",
                new String[] { "919800000001" }, null);
        // The cursor must be moved to its first row before getString and getInt can read columns 0
        // and 1, which follow the projection's order.
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals("hello", cursor.getString(0));
        assertEquals(4, cursor.getInt(1));
        cursor.close();

        // an app update (a higher versionCode) and a new process keep the stored chats
        AppDbHelper.getInstance(app).close();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // Clearing the static field makes getInstance construct a new helper, as a restarted
        // process would, instead of returning the one just closed.
        ReflectionHelpers.setStaticField(AppDbHelper.class, "sAppDbHelper", null);
        // Reads the table directly with SQL rather than through the provider, so the check rests
        // on the database file the new helper opened.
        cursor = AppDbHelper.getInstance(app).fetchQuery(
                "SELECT message FROM chat_one_to_one WHERE group_or_chat_id = ?", new String[] { "919800000001" });
        assertEquals(1, cursor.getCount());
        assertEquals("hello", cursor.getString(0));
        cursor.close();
    }
}
