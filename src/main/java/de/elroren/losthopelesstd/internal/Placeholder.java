/*
 * Declares an empty final class with no members or behaviour.
 */
package de.elroren.losthopelesstd.internal;

public final class Placeholder {}
