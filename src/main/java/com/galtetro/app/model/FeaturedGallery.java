/*
 * FeaturedGallery is an ActiveAndroid table model of one featured item and also its own Gson
 * deserializer. deserialize reads title, subtitle, image and type, then decodes the nested
 * "object" into the one payload field that the type selects. saveAll replaces the table's
 * contents: it saves each item's referenced Audio, Podcast, AudioPlaylist or Radio before the item
 * itself, all inside one transaction.
 */
package com.galtetro.app.model;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.util.GaltetroUtils;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;

@Table(name = "FeaturedGallery", id = BaseColumns._ID)
public class FeaturedGallery extends Model implements JsonDeserializer<FeaturedGallery>, Audiable {

	@Column
	private String title, subtitle, image;
	@Column
	private FeaturedGalleryType type;

	/**
	 * As a Model-typed column, this is stored by ActiveAndroid as a reference id, so the Podcast
	 * must be saved for the reference to resolve.
	 */
	@Column
	private Podcast podcast;

	@Column
	private Audio audio;

	@Column
	private AudioPlaylist playlist;

	@Column
	private String search;

	@Column
	private Radio radio;

	@Column
	private Long idSubcategory;

	public FeaturedGallery() {
		super();
	}

	public FeaturedGallery(String title, String subtitle, String image,
			FeaturedGalleryType type, Podcast podcast, Audio audio) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
		this.type = type;
		this.podcast = podcast;
		this.audio = audio;
	}

	public FeaturedGallery(String title, String subtitle, String image,
			FeaturedGalleryType type, Podcast podcast, Audio audio,
			AudioPlaylist playlist, String search, Radio radio, Long idSubcategory) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		this.image = image;
		this.type = type;
		this.podcast = podcast;
		this.audio = audio;
		this.playlist = playlist;
		this.search = search;
		this.radio = radio;
		this.idSubcategory = idSubcategory;
	}

	public Podcast getPodcast() {
		return podcast;
	}

	public void setPodcast(Podcast podcast) {
		this.podcast = podcast;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	public void setAudio(Audio audio) {
		this.audio = audio;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public FeaturedGalleryType getType() {
		return type;
	}

	public void setType(FeaturedGalleryType type) {
		this.type = type;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public FeaturedGallery(Cursor cursor) {
		loadFromCursor(cursor);
	}

	public AudioPlaylist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(AudioPlaylist playlist) {
		this.playlist = playlist;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public Radio getRadio() {
		return radio;
	}

	public void setRadio(Radio radio) {
		this.radio = radio;
	}

	public Long getIdSubcategory() {
		return idSubcategory;
	}

	public void setIdSubcategory(Long idSubcategory) {
		this.idSubcategory = idSubcategory;
	}

	/**
	 * The payloads are saved before f.save() so that each referenced row has an id to store.
	 * Playlists are marked shared before saving, and Audio goes through saveAudio rather than
	 * save. An exception rolls back the delete as well.
	 */
	public static void saveAll(ArrayList<FeaturedGallery> features) {
		if (null != features) {
			ActiveAndroid.beginTransaction();
			try {
				new Delete().from(FeaturedGallery.class).execute();
				for (FeaturedGallery f : features) {
					if (f.getAudio() != null) {
						f.getAudio().saveAudio();
					}
					if (f.getPodcast() != null) {
						f.getPodcast().save();
					}
					if (f.getPlaylist() != null) {
						f.getPlaylist().setShared(true);
						f.getPlaylist().save();
					}
					if (f.getRadio() != null) {
						f.getRadio().save();
					}
					f.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	@Override
	public FeaturedGallery deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		String title = jsonObject.get("title").getAsString();
		String subtitle = jsonObject.get("subtitle").getAsString();
		String image = jsonObject.get("image").getAsString();
		// valueOf throws IllegalArgumentException for a type string that matches no
		// FeaturedGalleryType constant.
		FeaturedGalleryType type = FeaturedGalleryType.valueOf(jsonObject
				.get("type").getAsString());
		Podcast podcast = null;
		Audio audio = null;
		AudioPlaylist playlist = null;
		String search = null;
		Radio radio = null;
		Long idSubcategory = null;
		Gson gson;
		// On the branch where isAndroid6 is true, Gson skips final, transient and static fields
		// and writes nulls. Otherwise the default Gson configuration is used.
		if (GaltetroUtils.isAndroid6()) {
			gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.FINAL,
							Modifier.TRANSIENT, Modifier.STATIC)
					.serializeNulls().create();
		} else {
			gson = new Gson();
		}
		// At most one payload field is set. MAGAZINE, RANKING and SURPRISEME carry none, so all
		// payload fields stay null for them.
		switch (type) {
		case AUDIO:
			audio = gson.fromJson(jsonObject.get("object"),
					Audio.class);
			break;
		case PODCAST:
			podcast = gson.fromJson(jsonObject.get("object"),
					Podcast.class);
			break;
		case LIST:
			playlist = gson.fromJson(jsonObject.get("object"),
					AudioPlaylist.class);
			break;
		case SEARCH:
			// A SEARCH object is a wrapper with a "text" field; only that string is kept.
			SearchString tempSearch = gson.fromJson(jsonObject.get("object"), SearchString.class);
			search = tempSearch.getText();
			break;
		case RADIO:
			radio = gson.fromJson(jsonObject.get("object"),
					Radio.class);
			break;
		case SUBCATEGORY:
			// A SUBCATEGORY object wraps an "idSubcategory" number; only the id is kept, not the
			// Category.
			SubcategoryLong tempLong = gson.fromJson(jsonObject.get("object"), SubcategoryLong.class);
			idSubcategory =tempLong.getIdSubcategory();
			break;
		case MAGAZINE:
		case RANKING:
		case SURPRISEME:
			break;
		}

		return new FeaturedGallery(title, subtitle, image, type, podcast,
				audio, playlist, search, radio, idSubcategory);
	}

	/**
	 * A Gson target for the SEARCH payload wrapper.
	 */
	private class SearchString {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/**
	 * A Gson target for the SUBCATEGORY payload wrapper.
	 */
	private class SubcategoryLong {
		private Long idSubcategory;

		public Long getIdSubcategory() {
			return idSubcategory;
		}

		public void setIdSubcategory(Long idSubcategory) {
			this.idSubcategory = idSubcategory;
		}
	}
}
