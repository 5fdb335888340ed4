/*
 * Plain mutable holder with public fields and no logic; until someone fills them they stay false,
 * 0 and null.
 */
package com.velbevik.view.fragment.travel.state;

import com.velbevik.model.Article;

/**
 * What a travel item (e.g. an airport) offers: whether its guide content is there, how many
 * articles it has, and the article itself when there is exactly one.
 */
public class TravelItemState {

    public boolean selected;
    public int count;
    public Article info;
}
