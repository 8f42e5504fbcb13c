package com.jaldetec.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldetec.JaldeTecActivity;
import com.jaldetec.model.ActivityType;
import com.lanmelin.R;

/**
 * One row per activity type. The row position is also the type's int value, and it is passed
 * straight to ActivityType.fromInt.
 */
public class CategoryListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Resources are read from JaldeTecActivity.spk as it was when this adapter was created,
	 * not from the constructor's context.
	 */
	private JaldeTecActivity	spk	= JaldeTecActivity.spk;

	class ViewHolder {
		ImageView exerciseIcon;
		TextView txtCategory;
		int iconWidth, iconHeight;
		int padLeft, padTop, padRight, padBottom;
	}

	public CategoryListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// Fetch the number of categories in the group
		return ActivityType.getNumberOfTypes();
	}

	/**
	 * Since the data comes from an array, just returning the index is sufficent to get at the group
	 */
	public Object getItem(int position) {
		// The item is the boxed position itself. Callers map it back to a type with
		// ActivityType.fromInt.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_row, null);
			// Creates a ViewHolder and store references to the two children views.
			holder = new ViewHolder();
			holder.exerciseIcon = (ImageView) convertView.findViewById(R.id.exerciseIcon);
			holder.txtCategory = (TextView) convertView.findViewById(R.id.txtCategory);
			holder.iconWidth = holder.exerciseIcon.getLayoutParams().width;
			holder.iconHeight = holder.exerciseIcon.getLayoutParams().height;
			holder.padLeft = holder.exerciseIcon.getPaddingLeft();
			holder.padTop = holder.exerciseIcon.getPaddingTop();
			holder.padRight = holder.exerciseIcon.getPaddingRight();
			holder.padBottom = holder.exerciseIcon.getPaddingBottom();
			convertView.setTag(holder);
		}
		else {
			// Get the ViewHolder back to get fast access to the TextView and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		Resources res = spk.getResources();

		ActivityType type = ActivityType.fromInt(position);
		// The selected row's icon gets an 80dp square size. Other rows get 6dp of top and bottom
		// padding. On a screen with density 2.0 that is 160px and 12px, and the int casts truncate
		// any fraction.
		if (JaldeTecActivity.getSelected() == position) {
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, res.getDisplayMetrics());

			holder.exerciseIcon.setImageResource(type.getIcon());
			AlphaAnimation _Anim = new AlphaAnimation(0.0f, 1.0f);
			_Anim.setDuration(200);
			ViewGroup.LayoutParams parm = holder.exerciseIcon.getLayoutParams();
			parm.width = (int) padding;
			parm.height = (int) padding;
			holder.exerciseIcon.setLayoutParams(parm);
			holder.exerciseIcon.setPadding(holder.padLeft, holder.padTop, holder.padRight, holder.padBottom);
		}
		else {
			float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, res.getDisplayMetrics());
			holder.exerciseIcon.setImageResource(type.getIcon());
			holder.exerciseIcon.setPadding(0, (int) padding, 0, (int) padding);
			ViewGroup.LayoutParams parm = holder.exerciseIcon.getLayoutParams();
			parm.width = holder.iconWidth;
			parm.height = holder.iconHeight;
			holder.exerciseIcon.setLayoutParams(parm);

		}

		return convertView;
	}

}
