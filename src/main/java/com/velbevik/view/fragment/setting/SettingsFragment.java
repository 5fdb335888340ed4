/*
 * A holder that cannot be instantiated (private constructor) whose only content is the
 * single-method SettingsListener callback.
 */
package com.velbevik.view.fragment.setting;

/**
 * Trip settings callbacks.
 */
public final class SettingsFragment
{
  private SettingsFragment()
  {
  }

  /**
   * Told when the trip's settings changed, so that what shows the trip reloads it.
   */
  public interface SettingsListener
  {
    void onTripUpdated();
  }
}
