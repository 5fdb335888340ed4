/*
 * A holder that cannot be instantiated, for the RegionItem value type; it has no dialog behaviour.
 * Every RegionItem field is public, final and set once in the constructor.
 */
package com.velbevik.view.fragment.dialog;

/**
 * Holds the region rows (MapRegion.listItems) that the region name choice lists.
 */
public final class EditNameDialog
{
  /**
   * The private constructor keeps the holder from being instantiated.
   */
  private EditNameDialog()
  {
  }

  /**
   * A region of the guide (the guide itself, a city or a city area) with its bounding box center
   * and the zoom that shows it.
   */
  public static final class RegionItem
  {
    public final boolean isTopTen;
    public final String tile;
    public final int id;
    public final int modelId;
    public final boolean selected;
    public final boolean isCity;
    public final boolean isGuide;
    public final org.mapsforge.a.a.a center;
    public final int zoom;

    public RegionItem(boolean isTopTen, String tile, int id, int modelId, boolean selected, boolean isCity, boolean isGuide,
        org.mapsforge.a.a.a center, int zoom)
    {
      this.isTopTen = isTopTen;
      this.tile = tile;
      this.id = id;
      this.modelId = modelId;
      this.selected = selected;
      this.isCity = isCity;
      this.isGuide = isGuide;
      this.center = center;
      this.zoom = zoom;
    }
  }
}
