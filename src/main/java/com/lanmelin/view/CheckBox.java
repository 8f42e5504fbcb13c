/*
 * A clickable two-image toggle: a click flips the selected state, and setSelected shows the
 * matching image, hides the other and tells the one registered listener. Both images keep their
 * layout space because hiding uses INVISIBLE.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmelin.R;

public class CheckBox extends RelativeLayout{
	private ImageView selectedImage, unselectedImage;
	private OnViewStateChangedListener listener;
	
	public CheckBox(Context context) {
		super(context);
		init();
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		Context context = getContext();
		
		// sets up the layout
		LayoutParams parms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		setClickable(true);
		
		selectedImage = new ImageView(context);
		selectedImage.setLayoutParams(parms);
		selectedImage.setImageResource(R.drawable.selectedbutton);
		addView(selectedImage);	
		
		parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		parms.addRule(RelativeLayout.CENTER_VERTICAL);		
		
		unselectedImage = new ImageView(context);
		unselectedImage.setLayoutParams(parms);
		unselectedImage.setImageResource(R.drawable.unselectedbutton);
		addView(unselectedImage);		
		
		// Sets the visibility of both images from the current selected state before any click
		// happens.
		setImage();
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through setSelected so that a click also swaps the images and notifies the
				// listener.
				setSelected(!isSelected());
			}
		});
	}
	
	private void setImage(){
		boolean displayingSelected = isSelected();
		
		selectedImage.setVisibility(displayingSelected ? View.VISIBLE : View.INVISIBLE);
		unselectedImage.setVisibility(!displayingSelected ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setImage();
		// The listener gets the new state on every call, even when the state did not change, and
		// only if one is set; a later setter call replaces it.
		if( listener!=null )
			listener.onStateChanged(this, selected);
	}
	
	public void setOnSelectionChangedListener(OnViewStateChangedListener listener){
		this.listener = listener;
	}
	
}
