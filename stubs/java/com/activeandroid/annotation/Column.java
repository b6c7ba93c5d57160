// Replacement for ActiveAndroid's @Column (library not served by any registry), written from the app's model classes:
// only the attributes and enum constants the app's annotations use, plus the defaults.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field as a column; the column is named {@link #name()}, or after the field when the name is empty. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** SQLite conflict clause of a UNIQUE column. */
    enum ConflictAction {
        FAIL, REPLACE
    }

    /** SQLite action of a foreign key (a Model-typed column); the SQL is the name with '_' as a space. */
    enum ForeignKeyAction {
        NO_ACTION, SET_NULL, CASCADE
    }

    String name() default "";

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;
}
