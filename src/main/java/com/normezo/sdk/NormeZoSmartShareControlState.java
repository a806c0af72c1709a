/*
 * Tracks one share prompt, of the dialog or bar type. Every change of state is written as a new
 * database row rather than an update. The constructor starts in state NONE with a fresh
 * internalId. markAsTriggeredInDB, changeState, onChannelSelected and
 * onViewAllShareChannelsSelected each queue a Runnable on the NormeZoCore executor. That Runnable
 * sets the fields and calls insertNewStateToDB, so the fields change only after the queued task
 * runs. The static methods read a session's rows back page by page, and mark or delete rows by
 * dbId inside one transaction. Parcelable support writes and reads the fields in one fixed order.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class NormeZoSmartShareControlState implements Parcelable {

    /**
     * These type codes are stored in insert column 13 and passed to generateLongUrlForSharing.
     */
    static final byte SMART_SHARE_CONTROL_STATE_DIALOG_TYPE = 1;
    static final byte SMART_SHARE_CONTROL_STATE_BAR_TYPE = 2;

    /**
     * dbId is the row id. Only populateFromCursor and the Parcel constructor set it, so a new
     * instance keeps 0. markAsSent and delete use it as their row key.
     */
    private long dbId;
    private String internalId;
    private String userGeneratedId;
    private byte type;
    private long triggerTimestamp;
    private long stateTimestamp;
    private NormeZoGeneralCons.NormeZoSmartShareState state;
    private String sessionId;
    private NormeZoPage triggeredPage;
    private String triggeredPackageName;
    private String url;
    private long msgId;
    private long[] hashtagIds;
    private NormeZoAdvancedListener.NormeZoEventTypes selectedChannel;
    private String openedDialogFromSmartShareBarInternalId;

    /**
     * internalId is always newly generated. userGeneratedId is contextSimpleName when that is
     * non-empty. Otherwise it is derived from the context's class name, or is random when the
     * context is null.
     */
    NormeZoSmartShareControlState(final String sessionId, final String contextSimpleName, final Context context, final byte type) {
        this.sessionId = sessionId;
        this.internalId = NormeZoUtils.generateId();
        this.state = NormeZoGeneralCons.NormeZoSmartShareState.NONE;
        this.selectedChannel = null;
        this.triggerTimestamp = 0;
        this.stateTimestamp = 0;
        this.triggeredPage = null;
        this.triggeredPackageName = null;
        this.url = null;
        this.selectedChannel = null;
        this.hashtagIds = null;
        this.msgId = 0;
        this.type = type;
        this.openedDialogFromSmartShareBarInternalId = null;
        if (TextUtils.isEmpty(contextSimpleName)) {
            this.userGeneratedId = generateUniqueId(context);
        } else {
            this.userGeneratedId = contextSimpleName;
        }
    }

    /**
     * The page is resolved on the calling thread. With no context it falls back to the current
     * activity ref, and that page may be null. The field writes and the insert then run on the
     * NormeZoCore executor.
     */
    void markAsTriggeredInDB(final Context context) {
        final NormeZoPage finalPage;

        // The page is worked out before the Runnable is queued, so it reflects the caller's
        // context or the current activity at call time.
        if (null==context) {
            final NormeZoActivityRef<Activity> activityRef =
                    NormeZoCore.getInstance().getCurrentActivityRef();
            finalPage = (null==activityRef) ? null : activityRef.getPage();

        } else {
            finalPage = new NormeZoPage(context.getClass());
        }

        NormeZoCore.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The two timestamps come from separate clock reads and may differ slightly.
                triggerTimestamp = NormeZoUtils.getCurrentTime();
                stateTimestamp = NormeZoUtils.getCurrentTime();
                // The state is reset to NONE, so the inserted row marks the trigger itself and not
                // a later choice.
                state = NormeZoGeneralCons.NormeZoSmartShareState.NONE;
                triggeredPage = finalPage;

                insertNewStateToDB();
            }
        });
    }

    /**
     * Binds 14 parameters by position into INSERT_STATE, so any reordering of these binds must
     * match that query. It is called only from executor Runnables, after they set the fields. Any
     * failure is logged and the row is simply not written.
     */
    private void insertNewStateToDB() {
        SQLiteStatement statement = null;

        try {
            statement = NormeZoDbHelper.getInstance()
                    .getDatabase().compileStatement(NormeZoSqlQueries.INSERT_STATE);

            statement.bindString(1, this.sessionId);
            statement.bindString(2, this.internalId);
            statement.bindString(3, this.userGeneratedId);
            statement.bindLong(4, this.triggerTimestamp);
            statement.bindLong(5, this.state.getId());

            if (null==this.triggeredPage) {
                statement.bindNull(6);
            } else {
                statement.bindString(6, this.triggeredPage.getValue());
            }
            statement.bindLong(7, this.stateTimestamp);

            // The channel columns 8 to 12 are filled only for CHANNEL_CHOSEN. For every other
            // state they are bound as NULL.
            if (NormeZoGeneralCons.NormeZoSmartShareState.CHANNEL_CHOSEN.equals(this.state)) {
                if (TextUtils.isEmpty(this.triggeredPackageName)) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, this.triggeredPackageName);
                }

                // For CHANNEL_CHOSEN, selectedChannel comes from the configuration. If that is
                // null, getId throws, the catch logs it, and no row is inserted.
                statement.bindLong(9, this.selectedChannel.getId());
                if (TextUtils.isEmpty(this.url)) {
                    statement.bindNull(10);

                } else {
                    statement.bindString(10, this.url);
                }

                statement.bindLong(11, this.msgId);

                // Both a null array and an empty array are stored as NULL. A non-empty array whose
                // text form comes out empty is also stored as NULL.
                if (null==this.hashtagIds || 0==this.hashtagIds.length) {
                    statement.bindNull(12);

                } else {
                    final String hashtagsText = NormeZoUtils.longArrayToString(this.hashtagIds);

                    if (TextUtils.isEmpty(hashtagsText)) {
                        statement.bindNull(12);

                    } else {
                        statement.bindString(12, hashtagsText);
                    }
                }
            } else {
                statement.bindNull(8);
                statement.bindNull(9);
                statement.bindNull(10);
                statement.bindNull(11);
                statement.bindNull(12);
            }

            statement.bindLong(13, this.type);

            if (TextUtils.isEmpty(this.openedDialogFromSmartShareBarInternalId)) {
                statement.bindNull(14);

            } else {
                statement.bindString(14, this.openedDialogFromSmartShareBarInternalId);
            }

            NormeZoDbHelper.getInstance().executeInsert(statement);

        } catch (final Throwable t) {
            NormeZoLogger.innerErrorLog(t);

        } finally {
            // Runs on success and on failure alike, so the compiled statement is released either
            // way.
            NormeZoDbHelper.getInstance().closeStatement(statement);
        }
    }

    /**
     * Records the state with all channel data cleared. CHANNEL_CHOSEN needs a configuration, so it
     * belongs to onChannelSelected.
     */
    public void changeState(final NormeZoGeneralCons.NormeZoSmartShareState state) {
        changeStateInDB(state, null, null, null);
    }

    /**
     * Returns the share text, or null when no URL can be built. The server short URL is tried
     * first, then a long URL built from internalId, triggerTimestamp and type. When both are
     * empty, no state is recorded.
     */
    public String onChannelSelected(final NormeZoConfiguration.NormeZoSmartShareItemConfiguration configuration) {
        String text = null;

        final String shortUrl = configuration.generateServerSideShortUrlForSharing();
        String url = shortUrl;

        if (TextUtils.isEmpty(url)) {
            // triggerTimestamp is read here on the calling thread. It stays 0 until the Runnable
            // queued by markAsTriggeredInDB has run.
            url = configuration.generateLongUrlForSharing(this.internalId, this.triggerTimestamp,
                this.type);
        }

        if (TextUtils.isEmpty(url)) {
            text = null;

        } else {
            final NormeZoUtils.NormeZoShareMsgResult result =
                NormeZoUtils.buildShareMessage(configuration.getMsg(), url,
                    configuration.isDefaultMsg, null);

            text = result.text;

            // only the server-side short url is stored with the state
            changeStateInDB(NormeZoGeneralCons.NormeZoSmartShareState.CHANNEL_CHOSEN,
                    configuration, shortUrl, null);
        }

        return text;
    }

    /**
     * The given id is stored in column 14 with the VIEW_ALL_CHANNELS_CLICKED row.
     */
    public void onViewAllShareChannelsSelected(final String normezoOpenedDialogGeneratedId) {
        changeStateInDB(NormeZoGeneralCons.NormeZoSmartShareState.VIEW_ALL_CHANNELS_CLICKED,
                null, null, normezoOpenedDialogGeneratedId);
    }

    /**
     * All field writes happen inside the queued Runnable. A getter called right after this method
     * may still return the previous values.
     */
    private void changeStateInDB(final NormeZoGeneralCons.NormeZoSmartShareState newState,
                                 final NormeZoConfiguration.NormeZoSmartShareItemConfiguration configuration,
                                 final String url, final String normezoOpenedDialogGeneratedId) {
        NormeZoCore.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                state = newState;
                stateTimestamp = NormeZoUtils.getCurrentTime();
                // The session id is refreshed on each change, so a later row can carry a different
                // session than the one given at construction.
                sessionId = NormeZoCore.getInstance().getSessionId();

                if (NormeZoGeneralCons.NormeZoSmartShareState.CHANNEL_CHOSEN.equals(state)) {
                    selectedChannel = configuration.getChannelType();
                    triggeredPackageName = configuration.getPackageToActivate();
                    NormeZoSmartShareControlState.this.url = url;
                    hashtagIds = configuration.getHashtagsIds();
                    msgId = configuration.getMsgId();

                } else {
                    selectedChannel = null;
                    triggeredPackageName = null;
                    NormeZoSmartShareControlState.this.url = null;
                    hashtagIds = null;
                    msgId = 0;
                }

                // This is assigned on every change, so a change made without an id stores NULL in
                // column 14.
                openedDialogFromSmartShareBarInternalId = normezoOpenedDialogGeneratedId;

                insertNewStateToDB();
            }
        });
    }

    private String generateUniqueId(final Context callingContext) {
        return (null==callingContext)
            ? NormeZoUtils.generateId()
            : NormeZoUtils.generateIdFromName(callingContext.getClass().getName());
    }

    String getInternalId() {
        return this.internalId;
    }

    long getTriggerTimestamp() {
        return this.triggerTimestamp;
    }
    long getStateTimestamp() { return this.stateTimestamp; }

    NormeZoGeneralCons.NormeZoSmartShareState getState() {
        return this.state;
    }

    String getSessionId() {
        return this.sessionId;
    }

    NormeZoAdvancedListener.NormeZoEventTypes getSelectedChannel() {
        return this.selectedChannel;
    }

    NormeZoPage getTriggeredPage() {
        return this.triggeredPage;
    }

    /**
     * Returns the id given on creation, or one generated from the calling context's class name.
     */
    public String getUserGeneratedId() {
        return userGeneratedId;
    }

    String getTriggeredPackageName() {
        return this.triggeredPackageName;
    }

    String getUrl() {
        return this.url;
    }

    long getMsgId() {
        return msgId;
    }

    long[] getHashtagIds() {
        return hashtagIds;
    }

    byte getType() {
        return type;
    }

    String getOpenedDialogFromSmartShareBarInternalId() {
        return openedDialogFromSmartShareBarInternalId;
    }

    /**
     * Reads one page of a session's rows. It returns an empty array when there are no rows, and
     * null on any error. A null offset or limit throws at toString, which is caught, so that case
     * also returns null.
     */
    static NormeZoSmartShareControlState[] onAnalyticsLoadForSession(final String sessionId,
                                                        final Integer offset, final Integer limit) {
        NormeZoSmartShareControlState[] states = null;

        Cursor cursor = null;

        try {
            cursor = NormeZoDbHelper.getInstance().getDatabase()
                    .rawQuery(NormeZoSqlQueries.SELECT_STATES_FOR_SESSION,
                            new String[] {sessionId, offset.toString(), limit.toString()});

            if (null!=cursor && 0<cursor.getCount()) {
                int counter = 0;

                cursor.moveToFirst();
                // The array is sized from getCount, and the loop fills one slot per row, from
                // moveToFirst until isAfterLast.
                states = new NormeZoSmartShareControlState[cursor.getCount()];

                while (!cursor.isAfterLast()) {
                    states[counter++] = NormeZoSmartShareControlState.populateFromCursor(cursor);
                    cursor.moveToNext();
                }
            } else {
                states = new NormeZoSmartShareControlState[0];
            }
        } catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);
            states = null;
        } finally {
            NormeZoDbHelper.closeCursor(cursor);
        }

        return states;
    }

    /**
     * Each cursor index k reads the value that insertNewStateToDB binds at parameter k, with index
     * 0 holding dbId.
     */
    private static NormeZoSmartShareControlState populateFromCursor(final Cursor mCursor) {
        // The context is null, so a stored userGeneratedId that is empty is replaced by a newly
        // generated random id. The internalId made by the constructor is overwritten just below.
        final NormeZoSmartShareControlState normeZoSmartShareControlState =
                new NormeZoSmartShareControlState(NormeZoDbHelper.getString(mCursor, 1),
                        NormeZoDbHelper.getString(mCursor, 3), null,
                        NormeZoDbHelper.getByte(mCursor, 13));

        normeZoSmartShareControlState.dbId = NormeZoDbHelper.getLong(mCursor, 0);
        normeZoSmartShareControlState.internalId = NormeZoDbHelper.getString(mCursor, 2);
        normeZoSmartShareControlState.triggerTimestamp = NormeZoDbHelper.getLong(mCursor, 4);
        normeZoSmartShareControlState.state = NormeZoGeneralCons.NormeZoSmartShareState
                .getById((byte) NormeZoDbHelper.getInt(mCursor, 5));

        normeZoSmartShareControlState.triggeredPage =
                ( null==NormeZoDbHelper.getString(mCursor, 6) )
                ? null
                : new NormeZoPage(NormeZoDbHelper.getString(mCursor, 6));
        normeZoSmartShareControlState.stateTimestamp = NormeZoDbHelper.getLong(mCursor, 7);
        normeZoSmartShareControlState.triggeredPackageName = NormeZoDbHelper.getString(mCursor, 8);

        final int channelId = NormeZoDbHelper.getInt(mCursor, 9);

        // Any channel id that isValidType rejects leaves selectedChannel null.
        if (NormeZoAdvancedListener.NormeZoEventTypes.isValidType(channelId)) {
            normeZoSmartShareControlState.selectedChannel =
                    NormeZoAdvancedListener.NormeZoEventTypes.getById(channelId);

        } else {
            normeZoSmartShareControlState.selectedChannel = null;
        }

        normeZoSmartShareControlState.url = NormeZoDbHelper.getString(mCursor, 10);
        normeZoSmartShareControlState.msgId = NormeZoDbHelper.getLong(mCursor, 11);
        normeZoSmartShareControlState.hashtagIds = NormeZoUtils.parseLongArray(
                        NormeZoDbHelper.getString(mCursor, 12));
        normeZoSmartShareControlState.openedDialogFromSmartShareBarInternalId =
                NormeZoDbHelper.getString(mCursor, 14);

        return normeZoSmartShareControlState;
    }

    /**
     * Marks each event's row as sent within one transaction. If any step throws, endTransaction
     * runs without setTransactionSuccessful, so every update in the batch is rolled back. The
     * error is only logged. Null or empty input does nothing.
     */
    static void markAsSent(final NormeZoSmartShareControlState[] events) {
        SQLiteStatement statement = null;

        try {
            if (null == events || 0 == events.length) {
                return;
            }

            NormeZoDbHelper.getInstance().getDatabase().beginTransaction();

            try {
                statement = NormeZoDbHelper.getInstance()
                        .getDatabase().compileStatement(NormeZoSqlQueries.UPDATE_SENT);

                for (NormeZoSmartShareControlState event : events) {
                    statement.bindLong(1, event.dbId);
                    NormeZoDbHelper.getInstance().executeStatement(statement, 1);
                    statement.clearBindings();
                }
                NormeZoDbHelper.getInstance().getDatabase().setTransactionSuccessful();

            } finally {
                NormeZoDbHelper.getInstance().getDatabase().endTransaction();
            }

        } catch (Throwable t) {
            NormeZoLogger.innerErrorLog(t);

        } finally {
            NormeZoDbHelper.getInstance().closeStatement(statement);
        }
    }

    /**
     * Returns true for null or empty input. A failure inside the loop rolls back every delete in
     * the batch and returns false, as does a failure getting the database or starting or ending
     * the transaction.
     */
    static boolean delete(final NormeZoSmartShareControlState[] events) {
        boolean isOk = false;
        SQLiteStatement statement = null;
        // The start time feeds the timing log below. The early return for empty input skips that
        // log.
        final long mStartTime = NormeZoUtils.getCurrentTime();

        try {
            if (null == events || 0 == events.length) {
                return true;
            }

            NormeZoDbHelper.getInstance().getDatabase().beginTransaction();

            try {
                statement = NormeZoDbHelper.getInstance()
                        .getDatabase().compileStatement(NormeZoSqlQueries.DELETE_STATES);

                for (NormeZoSmartShareControlState event : events) {
                    statement.bindLong(1, event.dbId);
                    NormeZoDbHelper.getInstance().executeStatement(statement, 1);
                    statement.clearBindings();
                }
                NormeZoDbHelper.getInstance().getDatabase().setTransactionSuccessful();
                isOk = true;

            } catch (Throwable t) {
                NormeZoLogger.innerErrorLog(t);

            } finally {
                NormeZoDbHelper.getInstance().getDatabase().endTransaction();
            }

        } catch (Throwable t) {
            isOk = false;
            NormeZoLogger.innerErrorLog(t);

        } finally {
            NormeZoDbHelper.getInstance().closeStatement(statement);
        }

        if (NormeZoLogger.enabled()) {
            NormeZoLogger.logTime("[d]-"
                            +NormeZoSmartShareControlState.class.getName(),
                    mStartTime);
        }

        return isOk;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.dbId);
        dest.writeString(this.internalId);
        dest.writeString(this.userGeneratedId);
        dest.writeByte(this.type);
        dest.writeLong(this.triggerTimestamp);
        dest.writeLong(this.stateTimestamp);
        dest.writeByte(this.state.getId());
        dest.writeString(this.sessionId);

        if (null==this.triggeredPage) {
            // A missing page is written as a null string. The reader turns a null or empty value
            // back into no page.
            dest.writeString(null);

        } else {
            dest.writeString(this.triggeredPage.getValue());
        }

        if (null==this.selectedChannel) {
            // A missing channel is written as 0. The reader maps any id that isValidType rejects
            // to null.
            dest.writeInt(0);

        } else {
            dest.writeInt(this.selectedChannel.getId());
        }

        dest.writeString(this.triggeredPackageName);
        dest.writeString(this.url);
        // A null array is written as a null marker, and createLongArray reads it back as null.
        dest.writeLongArray(this.hashtagIds);
        dest.writeLong(this.msgId);
        dest.writeString(this.openedDialogFromSmartShareBarInternalId);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<NormeZoSmartShareControlState> CREATOR =
            new Parcelable.Creator<NormeZoSmartShareControlState>() {

                @Override
                public NormeZoSmartShareControlState createFromParcel(Parcel source) {
                    return new NormeZoSmartShareControlState(source);
                }

                @Override
                public NormeZoSmartShareControlState[] newArray(int size) {
                    return new NormeZoSmartShareControlState[size];
                }
            };

    /**
     * Reads the fields in the same order writeToParcel writes them. Unlike the other constructor,
     * it generates no ids.
     */
    private NormeZoSmartShareControlState(Parcel in) {
        this.dbId = in.readLong();
        this.internalId = in.readString();
        this.userGeneratedId = in.readString();
        this.type = in.readByte();
        this.triggerTimestamp = in.readLong();
        this.stateTimestamp = in.readLong();
        this.state = NormeZoGeneralCons.NormeZoSmartShareState.getById(in.readByte());
        this.sessionId = in.readString();

        final String triggeredPageValue = in.readString();

        if (TextUtils.isEmpty(triggeredPageValue)) {
            this.triggeredPage = null;

        } else {
            this.triggeredPage = new NormeZoPage(triggeredPageValue);
        }

        final int channelType = in.readInt();

        if (NormeZoAdvancedListener.NormeZoEventTypes.isValidType(channelType)) {
            this.selectedChannel = NormeZoAdvancedListener.NormeZoEventTypes.getById(channelType);

        } else {
            this.selectedChannel = null;
        }

        this.triggeredPackageName = in.readString();
        this.url = in.readString();
        this.hashtagIds = in.createLongArray();

        this.msgId = in.readLong();
        this.openedDialogFromSmartShareBarInternalId = in.readString();
    }
}
