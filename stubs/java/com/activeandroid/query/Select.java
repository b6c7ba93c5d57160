// Replacement for ActiveAndroid's Select (library not served by any registry), written from the app's callers:
// new Select().from(Type.class)[.where(...)][.orderBy(...)].execute() / executeSingle().
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
