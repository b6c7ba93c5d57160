/*
 * Category is an ActiveAndroid table model and a Parcelable. It holds a title, an image name, an
 * ordering, an availability flag, a favourite flag and a list of subcategories. The category tree
 * itself comes from the bundled raw JSON resource: every static lookup re-reads and re-parses that
 * resource, then walks its two levels (top-level categories and their subCategories). The save
 * methods clear the table and write a given list inside one transaction. The Parcelable
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.galtetro.app.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galtetro.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Table(name = "Category", id = BaseColumns._ID)
public class Category extends Model implements Parcelable {

	public static final String ORDENATION = "ordenation";
	public static final String FAVOURITE = "favourite";
	/**
	 * Parcelable factory; unmarshalling goes through the protected Parcel constructor, so both
	 * must stay in sync with writeToParcel.
	 */
	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
	@Column
	private String title, image;
	@Column
	private int ordenation, available;
	@Column
	private Boolean favourite;

	List<Category> subCategories;

	public Category() {
	}

	public Category(long id, String title, String image) {
		this.title = title;
		setId(id);
		this.image = image;
	}

	public Category(Cursor cursor) {
		loadFromCursor(cursor);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * getIdentifier returns 0 when no string resource has the title as its name, so the raw title
	 * is shown instead. For example, a title "news" with R.string.news present yields the
	 * localized text, otherwise "news".
	 */
	public String getTitleString(Context context) {
		int resourceTitleId = context.getResources().getIdentifier(getTitle(), "string", context.getPackageName());
		return resourceTitleId > 0 ? context.getString(resourceTitleId) : getTitle();
	}

	public int getOrdenation() {
		return ordenation;
	}

	public void setOrdenation(int ordenation) {
		this.ordenation = ordenation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Returns 0 when no drawable is named after the image, so callers must handle 0.
	 */
	public int getImageResource(Context context) {
		return context.getResources().getIdentifier(getImage(), "drawable", context.getPackageName());
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public List<Category> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<Category> subCategories) {
		this.subCategories = subCategories;
	}

	public Boolean getFavourite() {
		return favourite;
	}

	public void setFavourite(Boolean favourite) {
		this.favourite = favourite;
	}

	@Override
	public String toString() {
		// The printout leaves out ordenation, favourite and subcategories.
		String NL = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName()).append(" Object {").append(NL);
		sb.append("  id: ").append(getId()).append(NL);
		sb.append("  title: ").append(title).append(NL);
		sb.append("  image: ").append(image).append(NL);
		sb.append("  available: ").append(available).append(NL);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Every call opens and parses the whole resource again and returns fresh objects, so callers
	 * that loop over lookups pay a full parse each time. Lines are concatenated without
	 * separators, which JSON tolerates.
	 */
	public static ArrayList<Category> getCategories(Context context) {
		InputStream inputStream = context.getResources().openRawResource(R.raw.explore_categories);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder topicString = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				topicString.append(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Type t = new TypeToken<ArrayList<Category>>() {
		}.getType();
		// Excluding final, transient and static fields keeps CREATOR and the string constants out
		// of Gson's field mapping.
		Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).serializeNulls()
				.create();

		ArrayList<Category> topics = gson.fromJson(topicString.toString(), t);
		return topics;
	}

	/**
	 * Searches only top-level categories; a subcategory id returns null here.
	 */
	public static Category getCategory(Context context, long idCategory) {
		for (Category category : getCategories(context)) {
			if (category.getId() == idCategory) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Searches only the second level; top-level ids are not matched.
	 */
	public static Category getSubcategory(Context context, long idSubCategory) {
		for (Category category : getCategories(context)) {
			if (category.getSubCategories() == null)
				continue;
			for (Category subCategory : category.getSubCategories()) {
				if (subCategory.getId() == idSubCategory) {
					return subCategory;
				}
			}
		}
		return null;
	}

	// SAVE

	public static void clearTable() {
		ActiveAndroid.getDatabase().execSQL("DELETE FROM Category");
	}

	/**
	 * Ordering follows list position. A three-element list gets ordenation 0, 1, 2, and every
	 * element gets the same favourite flag. A null list leaves the table untouched. Because the
	 * clear runs inside the transaction, an exception while saving ends it without success, and
	 * the old rows are not lost.
	 */
	public static void saveCategories(ArrayList<Category> categories, boolean favourite) {
		if (null != categories) {
			int ordenation = 0;
			ActiveAndroid.beginTransaction();
			try {
				clearTable();
				for (Category t : categories) {
					t.setFavourite(favourite);
					t.setOrdenation(ordenation++);
					t.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Same replace-in-transaction pattern as saveCategories, but it keeps each element's existing
	 * ordenation and favourite values.
	 */
	public static void saveAll(ArrayList<Category> categories) {
		if (null != categories) {

			ActiveAndroid.beginTransaction();
			try {
				new Delete().from(Category.class).execute();
				for (Category t : categories) {
					t.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * The result is in resource order, not the order of the id list. Matches are checked on both
	 * levels, and contains (id-based equals) stops an id from being added twice.
	 */
	public static ArrayList<Category> getDefaultFavourites(Context context){
		List<Long> favouritesIds = new LinkedList<>();
		favouritesIds.add(51l);
		favouritesIds.add(27l);
		favouritesIds.add(5l);
		favouritesIds.add(31l);
		favouritesIds.add(4l);
		ArrayList<Category> favouritesCategories = new ArrayList<>();
		ArrayList<Category> categories = Category.getCategories(context);
		for (Category category : categories) {
			if (favouritesIds.contains(category.getId()) && !favouritesCategories.contains(category))
				favouritesCategories.add(category);
			if (category.getSubCategories() != null){
				for (Category subcategory : category.getSubCategories()){
					if (favouritesIds.contains(subcategory.getId()) && !favouritesCategories.contains(subcategory))
						favouritesCategories.add(subcategory);
				}
			}
		}
		return favouritesCategories;
	}

	/**
	 * Only subcategories are checked, and there is no duplicate check, so an id listed under two
	 * parents would appear twice.
	 */
	public static ArrayList<Category> getOnBoardingCategories(Context context){
		List<Long> onBoardingIds = new LinkedList<>();
		onBoardingIds.add(4l);
		onBoardingIds.add(5l);
		onBoardingIds.add(14l);
		onBoardingIds.add(3l);
		onBoardingIds.add(51l);
		onBoardingIds.add(44l);
		onBoardingIds.add(45l);
		onBoardingIds.add(19l);
		onBoardingIds.add(31l);
		onBoardingIds.add(38l);
		onBoardingIds.add(43l);
		onBoardingIds.add(40l);
		ArrayList<Category> onBoardingCategories = new ArrayList<>();
		ArrayList<Category> categories = Category.getCategories(context);
		for (Category category : categories) {
			if (category.getSubCategories() != null){
				for (Category subcategory : category.getSubCategories()){
					if (onBoardingIds.contains(subcategory.getId()))
						onBoardingCategories.add(subcategory);
				}
			}
		}
		return onBoardingCategories;
	}

	public static ArrayList<Category> getAllOnBoardingCategories(Context context){
		ArrayList<Category> onBoardingCategories = new ArrayList<>();
		ArrayList<Category> categories = Category.getCategories(context);
		for (Category category : categories) {
			if (category.getSubCategories() != null){
				for (Category subcategory : category.getSubCategories()){
					onBoardingCategories.add(subcategory);
				}
			}
		}
		return onBoardingCategories;
	}

	//PARCELABLE
	protected Category(Parcel in) {
		// Reads in writeToParcel's order; ordenation is not parcelled, so it comes back as 0.
		setId(in.readLong());
		title = in.readString();
		image = in.readString();
		available = in.readInt();
		byte favouriteVal = in.readByte();
		// Tri-state decoding: 0x02 means null, 0x00 means false, and any other value means true.
		favourite = favouriteVal == 0x02 ? null : favouriteVal != 0x00;
		// A presence byte distinguishes a null list from an empty one.
		if (in.readByte() == 0x01) {
			subCategories = new ArrayList<Category>();
			in.readList(subCategories, Category.class.getClassLoader());
		} else {
			subCategories = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
		dest.writeString(title);
		dest.writeString(image);
		dest.writeInt(available);
		if (favourite == null) {
			dest.writeByte((byte) (0x02));
		} else {
			dest.writeByte((byte) (favourite ? 0x01 : 0x00));
		}
		if (subCategories == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			// Each element is written through its own writeToParcel, so nested subcategories
			// travel recursively.
			dest.writeList(subCategories);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Category category = (Category) o;

		// Equality depends on id alone, so two Category objects with the same id but different
		// titles compare equal.
		return getId().equals(category.getId());
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (int) (getId() ^ (getId() >>> 32));
		return result;
	}

	/**
	 * A category that has subcategories is treated as top-level and returns itself. Otherwise the
	 * resource is searched for the parent that lists this id. For example, a subcategory with id 7
	 * under category 2 returns category 2, and an id found nowhere returns null.
	 */
	public Category getParentCategory(Context context) {
		Category parentCategory = this;
		if (getSubCategories() == null) {
			for (Category category : getCategories(context)) {
				if (category.getSubCategories() == null)
					continue;
				for (Category subCategory : category
						.getSubCategories()) {
					if (subCategory.getId().equals(getId())) {
						parentCategory = category;
						return parentCategory;
					}
				}
			}
			parentCategory = null;
		}
		return parentCategory;
	}
}
