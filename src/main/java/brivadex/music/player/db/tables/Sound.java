/*
 * Maps one song row, holding tag data, file url, cover and type, plus the id of the playlist the
 * row belongs to. The same song can be stored as several rows, each with its own generated Id but
 * sharing idSound and url. The DAO queries use those shared values to group the copies.
 */
package brivadex.music.player.db.tables;

import com.j256.ormlite.field.DatabaseField;

public class Sound {
	
	public static final String NAME_FIELD_ID = "idSound";
	public static final String NAME_FIELD_TITLE = "title";
	public static final String NAME_FIELD_ARTIST = "artist";
	public static final String NAME_FIELD_ALBUM = "album";
	public static final String NAME_FIELD_DURATION = "duration";
	public static final String NAME_FIELD_URL = "url";
	public static final String NAME_FIELD_PLAYLIST_ID = "idPlaylist";
	public static final String NAME_FIELD_COVER = "cover";
	public static final String NAME_FIELD_TYPE = "type";
	
	@DatabaseField(columnName = NAME_FIELD_PLAYLIST_ID)
	private int idPlaylist;
	
	@DatabaseField(columnName = NAME_FIELD_ID)
	private int idSound;
	
	@DatabaseField(columnName = NAME_FIELD_ARTIST)
	private String artist;
	
	@DatabaseField(columnName = NAME_FIELD_TITLE)
	private String title;
	
	@DatabaseField(columnName = NAME_FIELD_DURATION)
	private int duration;
	
	@DatabaseField(columnName = NAME_FIELD_ALBUM)
	private String album;
	
	/**
	 * Has no DatabaseField annotation, so this flag lives only in memory and is false on each
	 * object read from the table.
	 */
	private boolean isLoaded;
	
	
	/**
	 * No columnName is given, so ORMLite names the column after the field; this generated key is
	 * distinct from idSound, which is the value setId changes.
	 */
	@DatabaseField(generatedId = true)
	private int Id;
	
	@DatabaseField(columnName = NAME_FIELD_URL)
	private String url;
	
	@DatabaseField(columnName = NAME_FIELD_COVER)
	private String cover;
	
	@DatabaseField(columnName = NAME_FIELD_TYPE)
	private String type;
	
	public Sound(){}
	
	/**
	 * A new file-based song starts with idSound 0, an empty cover and type "file"; idPlaylist
	 * keeps its default of 0.
	 */
	public Sound (String artist, String title, String album, int duration, String url){
		this.idSound = 0;
		this.artist = artist;
		this.title = title;
		this.duration = duration;
		this.album = album;
		this.url = url;
		this.cover = "";
		this.type = "file";
	}
	
	public int getIdSound(){
		return idSound;
	}
	
	public String getArtist(){
		return artist;
	}
	
	public String getTitle(){
		return title;
	}
	
	public int getDuration(){
		return duration;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setId(Integer id){
		idSound = id;
	}
	
	public boolean isLoaded(){
		return isLoaded;
	}
	
	public void setIsLoaded(boolean loaded){
		isLoaded = loaded;
	}
	
	public void setArtist(String artist){
		this.artist = artist;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public void setDuration(int duration){
		this.duration = duration;
	}
	
	public String getCover(){
		return cover;
	}
	
	public void setCover(String cover){
		this.cover = cover;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public int getIdPlaylist(){
		return idPlaylist;
	}
	
	/**
	 * Clearing type means a row moved into a playlist no longer matches the "downloaded" or
	 * "recently" queries.
	 */
	public void setIdPlaylist(int id){
		type = "";
		idPlaylist = id;
	}
	
	public String getAlbum(){
		return album;
	}
	
	public void setAlbum(String album){
		this.album = album;
	}
	
}
