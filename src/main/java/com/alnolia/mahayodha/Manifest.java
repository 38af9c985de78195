/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.alnolia.mahayodha;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.alnolia.mahayodha.permission.C2D_MESSAGE";
    }
}
