package com.ralneria.android.learnenglish.fragment.mainmenu;

/**
 * Callbacks for selections and events coming from the main menu items.
 */
public interface OnMenuItemSelectionListener {
  /**
   * Zoo, museum and memotest each have their own callback, which receives the
   * MenuListFragment.MenuItem the user selected.
   */
  public void onZooItemSelected(MenuListFragment.MenuItem item);

  public void onMuseumItemSelected(MenuListFragment.MenuItem item);

  public void onMemotestItemSelected(MenuListFragment.MenuItem item);

  /**
   * @param isOpen whether the shop is being opened
   */
  public void onShopOpen(boolean isOpen);

  /** Called when the user selects a locked item. */
  public void onLockedItemSelected();
  
  /** Called when the user selects an item locked behind premium. */
  public void onPremiumLockedItemSelected(MenuListFragment.MenuItem premiumItem);
  
  public void onAnimationEnd();

  public void onUserBack();
}
