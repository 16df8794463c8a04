/*
 * Holds item titles; their list positions are what choice callbacks report.
 */
package app.popup;

import java.util.ArrayList;

/**
 * The menu that a caller builds: the titles of its items, in order.
 */
public class MenuModel {
  public final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
}
