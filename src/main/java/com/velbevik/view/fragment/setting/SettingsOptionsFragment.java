/*
 * A holder that cannot be instantiated (private constructor) whose only content is the
 * single-method SettingsListener callback.
 */
package com.velbevik.view.fragment.setting;

/**
 * Settings option callbacks.
 */
public final class SettingsOptionsFragment
{
  private SettingsOptionsFragment()
  {
  }

  /**
   * Told when the trips were reset, so that the screen reloads its trip list.
   */
  public interface SettingsListener
  {
    void onTripsReset();
  }
}
