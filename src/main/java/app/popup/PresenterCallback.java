/*
 * Receives the menu and the zero-based position of the chosen item.
 */
package app.popup;

/**
 * Hears of the item chosen in a popup menu.
 */
public interface PresenterCallback {
  void onItemChosen(MenuModel menu, int position);
}
