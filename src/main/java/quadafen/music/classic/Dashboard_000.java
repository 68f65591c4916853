/*
 * Shows a dashboard screen whose items sit in a scrollable dashboard layout, where tapping an item
 * launches the activity class found at the same position in a string array. onCreate inflates the
 * item stub, sets up the action bar in either home or themed form, and loads the background image
 * once the maximum texture size is known. The other lifecycle callbacks pass through to
 * LifecycleHelper. onDestroy releases drawables across the whole view tree. A set of private
 * helpers rescales a bitmap layer of a LayerDrawable to the screen width or height while keeping
 * its aspect ratio.
 */
package quadafen.music.classic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.andromo.widget.ScrollableDashboardLayout;

import com.actionbarsherlock.widget.ShareActionProvider;

/**
 * Registering as the click listener routes dashboard item taps to onClick. The class-names
 * provider methods expose the same array that onClick indexes.
 */
public class Dashboard_000 extends SherlockActivity implements
										View.OnClickListener,
										ClassNamesProvider {
	/**
	 * A value of -1 means unresolved. It is filled from ShareHelper.getThemeId in onCreate only on
	 * the non-home branch, and then themes the action bar there and in onStart.
	 */
	int activityIndex = -1;
	/**
	 * While true, onCreate titles the bar with the app name and disables the home button, and
	 * onStart skips updateActionBar.
	 */
	private boolean isHomeScreen = true;
	private boolean titleEnabled = true;
	private boolean useRootViewInit = true;
	private boolean showShareMenu = true;
	/**
	 * Static, so one instance is shared by every dashboard. It only decides home-as-up on the
	 * non-home branch.
	 */
	private static final HomeAsUpPolicy helper = new HomeAsUpPolicy();
	
    /**
     * Kept so unbindDrawables can detach the background's drawables. It is set to null there so
     * the clearing runs once.
     */
    private ImageView backgroundImage;
    
	// Dimensioning
	
    private int getMaintainAspectHeight(final Drawable drawable, final int desiredWidth) {
        final float intrinsicWidth = drawable.getIntrinsicWidth();
        final float intrinsicHeight = drawable.getIntrinsicHeight();
        // Width times the intrinsic height-to-width ratio, in float, truncated by the cast. For
        // example, a width of 720 with intrinsic 400x300 gives 720*300/400 = 540.
        final float desrisedHeight = desiredWidth * intrinsicHeight / intrinsicWidth;
        return (int)desrisedHeight; 
    }

    private int getMaintainAspectWidth(final Drawable drawable, final int desiredHeight) {
        final float intrinsicWidth = drawable.getIntrinsicWidth();
        final float intrinsicHeight = drawable.getIntrinsicHeight();

        // The inverse of the height helper. For example, a height of 1000 with intrinsic 400x300
        // gives 1000*400/300 = 1333.33, truncated to 1333.
        final float desrisedWidth = desiredHeight * intrinsicWidth  / intrinsicHeight;

        return (int)desrisedWidth; 
    }
    
    private void restoreLayerAspectRatio(final LayerDrawable layerDrawable,
    									 final int layerIndex) {
        // layerIndex is used as a layer id, not a position. The layer with that id must exist and
        // be a BitmapDrawable, or the cast or getGravity fails.
        final BitmapDrawable drawable = (BitmapDrawable) layerDrawable.findDrawableByLayerId(layerIndex);

        final int gravity = drawable.getGravity();
        // Each test needs both bits of the fill gravity. Horizontal is checked first, so a layer
        // with Gravity.FILL takes the width branch.
        final boolean useCustomWidth = (gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL;
        final boolean useCustomHeight = (gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL;
        if (useCustomWidth) {
        	final android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int desiredWidth = metrics.widthPixels;
            final int desiredHeight = getMaintainAspectHeight(drawable, desiredWidth);
            final Bitmap bitmapToScale = drawable.getBitmap();
            setLayerBitmapScaled(layerDrawable, layerIndex,
            							   bitmapToScale, desiredWidth, desiredHeight, gravity);
        } else if (useCustomHeight) {
        	final android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
            final ActionBar bar = getSupportActionBar();
            if (bar != null) {
                final int barHeight = bar.getHeight();
                // The target height is the screen height minus the action bar height. Without an
                // action bar, nothing is rescaled.
                final int desiredHeight = metrics.heightPixels - barHeight;
                final int desiredWidth = getMaintainAspectWidth(drawable, desiredHeight);
                final Bitmap bitmapToScale = drawable.getBitmap();
                setLayerBitmapScaled(layerDrawable, layerIndex,
								   bitmapToScale, desiredWidth, desiredHeight, gravity);
            }
        }
    }
    
    private void setLayerBitmapScaled(final LayerDrawable layerDrawable,
    								  final int layerIndex,
    								  final Bitmap bitmapToScale,
    								  final int desiredWidth,
    								  final int desiredHeight,
    								  final int gravity) {
        // Filtering is turned on for smoother scaling. The replacement drawable keeps the old
        // gravity, so a later pass over the same layer picks the same branch. A null result leaves
        // the layer unchanged.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapToScale, desiredWidth, desiredHeight, true);
        if (scaledBitmap != null) {
            final BitmapDrawable newDrawable = new BitmapDrawable(getResources(), scaledBitmap);
            newDrawable.setGravity(gravity);      
            layerDrawable.setDrawableByLayerId(layerIndex, newDrawable);
        }    	
    }
    
	// Cleanup
	
    private void unbindDrawables(View view) {
        // Recursive calls reach this check again, but the field is already null after the first
        // call, so only the outermost call clears the background image.
        if (this.backgroundImage != null) {
        	this.backgroundImage.setImageDrawable(null);
        	this.backgroundImage.setBackgroundDrawable(null);
        	this.backgroundImage = null;
        }

        if (view.getBackground() != null) {
            // Clearing the callback stops the background drawable from referring back to this
            // view.
            view.getBackground().setCallback(null);
        }
        
        if (view instanceof ViewGroup) {
            // Children are visited while still attached. The count is reread on every pass, and
            // removeAllViews runs only after the whole subtree has been visited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns the same array resource that onClick indexes, so callers and onClick agree on which
     * class each item maps to.
     */
    @Override
		public String[] getClassNamesArray(Context context)
	{ return context.getResources().getStringArray(R.array.activity_000_classes); }
    public int getClassNamesArrayResId() { return R.array.activity_000_classes; }

    
    
	@Override
	public void onBackPressed() {
		// LifecycleHelper runs before super, so it sees the activity before the default back
		// handling.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
    	String activityName = "onClick = "+v;
    	String myPackage = this.getPackageName();
		
		// Only direct children of a ScrollableDashboardLayout count as dashboard items. Taps on
		// any other view are ignored.
		if ((v == null) || (!(v.getParent() instanceof ScrollableDashboardLayout))) {
			return;
		}
		
    	final String[] names = getResources().getStringArray(R.array.activity_000_titles);
    	final String[] activity_classes = getResources().getStringArray(R.array.activity_000_classes);
    	final ScrollableDashboardLayout dashboard_layout = (ScrollableDashboardLayout)findViewById(R.id.dashboard_layout);
    	// The child's position indexes both arrays. For example, the third item, at index 2,
    	// launches classes[2] with titles[2] as its name. The titles array must be at least as
    	// long as the index reaches.
    	int index = dashboard_layout.indexOfChild(v);
        if (!(index < activity_classes.length)) throw new AssertionError("Calculated item position too large for number of items in activity_classes array.");
        final String textLongName = names[index];
        if (index < activity_classes.length) {
        	ActivityLauncher.launch(this, activity_classes[index], textLongName);
        } else {
        	String out_of_range = "index "+index+" out of range for activity class list.";
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The content view must be set before any findViewById call below.
    	setContentView(R.layout.dashboard_000_layout);

    	// Inflate the classic dashboard items
    	final ViewStub classicStub = (ViewStub) findViewById(R.id.classic);
    	if (classicStub != null) {
	    	classicStub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
	    	// -1 is View.NO_ID, so the inflated view keeps its own id instead of taking a new one.
	    	classicStub.setInflatedId(-1);
	    	if ((classicStub.inflate()) == null) {
	    		classicStub.setVisibility(View.GONE);
	    	}
    	}
    	
    	// Only API 10 and below get the explicit slide transition.
    	if (android.os.Build.VERSION.SDK_INT <= 10) {
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	}

    	// Setup action bar
    	final ActionBar actionbar = getSupportActionBar();
    	if (actionbar != null) {
    		if (isHomeScreen) {
    			
                ShareHelper.setupActionBar(actionbar, true, false);
                ShareHelper.setTitle(actionbar, (String) getString(R.string.app_name));

        		// Disable the home button
        		actionbar.setHomeButtonEnabled(false);
        		
    		} else {
    			if (activityIndex == -1)	{ 
    				activityIndex = ShareHelper.getThemeId(this);
    				String feedback = "mActivityIndex: "+activityIndex;
    			}
	            ShareHelper.setupActionBar(actionbar, false, helper.shouldUseHomeAsUp(this, "classic"));
    	    	ShareHelper.applyTheme(this, actionbar, activityIndex);
    		}
    	}
    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImage != null) {
        	if (android.os.Build.VERSION.SDK_INT >= 14) {
	            // Measure max texture size with a helper view added to the content view.
	           	boolean havePreviousMeasurement = ImageLoader.maxTextureWidth > 0 && ImageLoader.maxTextureHeight > 0;
	           	if (!havePreviousMeasurement) {
		    		final ViewGroup contentView = (ViewGroup) this
		    				.findViewById(android.R.id.content);
		    		if (contentView != null) {
		    			final MaxTextureSizeView sizeView = new MaxTextureSizeView(this);
		    			contentView.addView(sizeView);
		    		}
	           	} else {
	               	String feedback = "Max texture size previously determined: "+ImageLoader.maxTextureWidth + " x "+ImageLoader.maxTextureHeight;
	           	}
        	} else {
               	String feedback = "No access to canvas.getMaximumBitmapWidth on API "+android.os.Build.VERSION.SDK_INT+", using 1024 x 1024";
        		// On older APIs a fixed 1024x1024 limit is written on every creation.
        		ImageLoader.maxTextureWidth = 1024;
        		ImageLoader.maxTextureHeight = 1024;
        	}
        	// This runs after the limits are set, or after the measuring view has been added.
        	ImageLoader.load(this.backgroundImage, getResources(), R.drawable.dashboard_000_background_image);
    	}

    	// RootView must be a LinearLayout, or the cast throws.
    	if (useRootViewInit) { LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.RootView)); }
    	
    	WindowHelper.setup(this);
	}
	    
    @Override
	    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Dialog id 0 is the about dialog. Every other id falls back to the default.
		case 0: 
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		default: 
	    	dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the share menu when enabled.
		final com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
		if (showShareMenu) {
			// The share items are inflated only when enabled. The default menu below is always
			// added.
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		
			// Get the actionProvider
			final MenuItem item = (MenuItem) menu.findItem(R.id.share);
	        if (item != null) {
	        	final ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
		        if (shareProvider != null) {
	                // ShareActionProvider stores its ranking of recent share targets in this file.
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                final Intent shareIntent = ShareHelper.createShareIntent(this);
	                shareProvider.setShareIntent(shareIntent);
				}
			}
		}
    	menuInflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
	protected void onDestroy(){
    	// LifecycleHelper runs before super. The tree under RootView is then unbound, so its
    	// backgrounds drop their view callbacks and its children are removed, and System.gc
    	// requests a collection afterwards.
    	LifecycleHelper.onDestroy(this);
    	super.onDestroy();

    	unbindDrawables(findViewById(R.id.RootView));

    	System.gc();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int ID = item.getItemId();

        // ShareHelper gets the first chance at the item. Items it does not handle go to the
        // default handling.
        return ShareHelper.handleMenuItem(this, item) ||
        		super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause() {
       	LifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String feedback = "dialog id: "+id;
	}
	
    @Override
	protected void onResume() {
    	super.onResume();
    	LifecycleHelper.onResume(this);
    }
	    
    @Override
	protected void onStart() {
    	super.onStart();
		// Off the home screen, the themed action bar is refreshed with activityIndex on every
		// start.
		if (!isHomeScreen) {
			ShareHelper.updateActionBar(getSupportActionBar(), activityIndex);
		}
    	LifecycleHelper.onStart(this);
    }
	    
    @Override
	protected void onStop() {
    	super.onStop();
       	LifecycleHelper.onStop(this);
    }
    


}
