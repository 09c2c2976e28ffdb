/*
 * Exercises the messages and greetings content provider only through the application's
 * ContentResolver, using the URIs that the sync and the screens use. setUp writes one audio file,
 * and every message and greeting row in a test points its _data at that file. Rows go in through
 * the summary, plain and bulk URIs. The tests then read them back through filtered views, folder
 * counts, a sequence, a file URI and change notifications, and check that deletes and failed
 * batches leave the data consistent.
 */
package com.evtetor.vvm;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evtetor.vvm.provider.Greetings;
import com.evtetor.vvm.provider.Messages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** The provider's URIs that the sync and the screens use. */
@RunWith(RobolectricTestRunner.class)
public class MessagesProviderTest {

    /**
     * Resolver of the Robolectric application, which reaches the app's registered provider.
     */
    private ContentResolver resolver;
    private File audio;

    /**
     * Writes TestPhone.AUDIO to "a_1" in the app's files directory before each test.
     */
    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a_1");
        FileOutputStream out = new FileOutputStream(audio);
        out.write(TestPhone.AUDIO);
        out.close();
    }

    /**
     * Inserts one message through the summary URI with the given _id. msg_date is 1000 times the
     * id, so id 7 gets 7000. Every message row uses the shared audio file, an "audio/amr" type and
     * a 12000 duration.
     */
    private Uri insert(long id, String from, int seen) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("msg_from", from);
        values.put("msg_date", 1000L * id);
        values.put("is_seen", seen);
        values.put("_data", audio.getAbsolutePath());
        values.put("mimetype", "audio/amr");
        values.put("duration", 12000L);
        return resolver.insert(Messages.CONTENT_SUMMARY_URI, values);
    }

    /**
     * Returns the number of rows the URI yields for the selection and closes the cursor.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void summaryInsertStoresTheMessageWithItsAttachment() {
        Uri uri = insert(7, "0612345678", 0);
        // The returned URI is the summary URI with the supplied _id appended, here .../7, so the
        // provider keeps the caller's id.
        assertEquals(ContentUris.withAppendedId(Messages.CONTENT_SUMMARY_URI, 7), uri);

        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(7, c.getLong(c.getColumnIndex("_id")));
        assertEquals("0612345678", c.getString(c.getColumnIndex("msg_from")));
        assertEquals(12000, c.getLong(c.getColumnIndex("duration")));
        assertEquals(audio.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
        // A non-null attachment_id shows the summary insert also created an attachment row for the
        // _data file.
        assertFalse(c.isNull(c.getColumnIndex("attachment_id")));
        c.close();
    }

    @Test
    public void unseenAndDeletedViewsFollowTheFlags() {
        // Row 1 stays unseen and row 2 is seen and then flagged deleted. The unseen view then
        // counts 1 and the deleted view 1, while the summary counts 1 and the plain URI counts
        // both rows.
        insert(1, "0611111111", 0);
        insert(2, "0622222222", 1);
        ContentValues deleted = new ContentValues();
        deleted.put("is_deleted", 1);
        resolver.update(ContentUris.withAppendedId(Messages.CONTENT_URI, 2), deleted, null, null);

        assertEquals(1, count(Messages.CONTENT_UNSEEN_URI, null));
        assertEquals(1, count(Messages.CONTENT_DELETED_URI, null));
        assertEquals(1, count(Messages.CONTENT_SUMMARY_URI, null));
        assertEquals(2, count(Messages.CONTENT_URI, null));
    }

    @Test
    public void sequenceGivesANewNumberEachTime() {
        // Each query of the sequence URI returns a new value in column 0, one higher than the
        // last: if the first is n, the second is n + 1.
        Cursor first = resolver.query(Messages.Sequence.CONTENT_URI, null, null, null, null);
        first.moveToFirst();
        Cursor second = resolver.query(Messages.Sequence.CONTENT_URI, null, null, null, null);
        second.moveToFirst();
        assertEquals(first.getLong(0) + 1, second.getLong(0));
        first.close();
        second.close();
    }

    @Test
    public void fileUriDescribesAndOpensTheAudio() throws Exception {
        insert(3, "0633333333", 0);
        // The file URI takes the message id. Querying it reports the audio's byte count as "size"
        // and the row's mimetype as "type", and opening it streams those bytes.
        Uri file = ContentUris.withAppendedId(Messages.CONTENT_FILE_URI, 3);
        Cursor c = resolver.query(file, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(TestPhone.AUDIO.length, c.getLong(c.getColumnIndex("size")));
        assertEquals("audio/amr", c.getString(c.getColumnIndex("type")));
        c.close();
        InputStream in = resolver.openInputStream(file);
        byte[] read = new byte[TestPhone.AUDIO.length];
        // A single read is expected to fill the whole buffer.
        assertEquals(read.length, in.read(read));
        in.close();
        assertArrayEquals(TestPhone.AUDIO, read);
    }

    @Test
    public void aPendingUpdateIsAnnouncedToTheSync() {
        insert(4, "0644444444", 0);
        // A one-element array lets the anonymous observer set a flag that the test reads
        // afterwards.
        final boolean[] announced = { false };
        // With notifyForDescendants false, the observer hears only changes announced on the
        // pending-update URI itself.
        resolver.registerContentObserver(Messages.CONTENT_PENDING_UPDATE_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                announced[0] = true;
            }
        });
        ContentValues quiet = new ContentValues();
        quiet.put("is_seen", 1);
        // Changing only is_seen must not notify the pending-update URI; the looper is idled so any
        // notification would be delivered before the check.
        resolver.update(Messages.CONTENT_URI, quiet, "_id=4", null);
        ShadowLooper.idleMainLooper();
        assertFalse(announced[0]);

        ContentValues pending = new ContentValues();
        pending.put("is_seen", 1);
        pending.put("has_update", 1);
        // Setting has_update in the same update is what makes the provider notify the
        // pending-update URI.
        resolver.update(Messages.CONTENT_URI, pending, "_id=4", null);
        ShadowLooper.idleMainLooper();
        assertTrue(announced[0]);
    }

    @Test
    public void foldersAreFoundByIdAndByTheirColumns() {
        // Folder 2 is looked up by id and its _key is "DELETED".
        Cursor byId = resolver.query(ContentUris.withAppendedId(Messages.Folders.CONTENT_URI, 2),
                new String[] { "_id", "_key" }, null, null, null);
        assertTrue(byId.moveToFirst());
        assertEquals("DELETED", byId.getString(1));
        byId.close();

        insert(6, "0666666666", 0);
        ContentValues saved = new ContentValues();
        saved.put("folder_id", 1);
        // Message 6 is moved into folder 1. The folder query restricted to _id=1 then reports a
        // _count of 1.
        resolver.update(Messages.CONTENT_URI, saved, "_id=6", null);
        Cursor counted = resolver.query(Messages.Folders.CONTENT_URI, null, "folder_name_id IS NOT NULL AND _id=1",
                null, null);
        assertTrue(counted.moveToFirst());
        assertEquals(1, counted.getInt(counted.getColumnIndex("_count")));
        counted.close();
    }

    @Test
    public void aBatchWithARowThatFailsStoresNothing() {
        ContentValues first = new ContentValues();
        first.put("_id", 8);
        first.put("msg_from", "0688888888");
        // A copy with the same _id 8, so the second insert of the batch conflicts with the first.
        ContentValues again = new ContentValues(first);
        // bulkInsert returns 0 and the table stays empty, so the whole batch is undone and not
        // only the duplicate.
        assertEquals(0, resolver.bulkInsert(Messages.CONTENT_URI, new ContentValues[] { first, again }));
        assertEquals(0, count(Messages.CONTENT_URI, null));
    }

    @Test
    public void aStoredGreetingAndItsAudioAreFoundUnderTheUrisReturned() {
        ContentValues greeting = new ContentValues();
        greeting.put("grt_name", "Holiday");
        greeting.put("_data", audio.getAbsolutePath());
        Uri stored = resolver.insert(Greetings.CONTENT_SUMMARY_URI, greeting);
        // Stripping the trailing "/<digits>" shows that a greeting inserted through the summary
        // URI comes back as CONTENT_URI plus its new id.
        assertEquals(Greetings.CONTENT_URI, Uri.parse(stored.toString().replaceAll("/\\d+$", "")));
        Cursor c = resolver.query(stored, new String[] { "grt_name" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Holiday", c.getString(0));
        c.close();

        ContentValues attachment = new ContentValues();
        // The greeting attachment is linked by the id parsed from the greeting URI and is inserted
        // through a literal content URI string.
        attachment.put("grt_id", ContentUris.parseId(stored));
        attachment.put("_data", audio.getAbsolutePath());
        Uri file = resolver.insert(Uri.parse("content://nl.prirotor.vvm/grt_attachment"), attachment);
        c = resolver.query(file, new String[] { "_data" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(audio.getAbsolutePath(), c.getString(0));
        c.close();
    }

    @Test
    public void deletingAMessageRemovesItsAudioFile() {
        insert(5, "0655555555", 0);
        // The delete reports one row, and the audio file is gone afterwards. All rows of this test
        // share that file.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(Messages.CONTENT_URI, 5), null, null));
        assertEquals(0, count(Messages.CONTENT_URI, null));
        assertFalse(audio.exists());
    }
}
