/*
 * Persists scheduled local notification texts with their due times in the ActiveAndroid
 * "Notifications" table and reads the texts back in time order. putNotification writes one row
 * inside a transaction, clear deletes every row, and getMessages lists messages sorted by
 * notifyAt. Equality and hashing use only the message text and notifyAt.
 */
package com.lanvanex.konect.sdk.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@AllArgsConstructor
@Builder
@Data
@Table(name = "Notifications")
public class NotificationModel extends Model {
    private static final String TAG = "NotificationModel";

    public NotificationModel() { }

    @Column(name = "message")
    String message;

    @Column(name = "notifyAt")
    Date notifyAt;

    /**
     * Returns false if saving throws; the transaction then ends without being marked successful,
     * so the insert is rolled back.
     */
    public static boolean putNotification(String message, Date date) {
        ActiveAndroid.beginTransaction();
        try {
            NotificationModel model = new NotificationModel();
            model.setMessage(message);
            model.setNotifyAt(date);
            model.save();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        return true;
    }

    public static void clear() {
        new Delete().from(NotificationModel.class).execute();
    }

    /**
     * A limit of zero or less means no limit; asc picks the oldest notifyAt first, otherwise the
     * newest first.
     */
    public static List<String> getMessages(int limit, boolean asc) {
        String sort = asc ? "notifyAt ASC" : "notifyAt DESC";
        From query = new Select().from(NotificationModel.class).orderBy(sort);
        if (limit > 0) {
            query = query.limit(limit);
        }
        List<NotificationModel> models = query.execute();
        List<String> messages = new ArrayList<>();
        for (NotificationModel model : models) {
            messages.add(model.getMessage());
        }
        return messages;
    }

    /**
     * Lets equals stay symmetric: both sides must accept the other as a NotificationModel.
     */
    public boolean canEqual(Object o) {
        return o instanceof NotificationModel;
    }

    /**
     * Compares message and notifyAt only, so two rows with different database IDs but equal
     * contents are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NotificationModel)) {
            return false;
        }
        NotificationModel other = (NotificationModel) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisMessage = getMessage();
        String otherMessage = other.getMessage();
        if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage)) {
            return false;
        }
        Date thisNotifyAt = getNotifyAt();
        Date otherNotifyAt = other.getNotifyAt();
        return thisNotifyAt == null ? otherNotifyAt == null : thisNotifyAt.equals(otherNotifyAt);
    }

    /**
     * Matches equals by hashing the same two fields; with both null the result is 31 * 31 = 961.
     */
    @Override
    public int hashCode() {
        String thisMessage = getMessage();
        int result = 31 + (thisMessage == null ? 0 : thisMessage.hashCode());
        Date thisNotifyAt = getNotifyAt();
        return result * 31 + (thisNotifyAt == null ? 0 : thisNotifyAt.hashCode());
    }
}
