/*
 * Shows a small screen that either shortens a URL shared as plain text or displays a stored
 * result, moving through pending sign-in, shortening, shortened and error states. digestIntent
 * fills requestType, longUrl and requestId from the launching intent, or from saved state after
 * recreation. refreshState, run on each resume, picks the state from sign-in status, requestId and
 * whether ShortenService still has the request pending. setState swaps the matching lazily
 * inflated view into a ViewSwitcher. While resumed, two broadcast receivers move the state on as
 * service results arrive, and the buttons on the views retry, copy, share, notify or open details,
 * most of them finishing the activity.
 */
package com.garleto.googleurlshortener.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.notification.url.AnalyticsEvent;
import com.garleto.googleurlshortener.service.GetPublicAnalyticsServiceHelper;
import com.garleto.googleurlshortener.service.ShortenService;
import com.garleto.googleurlshortener.tracking.ActionDispatcher;
import com.garleto.googleurlshortener.tracking.ActionFactory;
import com.garleto.googleurlshortener.tracking.ActionSource;
import com.garleto.googleurlshortener.tracking.ActionType;
import com.garleto.googleurlshortener.widget.RoundedCornerTransform;

import java.security.InvalidParameterException;

public class ShortenActivity extends BaseActivity {

	private static final String LOG_TAG = AppUtils.getLogTag(ShortenActivity.class);
	
    /**
     * Read only for ACTION_VIEW launches; the id must be present, because the -1 default makes
     * digestIntent throw.
     */
    static final String EXTRA_SHORTEN_REQUEST_ID = "EXTRA_SHORTEN_REQUEST_ID";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in digestIntent when the activity
     * is recreated.
     */
    private static final String EXTRA_REQUEST_TYPE = "EXTRA_REQUEST_TYPE";
    private static final String EXTRA_LONG_URL = "EXTRA_LONG_URL";
	private static final String EXTRA_CURRENT_SHORTEN_REQUEST_ID = "EXTRA_CURRENT_SHORTEN_REQUEST_ID";
	private static final String EXTRA_ERROR_MESSAGE_RES_ID = "EXTRA_ERROR_MESSAGE_RES_ID";
	private static final String EXTRA_IS_ERROR_RECOVERABLE = "EXTRA_IS_ERROR_RECOVERABLE";
	
    private ShortenRequestType requestType;
	private String longUrl;
	/**
	 * -1 means no shortening has been started. requestShortening replaces it with the service's
	 * id, and the result receiver ignores broadcasts whose id differs from it.
	 */
	long requestId = -1;
	
	/**
	 * -1 means no message was chosen, and the error view then falls back to
	 * shorten_failed_general.
	 */
	int errorMessageResId = -1;
	/**
	 * Decides the error button: true shows Retry and calls requestShortening again; false shows OK
	 * and finishes with RESULT_CANCELED.
	 */
	boolean errorRecoverable = true;

	/**
	 * Null until the first setState call, so that first call always counts as a change.
	 */
	ShortenState state;
	private BroadcastReceiver shortenResultReceiver;
	
	com.garleto.googleurlshortener.model.ShortenedUrl shortenedUrl;
	
	private LayoutInflater inflater;
	private ViewSwitcher viewSwitcher;
	private View pendingView;
	private View shorteningView;
	private View shortenedView;
	private View errorView;
	
	private AnimationDrawable frameAnimation;
	private Animation enterAnimation;
	private Animation exitAnimation;
	private com.a.a.ao cornerTransform;

	/**
	 * Handed, together with the thumbnail ImageView, to the image request built in setState's
	 * SHORTENED branch; its a() reports the current shortenedUrl to
	 * ShortenRequestHelper.handleThumbnailLoaded.
	 */
	private com.a.a.f imageLoadCallback = new com.a.a.f() {
		
		@Override
		public void a() {
			ShortenRequestHelper.handleThumbnailLoaded(shortenedUrl, ShortenActivity.this, false);
		}
	};
	private BroadcastReceiver statusReceiver;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shorten);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		
	    enterAnimation = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_enter);
	    exitAnimation = AnimationUtils.loadAnimation(this, R.anim.vertical_slide_exit);
	    
		// Passing the saved bundle makes a recreated activity restore its fields instead of
		// re-reading the intent, which would otherwise start a second shortening.
		digestIntent(getIntent(), savedInstanceState);
	}

	@Override
	protected final boolean hasActionBar() {
		return false;
	}

	@Override
	protected final boolean usesToolbar() {
		return true;
	}

	@Override
	protected final void reprocessIntent() {
		super.reprocessIntent();
		// A null bundle forces the intent to be parsed afresh, discarding any restored fields.
		digestIntent(getIntent(), null);
	}

	@Override
	protected final ActivityManager.TaskDescription getTaskDescription() {
		return null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		throw new IllegalStateException("Something's wrong, activity should NOT be single top.");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(EXTRA_REQUEST_TYPE, requestType);
		outState.putString(EXTRA_LONG_URL, longUrl);
		// Saving requestId lets a recreated activity keep following the same request; if it were
		// lost and left at -1, refreshState would submit the URL again.
		outState.putLong(EXTRA_CURRENT_SHORTEN_REQUEST_ID, requestId);
		outState.putInt(EXTRA_ERROR_MESSAGE_RES_ID, errorMessageResId);
		outState.putBoolean(EXTRA_IS_ERROR_RECOVERABLE, errorRecoverable);
	}
	
	private void digestIntent(Intent intent, Bundle savedInstanceState) {
		setIntent(intent);
		final String action = intent.getAction();
		final String type = intent.getType();
		
		if (savedInstanceState == null) {
			// Only ACTION_SEND with MIME type text/plain is accepted as a new shortening; any
			// other action reaches the throw below.
			if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
				final String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The smart-share setting defaults to true, and then AppUtils.extractUrl pulls the
				// URL out of the shared text; otherwise the whole text is used. An empty result
				// later leads refreshState to a non-recoverable bad-request error.
				longUrl = prefs.getBoolean(getString(R.string.settings_smart_share_key), true) ? AppUtils.extractUrl(sharedText) : sharedText;
				requestType = ShortenRequestType.SHORTEN;

				ActionDispatcher.getInstance().track(ActionFactory.create(ActionType.UI_SHORTEN_URL, ActionSource.UI_FROM_SHORTEN_ACTIVITY, null));
			} else if (Intent.ACTION_VIEW.equals(action)) {
				requestId = intent.getLongExtra(EXTRA_SHORTEN_REQUEST_ID, -1);
				// A stored result is looked up by requestId alone, so there is no long URL to
				// retry with.
				longUrl = null;
				requestType = ShortenRequestType.SHOW_SHORTENED;
				
				if (requestId == -1) {
					throw new InvalidParameterException("digestIntent: Invalid requestId="+requestId);
				}
			} else {
				throw new InvalidParameterException("digestIntent: Invalid action="+action+" or type="+type);
			}
		} else {
			// On recreation the intent's extras are ignored and all fields, including error
			// details, come from the bundle.
			requestType = (ShortenRequestType) savedInstanceState.getSerializable(EXTRA_REQUEST_TYPE);
			longUrl = savedInstanceState.getString(EXTRA_LONG_URL);
			requestId = savedInstanceState.getLong(EXTRA_CURRENT_SHORTEN_REQUEST_ID, -1);
			errorMessageResId = savedInstanceState.getInt(EXTRA_ERROR_MESSAGE_RES_ID, -1);
			errorRecoverable = savedInstanceState.getBoolean(EXTRA_IS_ERROR_RECOVERABLE, true);
		}
		
		// ready is inherited; while it is false, the state is left to the refreshState call in
		// onResume.
		if (ready) refreshState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshState();
	    
		// Setup listener
		IntentFilter filter = new IntentFilter(ShortenService.ACTION_SHORTEN_RESULT);
		// Each receiver is built once and reused: it is registered on every resume and
		// unregistered on every pause.
		if (shortenResultReceiver == null) {
		    // The filter's action is received
		    shortenResultReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            // The request id travels under the key "EXTRA_RECEIVER", defaulting to 0;
		            // broadcasts for any other request are ignored by the check below.
		            long requestId = intent.getLongExtra("EXTRA_RECEIVER", 0);
		            new StringBuilder("onShortenResultBroadcastReceived: Received intent ").append(intent.getAction()).append(", request ID ").append(requestId);
		            
		            if (requestId == ShortenActivity.this.requestId) {
			            // Status -2 keeps the spinner; -3 clears credentials, asks for sign-in and
			            // shows a retryable error; -6 is a bad request that cannot be retried; 0
			            // loads the stored result. A missing status (-1) or any other value gives
			            // a retryable general error.
			            switch (intent.getIntExtra(ShortenService.EXTRA_STATUS, -1)) {
			            case -2:
			            	setState(ShortenState.SHORTENING, false);
			            	break;
			            case -3:
			            	com.garleto.googleurlshortener.auth.AuthHelper.getInstance();
			    			com.garleto.googleurlshortener.auth.AuthHelper.clearCredentials(ShortenActivity.this);
			    			requestSignIn();
			    			
			            	errorRecoverable = true;
			            	errorMessageResId = R.string.shorten_failed_not_authenticated;
							setState(ShortenState.ERROR, false);
							break;
			            case -6:
			            	errorRecoverable = false;
			            	errorMessageResId = R.string.shorten_failed_bad_request;
							setState(ShortenState.ERROR, false);
							break;
			            case 0:
			            	// Loading must come first, because the SHORTENED branch of setState
			            	// reads shortenedUrl's fields.
			            	loadShortenedUrl();
			            	setState(ShortenState.SHORTENED, false);
			                break;
			            default:
			            	errorRecoverable = true;
			            	errorMessageResId = R.string.shorten_failed_general;
							setState(ShortenState.ERROR, false);
			                break;
			            }
		            }
		        }
		    };
		}
		registerReceiver(shortenResultReceiver, filter);	

		IntentFilter filter1 = new IntentFilter(GetPublicAnalyticsServiceHelper.ACTION_RESULT);
	    if (statusReceiver == null) {
	        statusReceiver = new BroadcastReceiver() {

	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	// This receiver does not compare request ids; any successful result reloads
	            	// shortenedUrl for the current requestId.
	            	long requestId = intent.getLongExtra("EXTRA_REQUEST_ID", 0);
	                new StringBuilder("onReceive: Received intent ").append(intent.getAction()).append(", request ID ").append(requestId);
	                
	                switch (intent.getIntExtra(ShortenService.EXTRA_STATUS, -1)) {
	                case 0:
	                	loadShortenedUrl();
	                	
	                	if (state == ShortenState.SHORTENED) {
	                		// Forcing the same state rebinds labels, the star button and the
	                		// thumbnail in place, with no slide animation, because the current
	                		// view and the state are both unchanged.
	                		setState(state, true);
	                	}
	                	break;
	                }
	            }
	        };
	    }
	    registerReceiver(statusReceiver, filter1);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    if (shortenResultReceiver != null) {
		    try {
		    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		    	// registered; that case is logged and otherwise ignored.
		    	unregisterReceiver(shortenResultReceiver);
		    } catch (IllegalArgumentException e) {
		        Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		    }
	    }
	    
	    if (statusReceiver != null) {
		    try {
	            unregisterReceiver(statusReceiver);
		    } catch (IllegalArgumentException e) {
		        Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		    }
	    }
	}

	/**
	 * Works only from fields and stored data. For example, a signed-in SHORTEN with requestId -1
	 * and a non-empty longUrl starts shortening. A SHOW_SHORTENED with requestId 42 and no stored
	 * row shows an error whose button closes the screen.
	 */
	private void refreshState() {
		com.garleto.googleurlshortener.auth.AuthHelper.getInstance();
		if (com.garleto.googleurlshortener.auth.AuthHelper.isSignedIn(this)) {
			// User logged in, we should be able to show view !
			if (requestId == -1) {
				if (requestType == ShortenRequestType.SHOW_SHORTENED) {
					errorRecoverable = false;
	            	errorMessageResId = R.string.shorten_result_not_found;
					setState(ShortenState.ERROR, true);
				} else if (TextUtils.isEmpty(longUrl)) {
					errorRecoverable = false;
	            	errorMessageResId = R.string.shorten_failed_bad_request;
					setState(ShortenState.ERROR, true);
				} else {
					requestShortening();
				}
				
			} else {
				if (requestType == ShortenRequestType.SHOW_SHORTENED) {
	            	loadShortenedUrl();
	                if (shortenedUrl == null) {
						// errorMessageResId may still be -1 here, which shows the general failure
						// text. There is no long URL to retry with, so the button closes.
						errorRecoverable = false;
						setState(ShortenState.ERROR, true);
	                } else {
	                	setState(ShortenState.SHORTENED, true);
	                }
				} else {
					// A request the service still has pending keeps the spinner; otherwise it has
					// finished, and the stored row, or its absence, decides between the result and
					// an error.
					if (ShortenService.getInstance(this).isPending(requestId)) {
						setState(ShortenState.SHORTENING, true);
					} else {
		            	loadShortenedUrl();
		                if (shortenedUrl == null) {
							// Error text and recoverability keep whatever values were set earlier,
							// for example by the result receiver before recreation.
							setState(ShortenState.ERROR, true);
		                } else {
		                	setState(ShortenState.SHORTENED, true);
		                }
					}
				}
			}
			
		} else {
			// Prompt user to sign in
			setState(ShortenState.PENDING, false);
			requestSignIn();
		}
	}

	/**
	 * Called from refreshState and from the retry button. Sign-in is checked again because a -3
	 * result clears credentials. The state is set first so the spinner shows longUrl, and the new
	 * id replaces the old one, so late broadcasts for the old id are ignored.
	 */
	final void requestShortening() {
		com.garleto.googleurlshortener.auth.AuthHelper.getInstance();
		if (com.garleto.googleurlshortener.auth.AuthHelper.isSignedIn(this)) {
			setState(ShortenState.SHORTENING, false);
			requestId = ShortenService.getInstance(this).shorten(longUrl, 1000);
		} else {
			setState(ShortenState.PENDING, false);
			requestSignIn();
		}
	}
	
	final void loadShortenedUrl() {
		// Leaves shortenedUrl null when no stored row matches requestId.
		shortenedUrl = ShortenRequestHelper.findByRequestId(this, requestId);
	}

	@SuppressLint("InflateParams")
	private boolean setState(ShortenState newState, boolean forceRefresh) {
		boolean changed = false;
		final ShortenState oldState = state;
		new StringBuilder("setState: ").append(oldState).append(" -> ").append(newState);
		
		if (newState == null) {
			throw new InvalidParameterException("newState can't be null");
		}

		if (newState != oldState || forceRefresh) {
			changed = true;
			state = newState;

			View toAdd;
			// Every state except SHORTENING stops the spinner animation further down.
			boolean stopAnimation = true;
			
			switch (newState) {
			case PENDING:
				if (pendingView == null) {
					pendingView = inflater.inflate(R.layout.shorten_popup_pending, null);
				}
				toAdd = pendingView;
				break;
			case SHORTENING:
				if (shorteningView == null) {
					shorteningView = inflater.inflate(R.layout.shorten_popup_shortening, null);
				}
		        frameAnimation = (AnimationDrawable) ((ImageView) shorteningView.findViewById(R.id.frame_animation)).getDrawable();
		        // setVisible with restart set to true rewinds the AnimationDrawable to its first
		        // frame, so each time the spinner is shown it starts over.
		        frameAnimation.setVisible(true, true);
		        frameAnimation.start();
		        
		        shorteningView.findViewById(R.id.frame_animation);
				
		        ((TextView) shorteningView.findViewById(R.id.long_url)).setText(AppUtils.formatUrl(longUrl));
				
				toAdd = shorteningView;
				stopAnimation = false;
				break;
			case SHORTENED:
				if (shortenedView == null) {
					shortenedView = inflater.inflate(R.layout.shorten_popup_shortened, null);
					
			        shortenedView.findViewById(R.id.action_open).setVisibility(View.GONE);
			        shortenedView.findViewById(R.id.action_star).setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	// Starring updates the button and leaves the screen open, while copy,
				        	// notify and share below set RESULT_OK and finish.
				        	if (state == ShortenState.SHORTENED) {
					        	ShortenRequestHelper.toggleStar(shortenedUrl, (Button) view);
				        	}
				        }
				    });
			        shortenedView.findViewById(R.id.action_copy).setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	if (state == ShortenState.SHORTENED) {
					        	ShortenRequestHelper.copyToClipboard(shortenedUrl, ShortenActivity.this);
				        		setResult(Activity.RESULT_OK);
								finish();
				        	}
				        }
				    });
			        shortenedView.findViewById(R.id.action_show_notification).setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	if (state == ShortenState.SHORTENED) {
				        		com.garleto.googleurlshortener.notification.url.AnalyticsTracker.showNotification(AnalyticsEvent.FROM_USER_ACTION, shortenedUrl, ShortenActivity.this);
				        		setResult(Activity.RESULT_OK);
				        		finish();
				        	}
				        }
				    });
			        shortenedView.findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	if (state == ShortenState.SHORTENED) {
					        	ShortenRequestHelper.share(shortenedUrl, ShortenActivity.this);
				        		setResult(Activity.RESULT_OK);
								finish();
				        	}
				        }
				    });
				}
				ShortenRequestHelper.updateStarButton(shortenedUrl, (Button) shortenedView.findViewById(R.id.action_star));
				
                // Labels are rebound on every entry because shortenedUrl may have been reloaded.
                // shortenedUrl must be non-null here, or these lines throw.
                final TextView shortUrlView = (TextView) shortenedView.findViewById(R.id.short_url);
                shortUrlView.setText(shortenedUrl.shortUrlLabel);
                shortUrlView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	if (state == ShortenState.SHORTENED) {
	                        // Opens the details screen for the short URL, tagged with
	                        // SHORTEN_ACTIVITY as its origin, and closes this one.
	                        Intent intent = new Intent(ShortenActivity.this, AnalyticsActivity.class);
	                        intent.putExtra("EXTRA_SHORT_URL", shortenedUrl.shortUrl);
	                        intent.putExtra("EXTRA_ORIGIN", AnalyticsOrigin.SHORTEN_ACTIVITY);
	                        ShortenActivity.this.startActivity(intent);
	        				finish();
			        	}
			        }
			    });

                final TextView longUrlView = (TextView) shortenedView.findViewById(R.id.long_url);
                longUrlView.setText(shortenedUrl.longUrlLabel);
                longUrlView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	if (state == ShortenState.SHORTENED) {
							AppUtils.openUrl(ShortenActivity.this, shortenedUrl.longUrl);
	        				finish();
			        	}
			        }
			    });
			    
                // ShortenRequestHelper picks one of the two drawables for this shortenedUrl; the
                // same drawable is passed to both placeholder calls of the request below.
                final Drawable placeholder = ShortenRequestHelper.getPlaceholder(this, shortenedUrl, 
						R.drawable.ic_card_url_preview_shorten, 
						R.drawable.ic_card_url_preview_shorten_reverse);
                final com.a.a.aj req = com.a.a.z.a(this)
						.a(shortenedUrl.thumbnailUrl)
						.b(placeholder)
						.a(placeholder)
						;
				// Built once, from the popup image size and the inner corner radius, then reused
				// for every later thumbnail load.
				if (cornerTransform == null) {
					cornerTransform = new RoundedCornerTransform(
							this, 
							getResources().getDimensionPixelSize(R.dimen.shorten_popup_image_width), 
							getResources().getDimensionPixelSize(R.dimen.shorten_popup_image_height), 
							getResources().getDimensionPixelSize(R.dimen.card_corner_radius_inner), 
							1);
				}
				req.a(cornerTransform)
                .a((ImageView) shortenedView.findViewById(R.id.url_thumbnail), imageLoadCallback)
                ;

				toAdd = shortenedView;
				break;
			case ERROR:
				// The title and button text are reset on each entry because errorMessageResId and
				// errorRecoverable change between errors.
				if (errorView == null) {
					errorView = inflater.inflate(R.layout.shorten_popup_error, null);
					errorView.findViewById(R.id.retry)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (state == ShortenState.ERROR) {
								if (errorRecoverable) {
									requestShortening();
									
								} else {
					        		setResult(Activity.RESULT_CANCELED);
									finish();
								}
							}
						}
					});
				}
				((TextView) errorView.findViewById(R.id.title)).setText(
						errorMessageResId == -1 ? R.string.shorten_failed_general : errorMessageResId);
				((TextView) errorView.findViewById(R.id.retry)).setText(
						errorRecoverable ? R.string.action_retry : R.string.action_ok);
				toAdd = errorView;
				break;
			default:
				throw new InvalidParameterException("Invalid newState="+newState);
			
			}
			
			// Only a shown result reports its short URL; every other state is tracked with null.
			final String actionUrl = state == ShortenState.SHORTENED && shortenedUrl != null 
					? shortenedUrl.shortUrl : null;
			ShortenRequestHelper.trackDisplayedUrl(actionUrl, this, ActionSource.UI_FROM_SHORTEN_ACTIVITY);
			
			// Clearing frameAnimation lets later non-spinner calls skip stopping it again.
			if (stopAnimation && frameAnimation != null) {
				frameAnimation.stop();
				frameAnimation = null;
			}
	
			// The first view is added without animation so the screen opens without a slide.
			if (viewSwitcher.getChildCount() == 0) {
		    	viewSwitcher.setInAnimation(null);
		    	viewSwitcher.setOutAnimation(null);
			    viewSwitcher.addView(toAdd);
		    } else if (viewSwitcher.getCurrentView() != toAdd || oldState != newState) {
		    	// The switcher keeps at most two children and replaces the hidden one. For
		    	// example, with child 0 displayed, an error puts errorView at index 1, after
		    	// removing any old child there, and showNext slides it in.
		    	final int switchIndex = viewSwitcher.getDisplayedChild() == 0 ? 1 : 0;
		    	if (viewSwitcher.getChildCount() == 2) viewSwitcher.removeViewAt(switchIndex);
		    	
		    	viewSwitcher.addView(toAdd, switchIndex);
		    	viewSwitcher.setInAnimation(enterAnimation);
		    	viewSwitcher.setOutAnimation(exitAnimation);
		    	viewSwitcher.showNext();
		    } else {
		    	// Reached only by a forced refresh of the view already shown: its content was
		    	// rebound in place, so no switch is reported.
		    	changed = false;
		    }
		}

		return changed;
	}
	
}
