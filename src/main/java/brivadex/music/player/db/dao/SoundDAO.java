/*
 * Queries and edits the Sound table, where one song can appear as several rows that share an
 * idSound or url but differ in idPlaylist. Lookups filter on type, idSound, idPlaylist or url.
 * Deletes and updates narrow to one playlist when given one and otherwise hit every matching row.
 * Most filters use LIKE with no wildcard, which matches the exact value, though a '%' or '_'
 * inside a url is still read as a pattern.
 */
package brivadex.music.player.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import brivadex.music.player.db.tables.Sound;

public class SoundDAO extends BaseDaoImpl<Sound, Integer> {
		
	public SoundDAO(ConnectionSource connectionSource, Class<Sound> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

    /**
     * Returns rows whose type is "downloaded"; a Sound that went through setIdPlaylist has an
     * empty type and is not returned.
     */
    public List<Sound> getDownloadedSounds() throws SQLException {
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_TYPE, "downloaded");
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return this.query(query);
    }
    
    public List<Sound> getRecentlySounds() throws SQLException {
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_TYPE, "recently");
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return this.query(query);
    }
    
    /**
     * Several rows may share an idSound, one per playlist, so this returns whichever row ORMLite
     * reads first, or null if none match.
     */
    public Sound getSound(int id) throws SQLException{ 
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_ID, id);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return queryForFirst(query);
    }
    
    /**
     * Removes only the copy whose idPlaylist is 0; copies inside playlists with the same idSound
     * survive.
     */
    public void deleteSound(Integer id) throws SQLException{
    	DeleteBuilder<Sound, Integer> deleteBuilder = this.deleteBuilder();
		deleteBuilder.where().eq(Sound.NAME_FIELD_ID, id).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, 0);
		deleteBuilder.delete();
    }
    
    public void deleteSound(Integer id, int idPlaylist) throws SQLException{
    	DeleteBuilder<Sound, Integer> deleteBuilder = this.deleteBuilder();
		deleteBuilder.where().eq(Sound.NAME_FIELD_ID, id).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
		deleteBuilder.delete();
    }
    
    public void deleteSound(String url, int idPlaylist) throws SQLException{
    	DeleteBuilder<Sound, Integer> deleteBuilder = this.deleteBuilder();
		deleteBuilder.where().eq(Sound.NAME_FIELD_URL, url).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
		deleteBuilder.delete();
    }
    
    /**
     * Rewrites the url of one playlist's copy only; other rows for the same song keep the old
     * path.
     */
    public void updateSoundUrl(Integer id, int idPlaylist, String url) throws SQLException{
    	UpdateBuilder<Sound, Integer> update = updateBuilder();
    	update.where().eq(Sound.NAME_FIELD_ID, id).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
		update.updateColumnValue(Sound.NAME_FIELD_URL, url);
		update.update();
    }
    
    /**
     * Sets the cover on every row with this idSound, across all playlists, since no playlist
     * filter is applied.
     */
    public void updateSound(Integer id, String link) throws SQLException{
    	UpdateBuilder<Sound, Integer> update = updateBuilder();
    	update.where().eq(Sound.NAME_FIELD_ID, id);
		update.updateColumnValue(Sound.NAME_FIELD_COVER, link);
		update.update();
    }
    
    /**
     * Same as the id overload but keyed on url, so every row pointing at that file gets the new
     * cover.
     */
    public void updateSound(String url, String link) throws SQLException{
    	UpdateBuilder<Sound, Integer> update = updateBuilder();
    	update.where().eq(Sound.NAME_FIELD_URL, url);
		update.updateColumnValue(Sound.NAME_FIELD_COVER, link);
		update.update();
    }
    
    public List<Sound> getSoundsFromPlaylist(Integer id) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_PLAYLIST_ID, id);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return this.query(query);
    }
    
    /**
     * Both conditions must hold, so this picks the copy of a song inside one playlist, or null.
     */
    public Sound getSoundFromPlaylist(Integer id, Integer idPlaylist) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_ID, id).and().like(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return queryForFirst(query);
    }
    
    public Sound getSoundFile(String url) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_URL, url);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return queryForFirst(query);
    }
    
    public List<Sound> getSoundsFile(String url) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_URL, url);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return this.query(query);
    }
    
    /**
     * Deletes every row with this url regardless of playlist, unlike the two-argument overload.
     */
    public void deleteSound(String url) throws SQLException{
    	DeleteBuilder<Sound, Integer> deleteBuilder = this.deleteBuilder();
		deleteBuilder.where().eq(Sound.NAME_FIELD_URL, url);
		deleteBuilder.delete();
    }
    
    /**
     * Uses eq rather than LIKE, so the url must match exactly; returns null when the file is not
     * in that playlist.
     */
    public Sound getSoundFileFromPlaylist(String url, Integer idPlaylist) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().eq(Sound.NAME_FIELD_URL, url).and().eq(Sound.NAME_FIELD_PLAYLIST_ID, idPlaylist);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return queryForFirst(query);
    }
    
    /**
     * Unlike getSound, this returns all rows sharing the idSound, for example one per playlist the
     * song belongs to.
     */
    public List<Sound> getSoundsById(int id) throws SQLException{
    	QueryBuilder<Sound, Integer> statementBuilder = this.queryBuilder();
    	statementBuilder.where().like(Sound.NAME_FIELD_ID, id);
    	PreparedQuery<Sound> query = statementBuilder.prepare();
    	return this.query(query);
    }
    
}
