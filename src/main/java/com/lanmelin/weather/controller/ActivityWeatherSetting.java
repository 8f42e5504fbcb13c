/*
 * Shows the weather for a saved location and runs a location lookup when that location is missing
 * or rejected. onCreate builds the views and the main-thread handler m_HandleRequest, then
 * requestUpdateWeather sends it a start message. That handler reads the saved WOEID, fetches
 * weather on a worker thread and fills the views. When no WOEID is saved, the second handler
 * m_HandleGPS and MyLocationListener take over. They wait for a network or GPS fix, try each
 * WOEIDProvider in turn, save the first WOEID found and then request the weather again. Fields
 * such as locationWoeid, woeidProviderIndex, tryGps and m_RequestResult carry state between these
 * callbacks.
 */
package com.lanmelin.weather.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelin.R;
import com.lanmelin.util.CheckConnection;
import com.lanmelin.util.ViewUtils;
import com.lanmelin.weather.model.WOEIDProvider;
import com.lanmelin.weather.model.WeatherDataModel;
import com.lanmelin.weather.model.WeatherInfo;
import com.lanmelin.weather.model.WeatherInputException;
import com.lanmelin.weather.model.WeatherPreferences;
import com.lanmelin.weather.model.YahooWeatherHelper;

public class ActivityWeatherSetting extends Activity {

	private static final String TAG = "YahooWeather";
	private static final int REG_GET_LOCATION_SATRT = 100;
	private static final int REG_GET_LOCATION_FINISH = 101;
	private static final int REG_GET_LOCATION_SEARCHING = 102;
	/**
	 * The weather message codes reuse the values 100 to 102 of the location codes. In
	 * m_HandleRequest, a REG_GET_WEATHER_START message is therefore handled by the case labelled
	 * REG_GET_LOCATION_SATRT.
	 */
	private static final int REG_GET_WEATHER_START = 100;
	private static final int REG_GET_WEATHER_FINISH = 101;
	private static final int REG_GET_WEATHER_INPUT_ERROR = 102;
	/**
	 * Results of getDataByLocatition, stored in m_RequestResult and passed to getLocationFinish.
	 */
	private static final int LOCATION_OK = 0;
	private static final int LOCATION_NOWOEID = 1;
	private static final int LOCATION_GET_FAILED = 2;
	private static final int	LOCATION_ERROR			= -1;
	 
	/**
	 * Index of the next WOEIDProvider to try. -1 means no lookup has run yet. getDataByLocatition
	 * post-increments it on each attempt.
	 */
	private int woeidProviderIndex = -1;
	private WeatherPreferences m_Preferneces; // Saved data
	private WeatherDataModel m_DataModel; // Data model
	private WeatherInfo m_WeatherInfo; // Weather information
	/**
	 * Set after a 2 s delay or when a location provider is disabled. While it is true, onResume
	 * starts a new location lookup and clears it.
	 */
	private boolean resume = false;
	
	// text view
	private TextView m_TextLocation; // Save city name
	private TextView m_TextCountry; // Save country name
	private TextView m_Temperature; // Save Temperature
	private TextView m_Wind;
	private TextView m_Humimidy;
	private TextView m_Visibility;
	private TextView m_Date;
	private WeatherPreferences m_Preference;
	
	// forecast textview
	private TextView m_DayOne;
	private TextView m_DayTwo;
	private TextView m_temperatureHOne;
	private TextView m_temperatureHTwo;
	private TextView m_temperatureLOne;
	private TextView m_temperatureLTwo;
	
	// Progression
	private ProgressDialog				m_Dialog;
	private ProgressDialog				m_GPSDialog;

	// Handles
	private Handler	m_HandleRequest;
	
	// Image view
	private ImageView						m_WeatherIcon;
	private ImageView						m_WeatherIconOne;
	private ImageView						m_WeatherIconTwo;
	private AlphaAnimation transAnim;
	private AlphaAnimation transAnim1;
	
	// Layout package:
	private RelativeLayout layoutView;
	private ProgressBar progressBar;
	private LinearLayout weatherLayout;
	
	private Handler 						m_HandleGPS;
	/**
	 * Carries the AsyncTask result to the REG_GET_LOCATION_FINISH case, because that message holds
	 * only its code.
	 */
	private int m_RequestResult	= -1;
	
	/**
	 * Chooses the provider for the next getWoeIDByGPS call: false uses network location, true uses
	 * GPS.
	 */
	private boolean tryGps = false; // use network
	/**
	 * Last fix from MyLocationListener. It stays null until a fix arrives, and the lookup code
	 * waits for it.
	 */
	private Location locationWoeid;
	private LocationListener mlocListener; // Location listener
	private LocationManager mlocManager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
    	try {
    		setContentView(R.layout.weather_setting);
    		initAnimations();
    		// Initialize main
    		initMain();
    	} catch (InflateException ex) {
    		ViewUtils.handleContentViewException(this, ex);
    		finish();
    	} catch (OutOfMemoryError ex) {
    		ViewUtils.handleContentViewException(ex);
    		finish();
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	final MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.change_weather_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int nSelectID = item.getItemId();

		switch (nSelectID) {
		case R.id.change_location:
			// Restarts the provider search from the first WOEIDProvider before asking for a new
			// fix.
			woeidProviderIndex = 0;
			initializeHandleRequestGPS();
    		getWoeIDByGPS();
			break;

		case R.id.weather_refresh:
			// Reloads weather for the saved WOEID without a new location lookup.
			updateDataOfCurrentLocation();
		
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initMain() {
		layoutView = (RelativeLayout) findViewById(R.id.layoutView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		weatherLayout = (LinearLayout) findViewById(R.id.weatherLayout);
		
		// Get views
		m_TextLocation = (TextView) findViewById(R.id.location);
		m_TextCountry = (TextView) findViewById(R.id.country);
		m_Temperature = (TextView) findViewById(R.id.temperature);
		m_Wind = (TextView) findViewById(R.id.windValue);
		m_Humimidy = (TextView) findViewById(R.id.humidityValue);
		m_Visibility = (TextView) findViewById(R.id.visiValue);
		m_WeatherIcon = (ImageView) findViewById(R.id.weather_icon);
		m_DayOne = (TextView) findViewById(R.id.day_one);
		m_DayTwo = (TextView) findViewById(R.id.day_two);
		m_temperatureHOne = (TextView) findViewById(R.id.temperature_high_one_value);
		m_temperatureHTwo = (TextView) findViewById(R.id.temperature_high_two_value);
		m_temperatureLOne = (TextView) findViewById(R.id.temperature_low_one_value);
		m_temperatureLTwo = (TextView) findViewById(R.id.temperature_low_two_value);
		m_DayTwo = (TextView) findViewById(R.id.day_two);
		m_WeatherIconOne = (ImageView) findViewById(R.id.weather_icon_one);
		m_WeatherIconTwo = (ImageView) findViewById(R.id.weather_icon_two);
		m_Date = (TextView) findViewById(R.id.dateTime);

		// Initialize data
		initializeData();
		// Update data of current location
		updateDataOfCurrentLocation();
		
		// Add listener
		layoutView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A tap fades the layout out, and the animation listener finishes the activity
				// when the fade ends.
				m_HandleRequest.post( new Runnable(){
                    
                    public void run() {
                    	layoutView.startAnimation(transAnim1);
                    }
                    
                });
				
			}
		});
		
		// start animation
		layoutView.startAnimation(transAnim);
		
		// The first onResume right after onCreate sees resume still false and skips the location
		// lookup. Only resumes after 2 s restart it.
		Handler h = new Handler();
        h.postDelayed(new Runnable () {
       
                public void run() {
                        resume = true;                          
                }
        }, 2000);   
	}
	
	/**
	 * Builds the 900 ms fade-in used at start and the 900 ms fade-out used on tap.
	 */
	private void initAnimations() { 
        transAnim = new AlphaAnimation(0,1);//AlphaAnimation(float fromAlpha,float toAlpha)alpha 0是完全透明,1是完全不透明
        transAnim.setDuration(900);
        transAnim1 = new AlphaAnimation(1,0);
        transAnim1.setDuration(900);
        
        // Clicks are disabled when the fade-out starts, so no further taps reach the layout, and
        // the activity finishes when it ends.
        transAnim1.setAnimationListener(new AlphaAnimation.AnimationListener() {
            
                public void onAnimationEnd(Animation animation) {
                		finish();                		
                }

                
                public void onAnimationRepeat(Animation animation) {
                        
                }

                
                public void onAnimationStart(Animation animation) {
                	layoutView.setClickable(false);
                }
        });
	} 

	/**
	 * Initialize private members
	 */
	private boolean initializeData() {
		boolean bRet = false;

		final Context context = getApplicationContext();

		// This instance is read for the saved WOEID in the REG_GET_LOCATION_SATRT case.
		m_Preferneces = WeatherPreferences.getInstance(context); // Get saved
																	// location
		if (null == m_Preferneces) {
			Log.e(TAG, "Get preference instance failed, check please");
			return bRet;
		}

		// A second reference from the same getInstance call. getDataByLocatition writes the found
		// WOEID through it.
		m_Preference = WeatherPreferences
				.getInstance(getApplicationContext());
		if (null == m_Preference) {
			Log.e(TAG, "Can not get preference");
			return bRet;
		}

		m_DataModel = WeatherDataModel.getInstance();
		if (null == m_DataModel) {
			Log.e(TAG, "Can not get data model");
			return bRet;
		}

		bRet = true;

		// Only reached when preferences and data model were both obtained; on any failure
		// m_HandleRequest is not created.
		initializeHandleRequest();

		return bRet;
	}
	
	private void updateDataOfCurrentLocation() {
		// If the connectivity check fails, nothing is requested and the current views stay as they
		// are.
		if( CheckConnection.checkInternetConnectivityDialog( this ) ) {
	    	// Hides the weather views behind the progress bar until REG_GET_WEATHER_FINISH swaps
	    	// them back.
	    	if (progressBar.getVisibility() == View.GONE) {
				progressBar.setVisibility(View.VISIBLE);
				weatherLayout.setVisibility(View.GONE);
			}
			requestUpdateWeather();
		}
	}
	
	/**
	 * Request weather information
	 */
	private void requestUpdateWeather() {
		// Create a new thread to request the weather
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final Looper looper = Looper.myLooper();
				// m_HandleRequest was created on the main thread, so this runnable runs there
				// after 300 ms. It sends the start message and quits the worker's looper, which
				// lets Looper.loop return and the thread end.
				m_HandleRequest.postDelayed(new Runnable() {

					public void run() {
						// Send message to handle request
						final Message msgFetchData = new Message();
						msgFetchData.what = REG_GET_WEATHER_START;
						m_HandleRequest.sendMessage(msgFetchData);
						looper.quit();
					}

				}, 300);

				Looper.loop();
			}
		});
		thread.start();
	}
	

	/**
	 * Request weather information in another thread
	 */
	private void initializeHandleRequest() {
		// Bound to the main thread. Worker threads send their results here, so every view update
		// happens on the UI thread.
		m_HandleRequest = new Handler() {
			
			private void updateWeatherInfo( final WeatherInfo weather) {
				
				if (null == weather) {
					Log.e(TAG, "Weather is null");
					return;
				}

				final String strCode = weather.getCode();
				final int nCode = getImageByCode(strCode);
				m_WeatherIcon.setImageResource(nCode);
				
				String strFmt; // Format of data
				
				// Update forecast
				m_DayOne.setText(weather.getFDay().get(0));
				m_DayTwo.setText(weather.getFDay().get(1));
				
				int nImageOne = getImageByCode(weather.getFCode().get(0));
				int nImageTwo = getImageByCode(weather.getFCode().get(1));
				m_WeatherIconOne.setImageResource(nImageOne);
				m_WeatherIconTwo.setImageResource(nImageTwo);
				
				m_temperatureHOne.setText(weather.getHigh().get(0) + " " + weather.getTempUnit());
				m_temperatureHTwo.setText(weather.getHigh().get(1) + " " + weather.getTempUnit());
				m_temperatureLOne.setText(weather.getLow().get(0) + " " + weather.getTempUnit() ); 
				m_temperatureLTwo.setText(weather.getLow().get(1) + " " + weather.getTempUnit());
				
				// Update temperature
				strFmt = getString(R.string.str_temperature_fmt);
				// The resource format gets one argument made of value and unit; for example a
				// temperature of "20" with unit "C" is passed as "20 C".
				final String strTemperature = String.format(strFmt, weather.getTemperature() + " " + weather.getTempUnit());

				
				// Update views
				m_TextLocation.setText(weather.getCity());
				m_TextCountry.setText(weather.getCountry());
				m_Temperature.setText(strTemperature);
				m_Wind.setText(weather.getWind() + " " + weather.getSpeedUnit());
				m_Date.setText(weather.getDate());
				
				strFmt = getString(R.string.str_humidity_fmt);
				final String strHumidity = String.format(strFmt, weather.getHumidity());
				m_Humimidy.setText(strHumidity);
				
				strFmt = getString(R.string.str_visi_fmt);
				final String strVisi = String.format(strFmt,
						                             weather.getVisibility() + " " + weather.getDistUnit());
				m_Visibility.setText(strVisi);
			} //end of updateWeatherInfo
			
			@Override
			public void handleMessage(Message message) {
				final int nRequest = message.what;

				switch (nRequest) {
				// Also reached by REG_GET_WEATHER_START, which has the same value 100.
				case REG_GET_LOCATION_SATRT:
					// Get saved location
					final String strWOEID = m_Preferneces.getLocation();
					// A saved location of "0" skips the weather fetch and starts the location
					// lookup instead.
					if( strWOEID.equals("0")){ // first time
						initializeHandleRequestGPS();
						getWoeIDByGPS(); 
						break;
					}else{
					// The network fetch runs off the main thread. Its result goes into the shared
					// field m_WeatherInfo, and the message sent back to this handler carries only
					// the outcome code.
					final Thread threadRegisterSearch = new Thread(
							new Runnable() {
								public void run() {
									final Message msgRegSearch = new Message();
									try {
										m_WeatherInfo = m_DataModel.getWeatherData(
												strWOEID, ActivityWeatherSetting.this);
										msgRegSearch.what = REG_GET_WEATHER_FINISH;
									} catch (WeatherInputException e) {
										msgRegSearch.what = REG_GET_WEATHER_INPUT_ERROR;
										Log.w(TAG,
												"Invalid WOEID: "
														+ strWOEID);
									}
									
									sendMessage(msgRegSearch);
								}
							});
					threadRegisterSearch.start();

					break;
					}
				case REG_GET_WEATHER_FINISH:
					// m_WeatherInfo was assigned by the worker before it sent this message; a null
					// value leaves the old views in place.
					if (null != m_WeatherInfo) {
						updateWeatherInfo(m_WeatherInfo);
					}
					
					progressBar.setVisibility(View.GONE);
					weatherLayout.setVisibility(View.VISIBLE);

					break;

				case REG_GET_WEATHER_INPUT_ERROR:
					// Once every provider has been tried, getLocationFinish(-1) shows a toast and
					// closes the activity.
					if( woeidProviderIndex >= WOEIDProvider.values().length){
						getLocationFinish(-1);
					}else{
						// Tries the next provider for the current fix. On LOCATION_OK the new
						// WOEID has been saved, and requestUpdateWeather fetches weather for it.
						// On LOCATION_ERROR a new location lookup starts.
						final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

						protected Integer doInBackground(
								Void... params) {
							return getDataByLocatition();
						}

						protected void onPostExecute(
								Integer result) {
							super.onPostExecute(result);
							if (result == LOCATION_OK) {
								requestUpdateWeather();
							}
							if (result == LOCATION_ERROR) {
								initializeHandleRequestGPS();
								getWoeIDByGPS(); 
								
							}
						}

					};
					task.execute();

				}
					break;

				default:
					Log.e(TAG, "Can not handle this message");
					break;
				}
			}
		};
	}
	
	/**
	 * Get weather image by weather code
	 * 
	 * @param strCode
	 *            : Weather code
	 * @return Weather image resource in application
	 */
	private int getImageByCode(final String strCode) {
		// Stays at c0 when the code is null or matches no table row.
		int nImageCode = R.drawable.c0;

		if (null != strCode) {
			// Integer.parseInt throws NumberFormatException for a non-numeric code; it is not
			// caught here.
			final int nCode = Integer.parseInt(strCode);
			final int nNumber = YahooWeatherHelper.m_ImageArr.length;

			// Each row holds a drawable in column 0 and a weather code in column 1. The first row
			// whose column 1 equals nCode gives the image.
			for (int i = 0; i < nNumber; ++i) {
				if (nCode == YahooWeatherHelper.m_ImageArr[i][1]) {
					nImageCode = YahooWeatherHelper.m_ImageArr[i][0];
					break;
				}
			}
		} else {
			Log.e(TAG, "Code is null");
		}
		return nImageCode;
	}
	

	private void initializeHandleRequestGPS() {
		 // Runs a small state machine. START moves to SEARCHING, SEARCHING repeats until
		 // locationWoeid is set and then resolves a WOEID in the background, and FINISH hands
		 // m_RequestResult to getLocationFinish.
		 m_HandleGPS = new Handler() {
    		@Override
    		public void handleMessage(Message message) {
    			final int nRequest = message.what;
    			
    			switch(nRequest) {
    			case REG_GET_LOCATION_SATRT:
    				final Message msgRegSearch = new Message();
    				msgRegSearch.what = REG_GET_LOCATION_SEARCHING;
    				sendMessage(msgRegSearch);					
    				break;
    				
				case REG_GET_LOCATION_SEARCHING:		
					// While no fix exists, SEARCHING is re-sent at once, so the handler keeps
					// polling through the message queue until onLocationChanged stores a location.
					if (null != locationWoeid) {
						final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
							protected Integer doInBackground(Void... params) {
								if (woeidProviderIndex >= WOEIDProvider.values().length) {
									return LOCATION_ERROR;
								}
								// A lookup started before any provider was tried begins at
								// provider 0.
								if (woeidProviderIndex < 0) woeidProviderIndex = 0;
								
								int result;
								try {
									// Tries providers until one returns a WOEID. For example, with
									// three providers and index 0, the loop can call providers 0,
									// 1 and 2 and stops when the index reaches 3. It also stops at
									// once when m_DataModel is null.
									do {
										result = getDataByLocatition();
									} while (result != LOCATION_OK && null != m_DataModel
											&& woeidProviderIndex < WOEIDProvider.values().length);
								} catch (final IllegalStateException e) {
									Log.e(TAG, "Exhausted all WOEIDs", e);
									return LOCATION_ERROR;
								}
								
								return result;
							}
							
							protected void onPostExecute(Integer result) {
								// The result crosses to the FINISH case through a field, since the
								// message only names the state.
								m_RequestResult = result.intValue();	
								final Message msgFinish = new Message();
								msgFinish.what = REG_GET_LOCATION_FINISH;
								sendMessage(msgFinish);
			            	}
						};
						
						task.execute();
					} else {
						// No location yet, keep polling
						final Message msgRegSearchAgain = new Message();
						msgRegSearchAgain.what = REG_GET_LOCATION_SEARCHING;
						sendMessage(msgRegSearchAgain);
					}
					break;
    			
    			case REG_GET_LOCATION_FINISH:
    				getLocationFinish(m_RequestResult);
    				
    				break;
    				
				default:
					Log.e(TAG, "Can not handle this message");
					break;
				}
			}
    	};
    }
	
	private int getDataByLocatition() throws IllegalStateException {
		// Returns before touching woeidProviderIndex, so a missing fix does not use up a provider.
		if (null == locationWoeid) {
			Log.i(TAG, "Waiting for location");
			return LOCATION_ERROR;
		}

		if (null != m_DataModel) {
			// Throws for an index outside the provider array; the GPS handler catches this and
			// reports LOCATION_ERROR.
			if ((woeidProviderIndex < 0) || (woeidProviderIndex >= WOEIDProvider.values().length)) {
				throw new IllegalStateException("WOEID provider index is "
						+ woeidProviderIndex);
			}
			// The post-increment moves to the next provider even if this one fails. Index 1
			// queries provider 1 and leaves 2.
			final String strWOEID = m_DataModel.getWOEIDByLocation(locationWoeid, WOEIDProvider.values()[woeidProviderIndex++]);
			if (null != strWOEID) {
				// The weather request path later reads the location back through
				// m_Preferneces.getLocation.
				m_Preference.setLocation(strWOEID);

				return LOCATION_OK;
			}

		}

		else {
			Log.e(TAG, "No data model when requesting data by location");
		}
		return LOCATION_ERROR;
	}
    
	/**
	 * Starts a location request on the provider chosen by tryGps and shows a cancelable progress
	 * dialog. Cancelling stops updates and closes the activity. Every caller builds m_HandleGPS
	 * first, because the listener sends its fix there.
	 */
	private void getWoeIDByGPS() { 
		// Fall back to GPS if the network location does not arrive in time
		new Handler().postDelayed(new Runnable() {
         public void run() {
         	// After 12 s, a still-visible network dialog means no fix arrived, so the request is
         	// retried over GPS. In the GPS branch m_Dialog is a new dialog that is never shown, so
         	// the next check takes the else branch and resets tryGps to false.
         	if(m_Dialog.isShowing() ) {
         		try {
         			m_Dialog.dismiss();
         		} catch (IllegalArgumentException e) {
         			
         		}
	     		mlocManager.removeUpdates(mlocListener);				
				tryGps = true; // Use gps
				getWoeIDByGPS();
				Toast.makeText(ActivityWeatherSetting.this, R.string.switching_to_gps, Toast.LENGTH_SHORT).show();				
         	}else{
         		tryGps = false;
             }
    	 }
	 }, 12000);
		
		// A new listener replaces the field on each call, and removeUpdates elsewhere acts on
		// whichever listener the field holds.
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		mlocListener = new MyLocationListener();
		
    	m_Dialog = new ProgressDialog(ActivityWeatherSetting.this);
    	m_GPSDialog = new ProgressDialog(ActivityWeatherSetting.this);
    	
				if (tryGps) {						// Using gps		
					mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
					m_GPSDialog.setTitle(R.string.initializingGPS_title);
					m_GPSDialog.setMessage(getString(R.string.initializingGPS_message));
					m_GPSDialog.setCancelable(true);
					m_GPSDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mlocManager.removeUpdates(mlocListener);
							finish();
						}
					});
					
					if (!isFinishing()) {
						try {
							m_GPSDialog.show();
						} catch (WindowManager.BadTokenException e) {
							Log.e(TAG, "Unable to show wireless dialog", e);
						}
					}
			} else {								// Using network
				try {
					// requestLocationUpdates throws IllegalArgumentException when the network
					// provider does not exist; the dialog is still shown.
					mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "network is not valid on this device", e);
				}
            	
				m_Dialog.setTitle(R.string.initializingWireless_title);
				m_Dialog.setMessage(getString(R.string.initializingWireless_message));
				m_Dialog.setCancelable(true);
				
				if (!isFinishing()) {
					try {
						m_Dialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(TAG, "Unable to show wireless dialog", e);
					}                            
    			}
				
				m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    				mlocManager.removeUpdates(mlocListener);
	    				finish();
	    			}
	    		});
				
			} // End for using wireless 
		} 

	/**
	 * After get location
	 * 
	 */
	private void getLocationFinish(final int nGetResult) {
		// LOCATION_OK reloads weather for the newly saved WOEID. LOCATION_ERROR shows a toast and
		// finishes. Values not listed in the switch do nothing.
		final Intent changeResult = new Intent();
    	
    	switch(nGetResult) {
    	case LOCATION_OK: 
    		updateDataOfCurrentLocation();
    		break;
    		
    	case LOCATION_NOWOEID:
    	case LOCATION_GET_FAILED:
			setResult(RESULT_CANCELED, changeResult);
    		break;
    		
    	case LOCATION_ERROR:
    		Toast.makeText(this, R.string.no_weather, Toast.LENGTH_SHORT).show();
    		finish();
    		break;
    	}
	}
	
	
	private class MyLocationListener implements LocationListener  
    {
    	public void onLocationChanged(Location loc) {  
    		// Stored before the handler is told, so the SEARCHING case finds it non-null.
    		locationWoeid = loc;
    		try {
    			if (m_Dialog.isShowing()) {
    				m_Dialog.dismiss();     // Terminate showing dialog
    			}
    			if (m_GPSDialog.isShowing()) {
					m_GPSDialog.dismiss();
				}        
			} catch (IllegalArgumentException e) {
			}
			// Updates stop after the first fix, so each lookup uses a single location.
			mlocManager.removeUpdates(mlocListener);    
			final Message regSearchLocation = new Message();
			regSearchLocation.what = REG_GET_LOCATION_SATRT;
			// Starts the m_HandleGPS state machine at START.
			m_HandleGPS.sendMessage(regSearchLocation);
    	}

    	public void onProviderDisabled(String provider) {  
    		int noLocationTitle;
    		int noLocation;
    		
    		// The dialog text depends on which provider was being tried when it was disabled.
    		if (tryGps) {
    			noLocationTitle = R.string.no_gps_title;
    			noLocation = R.string.strNoGps;
    		} else {
    			noLocationTitle = R.string.no_wireless_title;
    			noLocation = R.string.no_wireless;
			}
    				
			if (!isFinishing()) {
    				final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWeatherSetting.this);
    				builder.setTitle(noLocationTitle).setMessage(noLocation).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
							try {
								 // Opens the system location settings; a device without that
								 // screen only shows the exception message.
								 startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
							} catch (final ActivityNotFoundException ex) {
								Toast.makeText(ActivityWeatherSetting.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
    				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();
    						finish();
    					}
    				}).create().show();	
    			}
    			
    			// Setting resume lets onResume restart the lookup when the user comes back from
    			// settings.
    			resume = true;   
    	        if (m_Dialog.isShowing()) {
    				m_Dialog.dismiss();
    			}
    			if (m_GPSDialog.isShowing()) {
    				m_GPSDialog.dismiss();
    			}
    	        mlocManager.removeUpdates(mlocListener);
    	} 
    	

       	public void onProviderEnabled(String provider) {  
       	}
       
       	public void onStatusChanged(String provider, int status, Bundle extras) {  
    	}

    } 
    @Override
    public void onResume() { 

        // Restarts the location lookup only when resume is set and connectivity is present.
        // Clearing the flag stops a later resume from repeating it.
        if( resume && CheckConnection.checkInternetConnectivityDialog( this ) ) { 
            initializeHandleRequestGPS();
    		getWoeIDByGPS();
            resume = false;
        } 
        super.onResume(); 
    } 
    
    @Override
    protected void onDestroy() {
    	// Stops location updates and closes the network dialog so neither outlives the activity.
    	if (null != mlocManager) {
    		mlocManager.removeUpdates(mlocListener);
    	}
    	if (null != m_Dialog && m_Dialog.isShowing()) {
    		m_Dialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Marks the humidity title as selected and draws its text in light gray each time the
    	// activity starts.
    	findViewById(R.id.humidityTitle).setSelected(true);
    	((TextView) findViewById(R.id.humidityTitle)).setTextColor(Color.LTGRAY);
    }
    
}
