/*
 * Six menu choices, each holding a label string; MAIN_MENU's label uses a space.
 */
package de.elroren.losthopelesstd.internal;

public enum MenuItem {
  RESUME("RESUME"),
  SAVE("SAVE"),
  LOAD("LOAD"),
  OPTIONS("OPTIONS"),
  MAIN_MENU("MAIN MENU"),
  EXIT("EXIT");
  final String label;

  MenuItem(String label) {
    this.label = label;
  }
}
