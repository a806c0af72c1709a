/*
 * Maps a playlist row holding a generated id, a name, and a cover described by typeCover and link;
 * its songs are loaded on demand.
 */
package brivadex.music.player.db.tables;

import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import brivadex.music.player.db.factory.HelperFactory;

public class Playlist {
	
	@DatabaseField(columnName = "idPlaylist", generatedId = true)
	private int Id;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "typeCover")
	private String typeCover;
	@DatabaseField(columnName = "link")
	private String link;
	
	public Playlist(){}
	
	public Playlist (String name, String typeCover, String link){
		this.name = name;
		this.typeCover = typeCover;
		this.link = link;
	}
	
	public int getId(){
		return Id;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Runs a fresh query on each call through the shared helper, so HelperFactory.setHelper must
	 * have run first; the result is every Sound whose idPlaylist equals this Id.
	 */
	public List<Sound> getSounds() throws SQLException{
		return HelperFactory.getHelper().getSoundDao().getSoundsFromPlaylist(Id);
	}
	
	public String getTypeCover(){
		return typeCover;
	}
	
	public String getCover(){
		return link;
	}
	
}
