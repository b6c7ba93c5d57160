package com.galtetro.app.model;

import android.content.Context;

/**
 * The logged-in user as the login service returns it: {"id":…,"name":…,"email":…,"session":…,
 * "image":…}. Base of the login, Facebook login and user info responses.
 */
public class Login {

    private long id;
    private String name;
    private String email;
    private long session;
    private String image;

    public Login(long id, String name, String email, long session) {
        this(id, name, email, session, null);
    }

    public Login(long id, String name, String email, long session, String image) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.session = session;
        this.image = image;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Writes the user into the preferences, replacing the stored id, name, email, session and
     * image. A session of 0 leaves the user logged out.
     */
    public void storeUserPrefs(Context context) {
        UserPreferences prefs = new UserPreferences(context);
        prefs.setId(id);
        prefs.setUsername(name);
        prefs.setEmail(email);
        prefs.setSession(session);
        prefs.setImage(image);
    }
}
