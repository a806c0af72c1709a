/*
 * Data access for playlist rows on top of ORMLite's generic DAO: a row is found by its idPlaylist
 * column and then removed, renamed or given a new cover. Every method builds one statement and
 * runs it at once, so each call is a separate write.
 */
package brivadex.music.player.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import brivadex.music.player.db.tables.Playlist;

public class PlaylistDAO extends BaseDaoImpl<Playlist, Integer> {
	
	public PlaylistDAO(ConnectionSource connectionSource,
			Class<Playlist> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * Removes only the playlist row; Sound rows that store this id in their own idPlaylist column
	 * are left untouched here.
	 */
	public void deletePlaylist(Integer id) throws SQLException{		
		DeleteBuilder<Playlist, Integer> deleteBuilder = this.deleteBuilder();
		deleteBuilder.where().eq("idPlaylist", id);
		deleteBuilder.delete();
	}
	
	public List<Playlist> getAllPlaylists() throws SQLException {
        return this.queryForAll();
    }
	
	/**
	 * Changes only the link column, so the stored typeCover stays as it was, unlike the
	 * three-argument overload.
	 */
	public void updatePlaylistCover(Integer id, String link) throws SQLException{
		UpdateBuilder<Playlist, Integer> update = updateBuilder();
		update.where().eq("idPlaylist", id);
		update.updateColumnValue("link", link);
		update.update();
	}
	
	public void renamePlaylist(Integer id, String name) throws SQLException{
		UpdateBuilder<Playlist, Integer> update = updateBuilder();
		update.where().eq("idPlaylist", id);
		update.updateColumnValue("name", name);
		update.update();
	}
	
	public void updatePlaylistCover(Integer id, String link, String type) throws SQLException{
		UpdateBuilder<Playlist, Integer> update = updateBuilder();
		update.where().eq("idPlaylist", id);
		update.updateColumnValue("typeCover", type);
		update.updateColumnValue("link", link);
		update.update();
	}

}
