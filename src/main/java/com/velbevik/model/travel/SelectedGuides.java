/*
 * Plain result holder whose empty flag starts true until a caller sets it.
 */
package com.velbevik.model.travel;

/**
 * The guides the user selected: their list in the destination list format, whether it came from
 * the selection and whether it is empty.
 */
public final class SelectedGuides {
	public String guideList;
	public boolean fromSelection;
	public boolean empty = true;
}
