/*
 * A composite field that shows a labelled numeric goal and lets the user change it either by
 * typing into an inline editor or by dragging a gear image up and down. The number lives in
 * numericValue and is rendered into the value TextView according to the current GoalInputType, so
 * setInputType should come before setValue or setNumericValue. A tap on the value of a selected
 * view swaps in an EditText. Focus loss, Enter, deselection or a gear touch then parses the text
 * back and reports it to the editing-done listener. Gear drags report roll start and end, update
 * the value on every move and play a clicker sound from three MediaPlayers shared by all
 * instances.
 */
package com.lanmelin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelin.R;
import com.lanmelin.model.TimeFormat;
import com.lanmelin.model.Units;
import com.lanmelin.util.StringUtils;
import com.lanmelin.util.TimeDateUtils;
import com.lanmelin.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GoalView extends RelativeLayout
{
  private final static String TAG = "GoalView";

  public static enum GoalInputType
  {
    DECIMAL,
    INTEGER,
    TIME,
    PACE
  }

  /**
   * Static, so it is shared by every GoalView: each new view's init releases and recreates all
   * three, and count walks them in turn.
   */
  private static final MediaPlayer[] mp = new MediaPlayer[3];

  /**
   * Free-form tag taken from styled attribute 4 or from setStatus; nothing else in this class
   * reads it.
   */
  private String status;

  private TextView
    value,
    name,
    unit;

  private EditText
    editableValue;

  private ImageView
    selectedImage,
    unselectedImage,
    gearImage;

  /**
   * In internal units: seconds for TIME, the result of Units.paceToSpeed for PACE, and the plain
   * number otherwise.
   */
  private double numericValue;

  /**
   * editing is true while the EditText is shown. roundDisplay keeps the last flag passed to
   * setNumericValue so that refreshView renders the same way.
   */
  private boolean
    editing,
    roundDisplay;

  private InputMethodManager inputMgr;

  private OnViewStateChangedListener rollListener;
  private OnViewDidSomethingListener startEditingListener;

  private GoalInputType inputType = GoalInputType.DECIMAL;

  private TimeFormat timeFormat;

  private View.OnClickListener listener;

  /**
   * Left margin of the unit label: init uses 195 dip, and processAttrs replaces it with attribute
   * 5 or 185 dip.
   */
  private int unitOffset;

  private final String packageName;

  /**
   * Given to the EditText so internalListener can tell taps on the editor apart from taps on the
   * other children.
   */
  private static final int EDITABLE_VIEW_ID = 42;

  protected static final int VALUE_ID = 35;

  private static final int MEDIA_PLAYERS = 3;

  private static final float LARGE_FONT = 38.0f;

  /**
   * oldValue accumulates the dragged value across move events. lastPoint is the previous touch y
   * and is set to -1000 on release.
   */
  private float oldValue, lastPoint;

  /**
   * imageID is the resource of the last gear frame shown, null before the first move. count is the
   * next player slot, 0 to 2.
   */
  private Integer imageID;
  private int count;

  private OnEditingDoneListener editingDoneListener;

  public GoalView(Context context)
  {
    super(context);
    // Set before init because the gear drag looks up drawables by this package name.
    packageName = context.getPackageName();

    init();
  }

  public GoalView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    packageName = context.getPackageName();

    init();
    // Runs after init because it writes into the child views that init creates.
    processAttrs(attrs);
  }

  public GoalView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    packageName = context.getPackageName();

    init();
    processAttrs(attrs);
  }

  private void processAttrs(AttributeSet attrs)
  {
    // Attributes are read by position: name, unit, value, editable flag, status and unit offset.
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GoalView);

    String s;

    s = a.getString(0);
    if (s != null)
      name.setText(s);

    s = a.getString(1);
    if (s != null)
      unit.setText(s);

    s = a.getString(2);
    if (s != null)
      value.setText(s);

    boolean editable = a.getBoolean(3, true);
    // Only the gear is hidden here, and a later setImage can show it again. Tap-to-edit on the
    // value is not affected.
    if (!editable)
      gearImage.setVisibility(GONE);

    s = a.getString(4);
    if (s != null)
      status = s;

    // Fresh params replace those from init, so the unit gets the attribute offset while keeping
    // vertical centering.
    LayoutParams params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule (RelativeLayout.CENTER_VERTICAL);

    // convert dps to px
    unitOffset = a.getDimensionPixelOffset(5, Math.round(ViewUtils.calculateDIPSize(185, getContext())));
    
    params.setMargins (unitOffset, 0, 0, 0);
    
    unit.setLayoutParams(params);

    a.recycle();
  }

  private void init()
  {
    // Protected and overridable, so subclasses can change how TIME values are displayed.
    timeFormat = getDefaultTimeFormat();

    final Context context = getContext ();

    //set the X-offset for the unit TextView
    unitOffset = Math.round(ViewUtils.calculateDIPSize(195, context));

    this.setPadding (0, 0, 0, 0);

    selectedImage = new ImageView (context);
    selectedImage.setImageResource (R.drawable.selectedfield);
    addView(selectedImage);

    unselectedImage = new ImageView (context);
    unselectedImage.setImageResource (R.drawable.unselectedfield);
    LayoutParams params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins (0, 5, 0, 0);
    unselectedImage.setLayoutParams(params);
    addView (unselectedImage);

    value = new TextView (context);
    // The same params object is reused for editableValue, so the editor appears centred exactly
    // where the value was.
    LayoutParams layoutParams = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.addRule (CENTER_HORIZONTAL);
    layoutParams.addRule (CENTER_VERTICAL);

    layoutParams.setMargins (0, 0, 5, 0);
    value.setLayoutParams(layoutParams);
    value.setPadding (5, 0, 5, 0);
    value.setTextColor (Color.WHITE);
    value.setShadowLayer (2, 1, 1, Color.BLACK);
    value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LARGE_FONT);
    value.setId (VALUE_ID);
    value.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if (listener != null)
          listener.onClick(GoalView.this);

        // A tap on the value opens editing only when this view is selected and not in PACE mode.
        if (isSelected() && inputType != GoalInputType.PACE)
          setEditable(true);
      }
    });
    addView (value);

    editableValue = new EditText (context);
    editableValue.setLayoutParams (layoutParams);
    editableValue.setPadding (5, 0, 5, 0);
    editableValue.setVisibility(GONE);
    editableValue.setSelectAllOnFocus (true);
    editableValue.setMaxEms(5);
    // Losing focus commits the edit. Because setEditable clears editing first, the re-entrant call
    // it causes does nothing.
    editableValue.setOnFocusChangeListener (new OnFocusChangeListener()
    {
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (!hasFocus)
          GoalView.this.setEditable(false);
      }
    });
    editableValue.setOnKeyListener (new OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        // Enter commits and the key is consumed. If the key arrives again as a second event, the
        // call is a no-op because editing is already false.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
          setEditable(false);
          return true;
        }
        return false;
      }
    });
    addView(editableValue);

    name = new TextView (context);
    name.setText("Estimated");
    params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule (CENTER_VERTICAL);
    params.setMargins (7, 0, 0, 5);
    name.setLayoutParams(params);
    name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    name.setTextColor (Color.WHITE);
    name.setId (356);
    addView(name);

    unit = new TextView (context);
    unit.setText ("unit");
    params = new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule (CENTER_VERTICAL);
    params.setMargins (unitOffset, 0, 0, 0);
    // sets a 50 DIP max for the unit TextView
    unit.setMaxWidth((int) ViewUtils.calculateDIPSize(50, getContext()));
    unit.setLayoutParams(params);
    unit.setTextColor (Color.WHITE);
    unit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    unit.setPadding (0, 0, 10, 0);
    addView(unit);

    gearImage = new ImageView (context);
    gearImage.setImageResource (R.drawable.gear1);
    params =  new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule (CENTER_VERTICAL);
    params.setMargins (Math.round(ViewUtils.calculateDIPSize(225, getContext())), 0, 0, 0);
    gearImage.setLayoutParams(params);
    gearImage.setPadding (0, 0, 10, 0);
    addView(gearImage);
    gearImage.setSoundEffectsEnabled(true);

    // The view starts unselected, so this shows the unselected background and hides the gear.
    setImage();

    // Forwards every tap to the external listener. A tap on the editor starts editing, and a tap
    // anywhere else ends an edit in progress.
    OnClickListener internalListener = new OnClickListener ()
    {

      public void onClick(View v)
      {
        if (listener != null)
          listener.onClick(GoalView.this);

        if (v.getId() == EDITABLE_VIEW_ID)
          setEditable(true);
        else if (editing)
          setEditable(false);
      }
    };

    editableValue.setId(EDITABLE_VIEW_ID);
    editableValue.setOnClickListener(internalListener);
    selectedImage.setOnClickListener(internalListener);
    unselectedImage.setOnClickListener(internalListener);
    unit.setOnClickListener(internalListener);
    gearImage.setOnClickListener (internalListener);
    // Goes through super because the overridden setOnClickListener only stores the external
    // listener.
    super.setOnClickListener(internalListener);

    this.setClickable(true);

    inputMgr = (InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE);

    // "gear shift": dragging the gear up or down changes the value
    gearImage.setOnTouchListener(new OnTouchListener()
    {
      // On DOWN it records y and snapshots numericValue into oldValue and returns it. UP falls
      // through to default and returns 0, which onTouch ignores. MOVE applies the scaled drag
      // distance.
      private float processMotionEvent(int action, float y)
      {
        float res = 0;
        switch(action)
        {
          case MotionEvent.ACTION_DOWN:
          {
            lastPoint = y;
            res = oldValue = (float) numericValue;
            break;
          }

          case MotionEvent.ACTION_UP: lastPoint = -1000;
          default:
            break;

          case MotionEvent.ACTION_MOVE:
          {
            float currPoint = y,
              diff = currPoint - lastPoint,
              multiply;

            // Value change per pixel: 0.1 for DECIMAL, 60 seconds for TIME and 1 for INTEGER and
            // PACE.
            switch (inputType)
            {
              case DECIMAL:
                multiply = 0.1f;
                break;

              case TIME:
                multiply = 60;
                break;

              default:
                multiply = 1.0f;
            }

            // Slow moves are ten times finer. For DECIMAL, a move of -10 px adds 10 × 0.01 = 0.1,
            // while a move of -20 px adds 2.0.
            if (Math.abs(diff) < 15)
              multiply /= 10.0f;

            // Subtracted because screen y grows downward, so dragging up raises the value.
            oldValue -= diff * multiply;

            int resid;

            int gearStep;

            // Picks one of four frames, gear0 to gear3. Each 0.1 step advances a frame, or each 10
            // seconds for TIME. For example, 12.37 gives 123, and 123 % 4 = 3 selects "gear3". abs
            // keeps negative values in range.
            if (inputType != GoalInputType.TIME)
              gearStep = (int) (oldValue * 10);
            else
              gearStep = (int) (oldValue / 10);

            resid = getResources().getIdentifier("gear" + (Math.abs(gearStep % 4)), "drawable", packageName);

            // A click sounds only when the frame changes. An empty slot gets a player created
            // instead of playing this time, and count then moves on, cycling 0, 1, 2.
            if (imageID == null || resid != imageID)
            {          	
              if (mp != null)
              {
                if (mp[count] != null)
                {
                  try {
                    mp[count].start();
                  } catch (IllegalStateException e)
                  {
                    // Logged rather than thrown, so that a player in a bad state does not stop the
                    // drag.
                    Log.w(TAG, "Unable to play clicker sound", e);
                  }
                }
                else
                  mp[count] = MediaPlayer.create(getContext(), R.raw.button);

                count = (count + 1) % MEDIA_PLAYERS;
              }

              imageID = resid;
            }
            gearImage.setImageResource(resid);

            lastPoint = currPoint;
            // Only the returned value is clamped at zero. oldValue keeps any negative amount for
            // the next move.
            res = Math.max(0, oldValue);
            break;
          }
        }
        return res;
      }

      public boolean onTouch(View v, MotionEvent event)
      {
        // Any gear touch commits typed text first.
        setEditable(false);
        if (GoalView.this.rollListener != null)
        {
          switch(event.getAction())
          {
            case MotionEvent.ACTION_DOWN:
              // Asks the parent not to intercept, so a scrolling container does not take over the
              // vertical drag. This happens only when a roll listener is set.
              getParent().requestDisallowInterceptTouchEvent(true);
              GoalView.this.rollListener.onStateChanged (GoalView.this, true);
              break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              getParent().requestDisallowInterceptTouchEvent(false);
              GoalView.this.rollListener.onStateChanged (GoalView.this, false);
              break;
          }
        }
        float res = processMotionEvent(event.getAction(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
          // Capped at 999.9 so that DECIMAL keeps one decimal place. TIME is displayed rounded,
          // through the true flag.
          if (inputType == GoalInputType.DECIMAL)
            res = Math.min(res, 999.9f);
          GoalView.this.setNumericValue (res, inputType == GoalInputType.TIME);
          if (editingDoneListener != null)
            editingDoneListener.onValueChanged(GoalView.this, res);
        }
        return true;
      }

    });

    // Each construction releases the shared players that earlier views created and replaces them.
    for (int i = 0; i < MEDIA_PLAYERS; i++)
    {
      if (mp[i] != null)
      {
        mp[i].release();
      }
      mp[i] = MediaPlayer.create(context, R.raw.button);
    }
  }

  private void setImage()
  {
    if (isSelected())
    {
      selectedImage.setVisibility (VISIBLE);
      unselectedImage.setVisibility (INVISIBLE);
      gearImage.setVisibility (VISIBLE);
    }
    else
    {
      selectedImage.setVisibility (INVISIBLE);
      unselectedImage.setVisibility (VISIBLE);
      gearImage.setVisibility (INVISIBLE);
    }
  }

  /**
   * Deselecting also ends an edit, committing and notifying.
   */
  public void setSelected (boolean selected)
  {
    super.setSelected (selected);
    setImage();
    if (!selected)
      setEditable (false);
  }

  /**
   * Picks the soft keyboard: decimal for DECIMAL and PACE, time for TIME, digits for INTEGER.
   */
  public void setInputType (GoalInputType inputType)
  {
    this.inputType = inputType;
    
    switch (inputType)
    {
      case DECIMAL:
      case PACE:
        editableValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        break;
        
      case TIME:
        editableValue.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        break;
        
      case INTEGER:
        editableValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        break;
    }    
  }
 
  private void setEditable (boolean value)
  {
    setEditable (value, true);
  }
  
  /**
   * With notify false, editing starts or ends without calling the start or done listeners. If the
   * view is already in the requested state, the call does nothing.
   */
  public void setEditable (boolean value, boolean notify) throws IllegalStateException
  {
    if (value && !editing)
    {
      if (notify && startEditingListener != null)
        startEditingListener.onDidSomething(this);
        
      editableValue.setVisibility(VISIBLE);
      // The editor is seeded with the displayed text and fully selected, so typing replaces it.
      editableValue.setText(this.value.getText());
      editableValue.requestFocus();

      editableValue.selectAll();
      this.value.setVisibility(GONE);
      editing = true;
    }
    else if (!value && editing)
    {
      // Cleared first: hiding the box takes its focus, and the focus listener calls this again.
      editing = false;
      editableValue.setVisibility(GONE);

      try {
        switch (inputType)
        {
          case DECIMAL:
            // Unparsable text raises NumberFormatException, which is caught below. numericValue
            // then stays unchanged while the display is restored.
            float newValue = StringUtils.parseToFloat(editableValue.getText().toString());
            setNumericValue (newValue, false);
            if (notify && editingDoneListener != null)
              editingDoneListener.onValueChanged(this, newValue);
            break;

          case TIME:
            List<Integer> actualTimes = new ArrayList<Integer>();

            // Empty pieces are skipped. One number is read as minutes ("45" gives 45 minutes), two
            // as hours:minutes ("1:30" gives 1 h 30 min), three as h:m:s. Four or more parts set
            // nothing.
            String[] times = editableValue.getText().toString().split(":");
            for (String time : times)
            {
              if (time.length() > 0)
                actualTimes.add (Integer.parseInt(time));
            }

            int hours = 0,
                minutes = 0,
                seconds = 0;

            // parses the time in the hh:mm:ss format
            switch (actualTimes.size())
            {
              case 1:
                minutes = actualTimes.get(0);
                setTime(hours, minutes, seconds, notify);
                break;
              case 2:
                hours = actualTimes.get(0);
                minutes = actualTimes.get(1);
                setTime(hours, minutes, seconds, notify);
                break;
              case 3:
                hours = actualTimes.get(0);
                minutes = actualTimes.get(1);
                seconds = actualTimes.get(2);
                setTime(hours, minutes, seconds, notify);
                break;
            }
            break;
          case INTEGER:
            int newInt = (int) StringUtils.parseToFloat(editableValue.getText().toString());
            setNumericValue (newInt, false);
            if (notify && editingDoneListener != null)
              editingDoneListener.onValueChanged(this, newInt);
            break;

          case PACE:
            throw new IllegalStateException("Cannot edit GoalView in PACE mode");
        }
      }
      catch (NumberFormatException e) {}

      // shows the value again
      this.value.setVisibility(VISIBLE);
      // hides the keyboard
      inputMgr.hideSoftInputFromWindow(editableValue.getWindowToken(), 0);
    }
  }

  /**
   * Converts to total seconds. The carries only normalise the parts, so the total is the same:
   * 0:90:75 becomes 75 s, then 91 min 15 s, then 1 h 31 min 15 s, which is 5475 s.
   */
  private void setTime(int hours, int minutes, int seconds, boolean notify)
  {
    // carry overflowing seconds and minutes
    minutes += seconds / 60;
    seconds = seconds % 60;

    hours += minutes / 60;
    minutes = minutes % 60;

    float secondValue = seconds + minutes * 60f + hours * 3600f;

    setNumericValue(secondValue, false);
    if (notify && editingDoneListener != null)
      editingDoneListener.onValueChanged(this, secondValue);
  }  

  /**
   * Only stores the external listener. internalListener, registered through super in init, calls
   * it.
   */
  public void setOnClickListener (View.OnClickListener l)
  {
    this.listener = l;
  }

  public void setOnEditingDoneListener(OnEditingDoneListener listener)
  {
    this.editingDoneListener = listener;
  }

  public void setOnStartedEditingListener(OnViewDidSomethingListener listener)
  {
    this.startEditingListener = listener;
  }

  public void setOnRollListener(OnViewStateChangedListener listener)
  {
    rollListener = listener;
  }

  public void setName (CharSequence name)
  {
    this.name.setText (name);
  }

  public void setUnit (CharSequence unit)
  {
    this.unit.setText (unit);
  }

  /**
   * The text is always shown as given. numericValue changes only when parsing succeeds, and a
   * failure is logged with the old number kept.
   */
  public void setValue (CharSequence value)
  {
    this.value.setText (value);
    try
    {
      switch (inputType)
      {
        case DECIMAL:
        case INTEGER:
          numericValue = StringUtils.parseToDouble(value.toString());
          break;
          
        case TIME:
          // In TIME, two parts are minutes:seconds here ("1:05" gives 65 s), whereas the inline
          // editor reads two parts as hours:minutes.
          String[] values = value.toString().split(":");
          if (values.length >= 3)
          {
            numericValue = StringUtils.parseToDouble(values[0])
              * 3600.0f + StringUtils.parseToDouble(values[1])
              * 60.0f + StringUtils.parseToDouble(values[2]);
          }
          else if (values.length == 2)
          {
            numericValue = StringUtils.parseToDouble(values[0])
              * 60.0f + StringUtils.parseToDouble(values[1]);
          }
          else
          {
            Log.w(TAG, "Invalid input format for time: " + value);
          }
          break;
          
        case PACE:
          values = value.toString().split(":");
          
          // "5:30" gives 330 seconds, which is then converted to a speed.
          numericValue = Units.paceToSpeed(Integer.parseInt(values[0]) * 60.0 + Integer.parseInt(values[1]));
          break;
      }
    }
    catch (Exception e)
    {
      Log.w(TAG, "Tried to set numeric value to " + value + " which is not considered valid for input type " + inputType, e);
    }
  }

  public CharSequence getValue()
  {
    return this.value.getText();
  } 

  /**
   * Examples: DECIMAL 12.34 shows "12.3" and 1234.5 shows "1235". TIME is cast to whole seconds
   * and, when roundDisplay is set, rounded to minutes first.
   */
  public void setNumericValue (final double value, final boolean roundDisplay)
  {
    this.numericValue = value;
    this.roundDisplay = roundDisplay;
    switch (inputType)
    {
      case DECIMAL:
        this.value.setText(value < 1000 ? String.format("%.1f", value) : String.valueOf((int)Math.round(value)));
        break;
        
      case TIME:
        this.value.setText(timeFormat.format((int) (roundDisplay ? TimeDateUtils.roundSecondsToMinutes(value) : value)));
        break;
        
      case INTEGER:
        this.value.setText(String.format("%d", (int)value));
        break;
        
      case PACE:
        this.value.setText(StringUtils.speedAsPace (value));
        break;
    }    
  }
  
  /**
   * Re-renders the stored number with the stored rounding flag.
   */
  public void refreshView()
  {
    setNumericValue(numericValue, roundDisplay);
  }

  public double getNumericValue()
  {
    return this.numericValue;
  }

  /**
   * DECIMAL and PACE are rounded to one decimal (7.26 gives 7.3), TIME to whole minutes, and
   * INTEGER to the nearest whole number.
   */
  public float getRoundedNumericValue()
  {
    float res;
    switch (inputType)
    {
      case DECIMAL:
      case PACE:
        res = Math.round ((float) numericValue * 10) / 10.0f;
        break;

      case TIME:
        res = (float) TimeDateUtils.roundSecondsToMinutes (numericValue);
        break;

      case INTEGER:
        res = Math.round (numericValue);
        break;
        
      default:
        res = (float) numericValue;
    }
    return res;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public GoalInputType getInputType()
  {
    return inputType;
  }

  /**
   * Releases the shared players and returns how many were non-null.
   */
  public static int releasePlayers()
  {
    int res = 0;
    if (mp != null)
    {
      for (MediaPlayer player : mp)
      {
        if (player != null)
        {
          player.release();
          ++res;
        }
      }
    }
    return res;
  }

  @NotNull
  protected TimeFormat getDefaultTimeFormat()
  {
    return new TimeFormat(true, true, true);
  }
}
