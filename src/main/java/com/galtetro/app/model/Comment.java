/*
 * Comment is an ActiveAndroid table model of one comment, linked to an audio through the audioId
 * column. saveAll stamps every comment with the given audio id and saves them all in one
 * transaction. Unlike Category's save methods, it does not clear existing rows first, so saving
 * the same comments again relies on their ids to update rather than duplicate.
 */
package com.galtetro.app.model;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Table(name = "Comment", id = BaseColumns._ID)
public class Comment extends Model {

	@Column
	private String text;
	@Column
	private long audioId;
	/**
	 * Gson fills this field from the JSON key "userid".
	 */
	@Column
	@SerializedName("userid")
	private String userId;
	@Column
	private String username;
	@Column
	private String userimage;
	@Column
	private long timestamp;
	@Column
	private String datepost;

	/**
	 * Matches the column name ActiveAndroid derives from the audioId field.
	 */
	public static final String AUDIO_ID_COMMENT = "audioId";

	public Comment(long id, String text, String datepost, long timestamp,
			String userimage, String username, String userId, long audioId) {
		super();
		setId(id);
		this.text = text;
		this.datepost = datepost;
		this.timestamp = timestamp;
		this.userimage = userimage;
		this.username = username;
		this.userId = userId;
		this.audioId = audioId;
	}

	public Comment() {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getAudioid() {
		return audioId;
	}

	public void setAudioid(long audioid) {
		this.audioId = audioid;
	}

	public String getUserid() {
		return userId;
	}

	public void setUserid(String userid) {
		this.userId = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserimage() {
		return userimage;
	}

	public void setUserimage(String userimage) {
		this.userimage = userimage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getDatepost() {
		return datepost;
	}

	public void setDatepost(String datepost) {
		this.datepost = datepost;
	}

	public Comment(Cursor cursor) {
		loadFromCursor(cursor);
	}

	/**
	 * Overwrites whatever audio id the comments carried. A null list does nothing, and an
	 * exception rolls back every save made in the call.
	 */
	public static void saveAll(ArrayList<Comment> comments, long idAudio) {
		if (null != comments) {
			ActiveAndroid.beginTransaction();
			try {
				for (Comment c : comments) {
					c.setAudioid(idAudio);
					c.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}
}
