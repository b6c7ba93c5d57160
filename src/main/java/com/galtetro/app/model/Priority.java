/*
 * Holds three ascending integer weights: LOW is 1, MID 500 and HIGH 1000.
 */
package com.galtetro.app.model;

public class Priority {

    public static int LOW = 1;
    public static int MID = 500;
    public static int HIGH = 1000;
}
