/*
 * A single-constant enum, NOT_ENOUGH_STORAGE, used as an event value.
 */
package com.galtetro.app.model;

public enum EnoughStorageEvent {
	NOT_ENOUGH_STORAGE;
}
