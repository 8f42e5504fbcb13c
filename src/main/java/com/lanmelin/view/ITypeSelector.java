package com.lanmelin.view;

import com.lanmelin.model.ActivityType;

/**
 * Interface used for widgets that should render icons but also have functionality 
 * so that they can select activity types 
 *
 */
public interface ITypeSelector {
	/**
	 * @return	The currently selected item
	 */
	ActivityType getSelectedType();
	
	/**
	 * Sets an item to be selected, subsequent calls to {@link #getSelectedType()} will return it
	 *  
	 * @param type	The item that should be selected
	 */
	void pleaseSelectTheType(ActivityType type) throws OutOfMemoryError;
	
	/**
	 * Sets the text of the label under the currently selected item
	 * @param text
	 */
	void setWorkoutLblText(CharSequence text);
	
	/**
	 * Sets a listener for when item is selected through user interaction with the view
	 * @param listener
	 */
	void setOnActivitySelectedListener(OnActivitySelectedListener listener);
	
	/**
	 * Sets a listener for when item is long clicked
	 * @param listener
	 */
	void setOnActivityLongClickedListener(OnActivitySelectedListener listener);
	
	/**
	 * Refreshes the UI, to be called when the content of underlying activity types changed 
	 */
	void refresh();
}
