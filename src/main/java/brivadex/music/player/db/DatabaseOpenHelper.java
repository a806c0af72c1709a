/*
 * Creates and upgrades the SQLite database holding the Sound and Playlist tables through ORMLite,
 * and hands out one lazily built DAO of each kind per helper. An upgrade drops both tables and
 * recreates them, so stored sounds and playlists are lost on a version change.
 */
package brivadex.music.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import brivadex.music.player.db.dao.PlaylistDAO;
import brivadex.music.player.db.dao.SoundDAO;
import brivadex.music.player.db.tables.Playlist;
import brivadex.music.player.db.tables.Sound;

public class DatabaseOpenHelper extends OrmLiteSqliteOpenHelper
{
	private static final String DATABASE_NAME = "sounds.db";
	private static final int DATABASE_VERSION = 1;


	private static final String TAG = DatabaseOpenHelper.class.getSimpleName();
    private PlaylistDAO playlistDAO;
    private SoundDAO soundDao;

	public DatabaseOpenHelper (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creation failures are rethrown unchecked, so opening the database fails rather than
	 * continuing with a partial schema.
	 */
	@Override public void onCreate (SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Sound.class);
			TableUtils.createTable(connectionSource, Playlist.class);
		}
		catch (java.sql.SQLException e) {
			Log.e(TAG, "error creating DB " + DATABASE_NAME);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drops use ignoreErrors true, so a missing table does not stop the rebuild; oldVer and newVer
	 * only feed the log message.
	 */
	@Override public void onUpgrade (SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
		try {
			TableUtils.dropTable(connectionSource, Sound.class, true);
            TableUtils.dropTable(connectionSource, Playlist.class, true);
			onCreate(db, connectionSource);
		}
		catch (java.sql.SQLException e) {
			Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Cached after the first call; close clears it, so a call after close builds a fresh DAO.
	 */
	public SoundDAO getSoundDao() throws SQLException {
		if (soundDao == null) {
			soundDao = new SoundDAO(getConnectionSource(), Sound.class);
		}
		return soundDao;
	}

	public PlaylistDAO getPlaylistDAO() throws SQLException {
		if (playlistDAO == null) {
            playlistDAO = new PlaylistDAO(getConnectionSource(), Playlist.class);
		}
		return playlistDAO;
	}


	/**
	 * The DAOs are cleared after the connection source closes, so none are handed out again from
	 * the closed helper.
	 */
	@Override public void close() {
		super.close();
		soundDao = null;
        playlistDAO = null;
	}
}
