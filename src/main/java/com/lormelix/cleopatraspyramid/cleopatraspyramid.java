/*
 * Runs the game's single activity: it hosts a GL surface view, scales touch input into renderer
 * coordinates, loads numbered sprite slots into the renderer, plays music and sound effects, and
 * saves renderer data to a private file. The renderer (mRenderer) is the shared state that nearly
 * every method reads or writes, so the view must be built in onCreate before any of them run. The
 * online scoreboard runs as a chain of steps tracked in facebookState. When the Facebook session
 * is not valid, a state code is stored and a message to pHandler starts login, and
 * facebookLoggedIn later resumes from that code. Requests are serialized into pbData and POSTed by
 * requestHTTP, which picks how to parse the reply from facebookState and ends by setting the
 * renderer's gotLeaderBoard flag. In-app billing is started in onCreate, and purchases are
 * restored once, tracked by a shared-preferences flag.
 */
package com.lormelix.cleopatraspyramid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.adknowledge.superrewards.SuperRewards;
import com.adknowledge.superrewards.SuperRewardsImpl;
import com.adknowledge.superrewards.Utils;
import com.adknowledge.superrewards.model.SRUserPoints;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lormelix.cleopatraspyramid.BillingService.RequestPurchase;
import com.lormelix.cleopatraspyramid.BillingService.RestoreTransactions;
import com.lormelix.cleopatraspyramid.Consts.PurchaseState;
import com.lormelix.cleopatraspyramid.Consts.ResponseCode;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cleopatraspyramid extends Activity implements Globals   {
 
    private static Context CONTEXT;
   
    /**
     * Key in this activity's private SharedPreferences. restoreDatabase reads it, and it is set to
     * true only when a restore-transactions reply returns RESULT_OK.
     */
    private static final String DB_INITIALIZED = "db_initialized";
  
    public BillingService mBillingService;
   
  
    Handler mHandler;
  
   
    /**
     * Holds sixteen slots, but initSounds fills only 0 to 9: slot 0 is the menu loop, slot 1 the
     * in-game loop, and slots 2 to 9 are one-shot effects. The release loops in initSounds and
     * onDestroy cover the same ten slots.
     */
    private MediaPlayer[] mMediaPlayer = new MediaPlayer[16];
    /**
     * Raw bytes of the save file: 2000 ints at 4 bytes each, which is exactly 8000 bytes, so
     * SD_Save writes and SD_Load reads the whole buffer.
     */
    public byte[] savedata = new byte[8000];
    /**
     * True only while initLoadSprites is running.
     */
    public boolean initload = false;
    /**
     * Copied into the renderer's isbigsprite entry for each sprite that loadSprite loads.
     * initLoadSprites sets it to 1 only around slot 83 and resets it to 0 so that later loads are
     * not flagged.
     */
    public int loadbig = 0;
    public boolean hasaccelerometer = false;
    public boolean facebookon = true;
    /**
     * Reference to this activity, passed to the offer wall in goSuperRewards.
     */
    public Activity act = this;
    public ViewGroup.LayoutParams laypar; 
    public LinearLayout adlayout;
    public Button next;

    boolean iphone4 = false;
    boolean hires = false;
    boolean goadvert = false;
    public int gamemode = 0;
    public int restoregame = 0;
    public boolean networkAvailable = false;
    public long setbut = 0;
	/**
	 * Set to a fixed 567 at the end of initSprites. It is not a count of the loads made there.
	 */
	public int totalimages = 0;

	private final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	  /**
	   * friendsList and friendsNames are filled together, so index i of friendsNames is the name
	   * for the UID at index i of friendsList. friendsList stays null until the friends list has
	   * been fetched, and downloadFriendsHighScores uses that null to decide whether to fetch it
	   * first.
	   */
	  Vector <String> friendsList;
      Vector <String> friendsNames;
    
      Vector <String> highScoreNames;
      Vector <String> highScoreScores;
      
      /**
       * Holds the UIDs of top-score entries in reply order, so index i matches score slot i when
       * the names are looked up.
       */
      Vector <String> facebookUIDs;
      /**
       * The scoreboard step in progress. Besides the named constants, the code also stores 4
       * (top-score names being looked up), 6 (after networkError), 9 (feed post waiting for login)
       * and 12 (score submit waiting for login).
       */
      int facebookState;
      final static int FB_NONE=0;
      final static int FB_SET_HIGH_SCORE=1;
      final static int FB_GET_HIGH_SCORES=2;
      final static int FB_GET_TOP_SCORES=3;
      final static int FB_GET_UID=7;      
      final static int FB_POST_FEED=8;
      
      
      final static int FB_DL_TOP_SCORES=11;
      final static int FB_DL_FRIEND_LIST=5;
      final static int FB_DL_FRIEND_SCORES=10;
      
      /**
       * downloadScores compares the renderer's scorestype with this value: equal picks friends'
       * high scores, and any other value picks the global top scores.
       */
      final static int FRIENDS_SCORES=1;
      
      IPhoneScoreService.GetHighScoresRequest pbHighScoresRequest;
      IPhoneScoreService.GetTopScoresRequest pbTopScoresRequest;
      /**
       * Request body for the next requestHTTP call. Every request builder overwrites it just
       * before sending.
       */
      private byte[] pbData;
      IPhoneScoreService.IPhoneScore iScore;
      String myFacebookUID;
      int shouldSubmitScoreFlag;
      /**
       * Set by networkError to the current uptime plus 3000 ms.
       */
      float pbErrorTime;
      

	GoogleAnalyticsTracker tracker;
	/**
	 * Byte cursor into savedata, shared by saveInt and restoreInt. SD_Load and SD_Save reset it to
	 * 0 before each pass, and it moves 4 bytes per int, ending at 8000 after 2000 ints.
	 */
	int savedatapos;
   
	
	
	/**
	 * Spinner adapter that lists the names of the catalog entries. It disables a row when that
	 * entry is managed and its SKU is in the owned set.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
    	private CatalogEntry[] mCatalog;
    	private Set<String> mOwnedItems = new HashSet<String>();

		public CatalogAdapter(Context context, CatalogEntry[] catalog) {
    		// Names are added in catalog order, so a list position is also the index into mCatalog
    		// used by isEnabled.
    		super(context, android.R.layout.simple_spinner_item);
    		mCatalog = catalog;
    		for (CatalogEntry element : catalog) {
    			add(context.getString(element.nameId));
    		}
    		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	}
		public void setOwnedItems(Set<String> ownedItems) {
			// Replaces the owned set and notifies the list, so dropdown rows redraw with their new
			// enabled state.
			mOwnedItems = ownedItems;
			notifyDataSetChanged();
		}
    	@Override
    	public boolean areAllItemsEnabled() {
    		return false;
    	}
    	@Override
    	public boolean isEnabled(int position) {
    		CatalogEntry entry = mCatalog[position];
    		// Only managed entries can be disabled. Unmanaged entries stay enabled even when their
    		// SKU is in the owned set.
    		if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
    			return false;
    		}
    		return true;
    	}
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Dropdown views can be recycled from other positions, so the enabled state is set
            // again every time a view is returned.
            view.setEnabled(isEnabled(position));
            return view;
        }
    };

    private Cursor mOwnedItemsCursor;
    private ListView mOwnedItemsTable;
    private CatalogAdapter mCatalogAdapter;
    private SimpleCursorAdapter mOwnedItemsAdapter;
	private PurchaseDatabase mPurchaseDatabase;
	private cleoPurchaseObserver mPurchaseObserver;

	private String mSku;
    private String mItemName;
    
    /**
     * Created inside the surface view constructors. Methods that use it before onCreate has built
     * the view would dereference null.
     */
    OpenGLRenderer mRenderer = null;
    GLSurfaceView view; 
    
    boolean touching = false;
    
    
    /**
     * Request code matched in onActivityResult to route the Facebook login result.
     */
    final static private int O_APP_FACEBOOK = 32665;
    
    
    /**
     * Created only when facebookon is true. Its handler starts Facebook authorization for every
     * message, whatever the message holds.
     */
    Handler pHandler;
    Facebook pFacebook;
    
    /**
     * SKUs offered for in-app billing. The android.test entries are the reserved test product IDs
     * that return fixed responses.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
        new CatalogEntry("sword_001", R.string.two_handed_sword,
                Managed.MANAGED),
        new CatalogEntry("potion_001", R.string.potions, Managed.UNMANAGED),
        new CatalogEntry("android.test.purchased",
                R.string.android_test_purchased,
                Managed.UNMANAGED),
        new CatalogEntry("android.test.canceled",
                R.string.android_test_canceled,
                Managed.UNMANAGED),
        new CatalogEntry("android.test.refunded",
                R.string.android_test_refunded,
                Managed.UNMANAGED),
        new CatalogEntry("android.test.item_unavailable",
                R.string.android_test_item_unavailable,
                Managed.UNMANAGED),
    };
    
    
	private enum Managed { MANAGED, UNMANAGED }
	private static class CatalogEntry {
		public String sku;
		public int nameId;
		public Managed managed;

		public CatalogEntry(String sku, int nameId, Managed managed) {
			this.sku = sku;
			this.nameId = nameId;
			this.managed = managed;
		}
	}
	private Set<String> mOwnedItems = new HashSet<String>();
    
    
    /**
     * Music slots 0 and 1 are stopped, not paused. A stopped MediaPlayer cannot simply be started
     * again, so onResume rebuilds the players and restarts the matching loop.
     */
    @Override
    protected void onPause() {
 
    	
            super.onPause();
           
            view.onPause();
           
            ///////////////////////////////////////////////////////Pause Music
            if( mMediaPlayer[0] != null )
            {
            mMediaPlayer[0].stop();
            }
        	if( mMediaPlayer[1] != null )
            {
          	mMediaPlayer[1].stop();
            }
            if( mRenderer != null )
            {
            // Drops the renderer's GL handle and sets waspaused so the renderer can tell that a
            // pause happened. The null guard makes a pause with no renderer skip this step.
            mRenderer.pGL10 = null;
            mRenderer.waspaused = true;
            }
            
            Log.v("Debug","OnPause") ;

    }
    /**
     * Opens a fixed web address in whichever app handles ACTION_VIEW.
     */
    public void goURL()
	{
            
         Uri uri = Uri.parse("http://clkde.tradedoubler.com/click?p=PROGRAM_ID&a=AFFILIATE_ID&g=GROUP_ID");
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         startActivity(intent);
            
    }
	
	/**
	 * Opens this app's store page with an ACTION_VIEW intent.
	 */
	public void goRateNow()
	{
            
         Uri uri = Uri.parse("https://market.android.com/details?id=com.lormelix.cleopatraspyramid");
         Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         startActivity(intent);
            
    }
	
	/**
	 * Shows the offer wall, identified by the device UID and the country code.
	 */
	public void goSuperRewards()
	{
		SuperRewards sr = new SuperRewardsImpl(R.class);
		sr.showOffers(act, "YOUR_SUPERREWARDS_APP_KEY", Utils.getDeviceUID(getApplicationContext()), Utils.getCountryCode());
	}
	
	/**
	 * Does anything only when the renderer has flagged a return from the offer wall. Newly earned
	 * points are added to the scarab balance and saved, and clearing the flag stops a later resume
	 * from crediting them again.
	 */
	public void testSuperRewards()
	{
		
		if (mRenderer.fromsuperrewards == true)
		{
		
			SRUserPoints user = new SRUserPoints(getApplicationContext());
		
		    // The update must be called before retrieving the points
		    user.updatePoints("YOUR_SUPERREWARDS_APP_KEY", Utils.getDeviceUID(getApplicationContext()));
		    int newpoints = user.getNewPoints();
		    int totalpoints = user.getTotalPoints();
		 
		    Log.v("Debug","New Points = " + newpoints);
		    Log.v("Debug","Total Points = " + totalpoints);
		    
		    mRenderer.scarabbalance += newpoints;
		    mRenderer.SD_Save_Scarabs();
		    
		    
		    mRenderer.fromsuperrewards = false;
		}
	}
	
	/**
	 * Rebuilds sounds only when slot 0 exists, meaning sounds were set up before. It then restarts
	 * the loop for the current page: the in-game loop for page 3, the menu loop for every other
	 * page. It also checks for offer-wall points on each resume.
	 */
	@Override
    protected void onResume() {

            super.onResume();
            view.onResume();
            	if( mMediaPlayer[0] != null )
            	{
            	initSounds();
            	if (mRenderer.page == 3)
            	{
            	playSound(1);	
            	}
            	else
            	{
            	playSound(0);
            	}
            }
            
            testSuperRewards();
            
            Log.v("Debug","OnResume") ;
            
                
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    
        boolean handled = false;
    	
    	
    	// A repeat count of 0 reacts only to the first press, so holding Back does not fire it
    	// again and again. The renderer check keeps Back away from game state that is not there
    	// yet.
    	if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0 &&
                    mRenderer != null ) { 
    		
    		// Back does nothing on pages 1 and 10 but is still consumed. On page 3 it opens the
    		// pause overlay with its vertical offset starting at -320. On any other page it sets
    		// exitgame.
    		if (mRenderer.page == 1 || mRenderer.page == 10)
    		{
    			
    		}
    		else
    		{
    			if (mRenderer.page == 3)
    			{
    				mRenderer.gamepaused = true;
    				mRenderer.gamepausedy = -320.0f;
    				mRenderer.gamepausedon = 1;
    			}
    			else
    			{
    				mRenderer.exitgame = true;
    			}
    		}
    		
            handled = true;
    	}
    	else
    	{
            // Keys other than the first press of Back get the default Activity handling.
            handled = super.onKeyDown(keyCode, event);
    	}
    	
    	return handled;
    	
	}

    public void onShake(float force) {
    	
    }
    
    public void onAccelerationChanged(float x, float y, float z) {
    	
    }

    /**
     * The surface view set as content in onCreate. Its constructor creates the renderer, clears
     * the width and big flags of all 700 sprite slots, starts on page 0 and links the renderer
     * back to this activity. All of this happens before setRenderer starts the GL thread.
     */
    class ClearGLSurfaceView extends GLSurfaceView {
    	
    	boolean dragged = false;
    	
    	/**
    	 * The last touch point in renderer coordinates, kept between events.
    	 */
    	float sx,sy;
    	public ClearGLSurfaceView(Context context) {
            
    		super(context);
            
            mRenderer = new OpenGLRenderer();
            
            for (int i = 0; i < 700; i++) {
            	mRenderer.bitmapwidth[i] = 0;
            	mRenderer.isbigsprite[i] = 0;
            }
            
            mRenderer.page = 0;
            setRendererActivity();
            setRenderer(mRenderer);
            
    	}
    	
    	/**
    	 * Maps screen coordinates to renderer coordinates: x is shifted by xAdjust and then
    	 * scaled, while y is only scaled. For example, x=500, xAdjust=20 and touchscaleX=0.5 give
    	 * (500-20)*0.5 = 240. It returns true for every event, so the view keeps receiving the
    	 * whole gesture.
    	 */
    	@Override
    	public boolean onTouchEvent(final MotionEvent event) {
    		
    		if (mRenderer != null)
    		{

        	  sx = event.getX();
        	  sy = event.getY();
        	  
        	  sx-=mRenderer.xAdjust;        	
        	  sx*=mRenderer.touchscaleX;
        	  sy*=mRenderer.touchscaleY;
              
              switch (event.getAction()) {
              // A new touch sets both the tap point and the drag start, and clears the previous
              // drag distances.
              case MotionEvent.ACTION_DOWN:
            	  mRenderer.tapX = (int) sx;
            	  mRenderer.tapY = (int) sy;
            	  mRenderer.tapStartX = (int) sx;
            	  mRenderer.tapStartY = (int) sy;
            	  mRenderer.dragXDistance = 0;
            	  mRenderer.dragYDistance = 0;
            	  dragged = false;
            	  touching = true;
            	  
            	  break;
            	  
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
            	  // Drag distance is the start point minus the last move point. A finger that went
            	  // from x=100 to x=40 gives +60, so moving left or up gives positive values.
            	  if (dragged == true)
            	  {
            		  mRenderer.dragXDistance = mRenderer.tapStartX - mRenderer.dragX[0];
            		  mRenderer.dragYDistance = mRenderer.tapStartY - mRenderer.dragY[0];
            		  dragged = false;
            	  }
            	  // The release point is the last tapX and tapY. Move events do not change these,
            	  // so it is the point where the touch began. The value -1 then marks that no
            	  // finger is down and no drag is in progress.
            	  mRenderer.tapReleaseX = mRenderer.tapX;
            	  mRenderer.tapReleaseY = mRenderer.tapY;
            	  mRenderer.tapX = -1;
            	  mRenderer.tapY = -1;
            	  mRenderer.dragX[0] = -1;
            	  mRenderer.dragY[0] = -1;
            	  touching = false;
            	  break;
            	             	  
              case MotionEvent.ACTION_MOVE:
            	  // Move events update only the drag point. The tap point stays at the touch-down
            	  // position.
            	  mRenderer.dragX[0] = (int) sx;
            	  mRenderer.dragY[0] = (int) sy;
            	  dragged = true;
            	  break;
              }
    		}
    		
            return true;
            
    	}
    
    }
    
    /**
     * Same touch mapping as ClearGLSurfaceView. Its constructor replaces the renderer with a new
     * one, clears the 700 sprite slots and sets page 6 after setRenderer has been called.
     */
    class ResetGLSurfaceView extends GLSurfaceView {
    	
    	boolean dragged = false;
    	
    	public ResetGLSurfaceView(Context context) {
            
    		super(context);
            
            mRenderer = null;
            mRenderer = new OpenGLRenderer();
            
            for (int i = 0; i < 700; i++) {
            	mRenderer.bitmapwidth[i] = 0;
            	mRenderer.isbigsprite[i] = 0;
            }
            
            setRendererActivity();
            setRenderer(mRenderer);
            mRenderer.page = 6;
            
    	}
    	
    	@Override
    	public boolean onTouchEvent(final MotionEvent event) {
    		
    		if (mRenderer != null)
    		{

        	  float x = event.getX();
        	  float y = event.getY();
        	  
        	  x-=mRenderer.xAdjust;        	
        	  x*=mRenderer.touchscaleX;
        	  y*=mRenderer.touchscaleY;
              
              switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
            	  mRenderer.tapX = (int) x;
            	  mRenderer.tapY = (int) y;
            	  mRenderer.tapStartX = (int) x;
            	  mRenderer.tapStartY = (int) y;
            	  mRenderer.dragXDistance = 0;
            	  mRenderer.dragYDistance = 0;
            	  dragged = false;
            	  touching = true;
            	  
            	  break;
            	  
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
            	  if (dragged == true)
            	  {
            		  mRenderer.dragXDistance = mRenderer.tapStartX - mRenderer.dragX[0];
            		  mRenderer.dragYDistance = mRenderer.tapStartY - mRenderer.dragY[0];
            		  dragged = false;
            	  }
            	  mRenderer.tapReleaseX = mRenderer.tapX;
            	  mRenderer.tapReleaseY = mRenderer.tapY;
            	  mRenderer.tapX = -1;
            	  mRenderer.tapY = -1;
            	  mRenderer.dragX[0] = -1;
            	  mRenderer.dragY[0] = -1;
            	  touching = false;
            	  break;
            	             	  
              case MotionEvent.ACTION_MOVE:
            	  mRenderer.dragX[0] = (int) x;
            	  mRenderer.dragY[0] = (int) y;
            	  dragged = true;
            	  break;
              }
    		}
    		
            return true;
            
    	}
    
    }
    
    public static Context getContext() {
    	return CONTEXT;
    }
    
    
    /**
     * Finalizes the Tapjoy instance, stops the analytics tracker and releases the ten sound
     * players. mMediaPlayer is not cleared, so the released players are still referenced.
     */
    @Override
	protected void onDestroy() {
		super.onDestroy();
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
		
		tracker.stop();
		for (int i = 0; i < 10; i++)
		{
			if (mMediaPlayer[i] != null)
			{
				mMediaPlayer[i].release();
			}
		}
	}
    
    
    
    /**
     * Passes only the Facebook login request code to the SDK, and only with RESULT_OK. Other
     * request codes and results are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
      super.onActivityResult(requestCode, result, data);
      switch (requestCode) {
        case O_APP_FACEBOOK:
          if (result == Activity.RESULT_OK && pFacebook != null) {
            pFacebook.authorizeCallback(requestCode, result, data);
          }
          break;
      }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before setContentView, which is why this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    	TapjoyLog.enableLogging(true);
    	TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
      

    	tracker = GoogleAnalyticsTracker.getInstance();
      
    	//Start the tracker in manual dispatch mode...
    	tracker.start("UA-XXXXXXX-X", this);
    	    
         facebookState=FB_NONE;
         highScoreNames = new Vector <String>(10);
         highScoreScores = new Vector <String>(10);
         facebookUIDs = new Vector <String>(10);
         if (facebookon)
         {
        	 // Stores the activity that the handler later passes to authorize. The listener gets
        	 // this activity so it can report the login result.
        	 activity = this;
        	 pFacebook = new Facebook(APP_ID);
        	 pHandler = new Handler() {
           	 	@Override
               	public void handleMessage(final Message msg) {
               	 
               	 	Log.v("Debug","handleMessage") ;
               	
               	 	pFacebook.authorize(activity, new String[] {"publish_stream"}, new AuthorizeListener(cleopatraspyramid.this));
               	
           	 	}
         	};
         }
         
        Log.v("Debug","Device Id = " + Utils.getDeviceUID(getApplicationContext()));

    	// Building the view creates mRenderer, so everything that uses the renderer must run after
    	// this line.
    	view = new ClearGLSurfaceView(this);	
    	setContentView(view);
    	
    	mHandler = new Handler();
    	// The purchase observer gets mHandler, and the billing support check reports back through
    	// onBillingSupported, which may start a transaction restore.
    	mPurchaseObserver = new cleoPurchaseObserver(mHandler);
    	mBillingService = new BillingService(this, mPurchaseObserver);
    	mBillingService.checkBillingSupported();
    }
    
    
    
    public void goTapjoyPPA()
    {
 
    	Log.v("Debug","Calling Tapjoy PPA");

    	Log.v("Debug","Tapjoy PPA call done");
    }
    
    
    /**
     * Records a page view and an event, both named by what. The tracker is in manual dispatch
     * mode, so dispatch is called here to send them at once. Any exception is swallowed, so
     * tracking never breaks gameplay.
     */
    public void trackEvent(String what)
    {
    	try {
        	tracker.trackPageView(what);
            tracker.trackEvent(what,  // Category
            		"Test1",     // Action
            		"Test2",  // Label
            		1);           // Value
          
            tracker.dispatch();
          
            Log.v("Debug","Tracking event: " + what);
    	}
    	catch (Exception e)
    	{
    		
    	}
    }

    /**
     * True when Wi-Fi or mobile data is connected. A network type the device lacks returns null
     * and counts as not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean ret = wifi != null && wifi.isConnected();
        boolean ret2 = mobile != null && mobile.isConnected();
        return ret | ret2;
    }

    
	Activity activity;
    

    
    /**
     * Gives the renderer a back-reference (cleo) to this activity. Both surface view constructors
     * call it right after creating a renderer.
     */
    public void setRendererActivity() 
    {
    	mRenderer.cleo = this;	
    	
    }
    
    /**
     * Decodes a drawable into slot num and records the current loadbig flag. Size and texture are
     * set only when decoding succeeds. On a null decode the slot's bitmap stays null and its width
     * keeps its earlier value, which the constructors set to 0.
     */
    public void loadSprite(int num, int res)
    {
    	
    	mRenderer.bitmaps[num] = null;
		mRenderer.bitmaps[num] = BitmapFactory.decodeResource(getResources() , res);
		mRenderer.isbigsprite[num] = loadbig;
		 
		  
		if (mRenderer.bitmaps[num] != null)
		{		
			mRenderer.bitmapwidth[num]  = mRenderer.bitmaps[num].getWidth();
			mRenderer.bitmapheight[num]   = mRenderer.bitmaps[num].getHeight();
			mRenderer.createTexture(num);
		 }
    	
    }
    
    /**
     * Loads the two sprites needed first, with slot 83 marked big. loadbig returns to 0 so that
     * initSprites loads normal sprites.
     */
    public void initLoadSprites() {
    	
    	initload = true;
    	
    	loadbig = 0;
    	loadSprite(139,R.drawable.white);
    	
    	loadbig = 1;
    	loadSprite(83,R.drawable.i4gameduel);
    	
    	loadbig = 0;
    	
    	initload = false;
    }

    /**
     * Fills fixed sprite slots. Slots left out here, such as 83 (loaded by initLoadSprites) and 86
     * to 89, keep a width of 0.
     */
    public void initSprites() {
    
    	loadSprite(0,R.drawable.splash_day);
		loadSprite(1,R.drawable.splash_night_overlay);
		loadSprite(2,R.drawable.the_sun);
		loadSprite(3,R.drawable.cp_background);
		loadSprite(4,R.drawable.b_play_btn_up);
		loadSprite(5,R.drawable.b_play_btn_down);
		loadSprite(6,R.drawable.options2_btn_up);
		loadSprite(7,R.drawable.options2_btn_down);
		loadSprite(8,R.drawable.hiscore_btn_up);
		loadSprite(9,R.drawable.hiscore_btn_down);
		loadSprite(10,R.drawable.achiev_btn_up);
		loadSprite(11,R.drawable.achiev_btn_down);
		loadSprite(12,R.drawable.more_btn_up);
		loadSprite(13,R.drawable.more_btn_down);
		loadSprite(14,R.drawable.play_btn_up);
		loadSprite(15,R.drawable.play_btn_down);
		loadSprite(16,R.drawable.s_play_btn_up);
		loadSprite(17,R.drawable.s_play_btn_down);
		loadSprite(18,R.drawable.s_resume_btn_up);
		loadSprite(19,R.drawable.s_resume_btn_down);
		loadSprite(20,R.drawable.replay_btn_up);
		loadSprite(21,R.drawable.replay_btn_down);
		loadSprite(22,R.drawable.unlock_btn_up);
		loadSprite(23,R.drawable.unlock_btn_down);
		loadSprite(24,R.drawable.back_btn_up);
		loadSprite(25,R.drawable.back_btn_down);
		loadSprite(26,R.drawable.back2_btn_up);
		loadSprite(27,R.drawable.back2_btn_down);
		loadSprite(28,R.drawable.continue_btn_up);
		loadSprite(29,R.drawable.continue_btn_down);
		loadSprite(30,R.drawable.tutorial_btn_up);
		loadSprite(31,R.drawable.tutorial_btn_down);
		loadSprite(32,R.drawable.options_btn_up);
		loadSprite(33,R.drawable.options_btn_down);
		loadSprite(34,R.drawable.pause_btn_up);
		loadSprite(35,R.drawable.pause_btn_down);
		loadSprite(36,R.drawable.retry_btn_up);
		loadSprite(37,R.drawable.retry_btn_down);
		loadSprite(38,R.drawable.save_btn_up);
		loadSprite(39,R.drawable.save_btn_down);
		loadSprite(40,R.drawable.howto_btn_up);
		loadSprite(41,R.drawable.howto_btn_down);
		loadSprite(42,R.drawable.buy_btn_up);
		loadSprite(43,R.drawable.buy_btn_down);
		loadSprite(44,R.drawable.scores_btn_up);
		loadSprite(45,R.drawable.scores_btn_down);
		loadSprite(46,R.drawable.cancel_btn_up);
		loadSprite(47,R.drawable.cancel_btn_down);
		loadSprite(48,R.drawable.credits_btn_up);
		loadSprite(49,R.drawable.credits_btn_down);
		loadSprite(50,R.drawable.gscore_up_btn);
		loadSprite(51,R.drawable.gscore_down_btn);
		loadSprite(52,R.drawable.nextp_up_btn);
		loadSprite(53,R.drawable.nextp_down_btn);
		loadSprite(54,R.drawable.rate_up_btn);
		loadSprite(55,R.drawable.rate_down_btn);
		loadSprite(56,R.drawable.getmore_small_btn_up);
		loadSprite(57,R.drawable.getmore_small_btn_down);
		loadSprite(58,R.drawable.getmore_btn_up);
		loadSprite(59,R.drawable.getmore_btn_down);
		loadSprite(60,R.drawable.earn_scarabs_up);
		loadSprite(61,R.drawable.earn_scarabs_down);
		loadSprite(62,R.drawable.left_arrow);
		loadSprite(63,R.drawable.right_arrow);
		loadSprite(64,R.drawable.p3_btn_off);
		loadSprite(65,R.drawable.p3_btn_on);
		loadSprite(66,R.drawable.p6_btn_off);
		loadSprite(67,R.drawable.p6_btn_on);
		loadSprite(68,R.drawable.p15_btn_off);
		loadSprite(69,R.drawable.p15_btn_on);
		loadSprite(70,R.drawable.p28_btn_off);
		loadSprite(71,R.drawable.p28_btn_on);
		loadSprite(72,R.drawable.p36_btn_off);
		loadSprite(73,R.drawable.p36_btn_on);
		loadSprite(74,R.drawable.menu_bg);
		loadSprite(75,R.drawable.logo);
		loadSprite(76,R.drawable.splash_logo);
		loadSprite(77,R.drawable.splash_logo_outline);
		loadSprite(78,R.drawable.pause_logo);
		loadSprite(79,R.drawable.final_score);
		loadSprite(80,R.drawable.high_scores);
		loadSprite(81,R.drawable.scarab_shop_title);
		loadSprite(82,R.drawable.bigpixel_logo);
		loadSprite(84,R.drawable.highscores_separator);
		loadSprite(85,R.drawable.moregames);
		loadSprite(90,R.drawable.fx_vol);
		loadSprite(91,R.drawable.music_vol);
		loadSprite(92,R.drawable.slidebar);
		loadSprite(93,R.drawable.slider);
		loadSprite(94,R.drawable.level_back);
		loadSprite(95,R.drawable.locked);
		loadSprite(96,R.drawable.p3);
		loadSprite(97,R.drawable.p6);
		loadSprite(98,R.drawable.p15);
		loadSprite(99,R.drawable.p28);
		loadSprite(100,R.drawable.p36);
		loadSprite(101,R.drawable.p36);
		loadSprite(102,R.drawable.star);
		loadSprite(103,R.drawable.coin_hud);
		loadSprite(104,R.drawable.coin_hud_small);
		loadSprite(105,R.drawable.scarab_card);
		loadSprite(106,R.drawable.scarab_card_hi_light);
		loadSprite(107,R.drawable.or_graphic);		
		loadSprite(108,R.drawable.scarab_large);
		loadSprite(109,R.drawable.cross);		
		loadSprite(110,R.drawable.tick);
		
		loadSprite(111,R.drawable.cards_sprite_sheet);
		
		loadSprite(112,R.drawable.cp_card_glow);
		loadSprite(113,R.drawable.cp_card_glow);
		loadSprite(114,R.drawable.level1);
		loadSprite(115,R.drawable.level2);
		loadSprite(116,R.drawable.level3);
		loadSprite(117,R.drawable.level_comp);
		loadSprite(118,R.drawable.no_moves);
		loadSprite(119,R.drawable.times_up);
		loadSprite(120,R.drawable.tutorial_box);
		loadSprite(121,R.drawable.tutorial_arrow);
		loadSprite(122,R.drawable.blocks_sprite_sheet);
		loadSprite(123,R.drawable.headstones_sprite_sheet);
		loadSprite(124,R.drawable.building_sprite_sheet);	
		loadSprite(125,R.drawable.bonus1);
		loadSprite(126,R.drawable.bonus2);
		loadSprite(127,R.drawable.bonus3);
		loadSprite(128,R.drawable.bonus4);
		loadSprite(129,R.drawable.chest);
		loadSprite(130,R.drawable.holder);
		loadSprite(131,R.drawable.firework_particle);
		loadSprite(132,R.drawable.achieve);

		// Each text glyph's slot is its character code plus 132. For example '!' (33) goes to 165,
		// '0' (48) to 180, 'A' (65) to 197 and 'a' (97) to 229.
		loadSprite(165,R.drawable.i4exclamation2);
		loadSprite(169,R.drawable.i4percent2);
		loadSprite(171,R.drawable.i4apostrophe2);
		loadSprite(176,R.drawable.i4comma2);
		loadSprite(177,R.drawable.i4dash);
		loadSprite(178,R.drawable.i4fullstop2);
		loadSprite(179,R.drawable.i4fslash);
		//numbers 0-9
		loadSprite(180,R.drawable.i4n02);
		loadSprite(181,R.drawable.i4n12);
		loadSprite(182,R.drawable.i4n22);
		loadSprite(183,R.drawable.i4n32);
		loadSprite(184,R.drawable.i4n42);
		loadSprite(185,R.drawable.i4n52);
		loadSprite(186,R.drawable.i4n62);
		loadSprite(187,R.drawable.i4n72);
		loadSprite(188,R.drawable.i4n82);
		loadSprite(189,R.drawable.i4n92);
		loadSprite(190,R.drawable.i4colon2);
		loadSprite(193,R.drawable.i4equals);
		loadSprite(195,R.drawable.i4question2);
		//caps
		loadSprite(197,R.drawable.i4acap2);
		loadSprite(198,R.drawable.i4bcap2);
		loadSprite(199,R.drawable.i4ccap2);
		loadSprite(200,R.drawable.i4dcap2);
		loadSprite(201,R.drawable.i4ecap2);
		loadSprite(202,R.drawable.i4fcap2);
		loadSprite(203,R.drawable.i4gcap2);
		loadSprite(204,R.drawable.i4hcap2);
		loadSprite(205,R.drawable.i4icap2);
		loadSprite(206,R.drawable.i4jcap2);
		loadSprite(207,R.drawable.i4kcap2);
		loadSprite(208,R.drawable.i4lcap2);
		loadSprite(209,R.drawable.i4mcap2);
		loadSprite(210,R.drawable.i4ncap2);
		loadSprite(211,R.drawable.i4ocap2);
		loadSprite(212,R.drawable.i4pcap2);
		loadSprite(213,R.drawable.i4qcap2);
		loadSprite(214,R.drawable.i4rcap2);
		loadSprite(215,R.drawable.i4scap2);
		loadSprite(216,R.drawable.i4tcap2);
		loadSprite(217,R.drawable.i4ucap2);
		loadSprite(218,R.drawable.i4vcap2);
		loadSprite(219,R.drawable.i4wcap2);
		loadSprite(220,R.drawable.i4xcap2);
		loadSprite(221,R.drawable.i4ycap2);
		loadSprite(222,R.drawable.i4zcap2);
		//lower case
		loadSprite(229,R.drawable.i4a2);
		loadSprite(230,R.drawable.i4b2);
		loadSprite(231,R.drawable.i4c2);
		loadSprite(232,R.drawable.i4d2);
		loadSprite(233,R.drawable.i4e2);
		loadSprite(234,R.drawable.i4f2);
		loadSprite(235,R.drawable.i4g2);
		loadSprite(236,R.drawable.i4h2);
		loadSprite(237,R.drawable.i4i2);
		loadSprite(238,R.drawable.i4j2);
		loadSprite(239,R.drawable.i4k2);
		loadSprite(240,R.drawable.i4l2);
		loadSprite(241,R.drawable.i4m2);
		loadSprite(242,R.drawable.i4n2a);
		loadSprite(243,R.drawable.i4o2);
		loadSprite(244,R.drawable.i4p2);
		loadSprite(245,R.drawable.i4q2);
		loadSprite(246,R.drawable.i4r2);
		loadSprite(247,R.drawable.i4s2);
		loadSprite(248,R.drawable.i4t2);
		loadSprite(249,R.drawable.i4u2);
		loadSprite(250,R.drawable.i4v2);
		loadSprite(251,R.drawable.i4w2);
		loadSprite(252,R.drawable.i4x2);
		loadSprite(253,R.drawable.i4y2);
		loadSprite(254,R.drawable.i4z2);
		
		loadSprite(255,R.drawable.i4copyright);
		loadSprite(260,R.drawable.i4copyright);
		loadSprite(261,R.drawable.i4copyright);
		loadSprite(262,R.drawable.i4copyright);
		
		loadSprite(265,R.drawable.i4copyright);
		loadSprite(266,R.drawable.i4copyright);
		
		// A fixed total that does not depend on how many loads above succeed.
		totalimages = 567;
		
	}
	

	public void loadLevel(int levnum) {
		
	}
	

	
	/**
	 * Releases the first ten players before creating new ones, so calling this again does not leak
	 * the old ones. Slots 10 to 15 stay empty.
	 */
	public void initSounds() {

		for (int i = 0; i < 10; i++)
		{
			if (mMediaPlayer[i] != null)
			{
				mMediaPlayer[i].release();
			}
		}
		mMediaPlayer[0] = MediaPlayer.create(this, R.raw.menubackgroundloop);
		mMediaPlayer[1] = MediaPlayer.create(this, R.raw.ingamemusicloop);
		mMediaPlayer[2] = MediaPlayer.create(this, R.raw.levelfinished);
		mMediaPlayer[3] = MediaPlayer.create(this, R.raw.stagefinished);
		mMediaPlayer[4] = MediaPlayer.create(this, R.raw.pyramidfinished);
		mMediaPlayer[5] = MediaPlayer.create(this, R.raw.gameover);
		mMediaPlayer[6] = MediaPlayer.create(this, R.raw.itemunlocked);
		mMediaPlayer[7] = MediaPlayer.create(this, R.raw.timeendssoon);
		mMediaPlayer[8] = MediaPlayer.create(this, R.raw.selectcard);
		mMediaPlayer[9] = MediaPlayer.create(this, R.raw.scarabcollected);
		
	}

	
	
	/**
	 * Volumes are stored in the range 0 to 255 and mapped to 0.0 to 1.0; for example, 128 gives
	 * about 0.502. The two music slots use the music volume, and slots 2 to 9 use the effects
	 * volume.
	 */
	public void setVolume() {
		
		mMediaPlayer[0].setVolume(mRenderer.setMusicVolume/255.0f,mRenderer.setMusicVolume/255.0f);
		mMediaPlayer[1].setVolume(mRenderer.setMusicVolume/255.0f,mRenderer.setMusicVolume/255.0f);
		for (int i = 2; i < 10; i++)
		{
			mMediaPlayer[i].setVolume(mRenderer.setFXVolume/255.0f,mRenderer.setFXVolume/255.0f);
		}
	}
	
	public void playSound(int i) {
		

			// A music loop is released and created again each time, so it restarts from the
			// beginning even after onPause stopped it. Effects reuse their existing player and
			// only get their volume set before starting.
			if ((i == 0) || (i == 1))
			{
				mMediaPlayer[i].release();
				if (i == 0)
				{
					mMediaPlayer[i] = MediaPlayer.create(this, R.raw.menubackgroundloop);
				}
				else
				{
					mMediaPlayer[i] = MediaPlayer.create(this, R.raw.ingamemusicloop);
				}
				mMediaPlayer[i].setVolume(mRenderer.setMusicVolume/255.0f,mRenderer.setMusicVolume/255.0f);
				mMediaPlayer[i].setLooping(true);
				mMediaPlayer[i].start();
			}
			else
			{
				mMediaPlayer[i].setVolume(mRenderer.setFXVolume/255.0f,mRenderer.setFXVolume/255.0f);
				mMediaPlayer[i].start();
			
			}
		
	}
	
	 public void stopSound(int i) {
	
		 // Stops the player only if it is playing, leaving an idle player alone.
		 if (mMediaPlayer[i].isPlaying()) {
			 mMediaPlayer[i].stop();
		 }
	 }
	
	/**
	 * Reads the private "savedata" file into the byte buffer and then decodes 2000 ints into the
	 * renderer's save data. Any IOException, including a missing file, returns false. It returns
	 * true only when every step has finished.
	 */
	boolean SD_Load()
	{
		
		    savedatapos = 0;
		    boolean loadOK = false;	
			try {
				FileInputStream fis = openFileInput("savedata");
				    fis.read(savedata);
				    fis.close();
				    for (int i = 0; i < 2000; i++)
				    {
				    	mRenderer.savedata[i] = restoreInt();
				    }
				    loadOK = true;
				  } catch (IOException e) {
				  }	
		    return loadOK;
	}
	
	/**
	 * Encodes all 2000 ints before opening the file, then writes the full 8000-byte buffer. I/O
	 * errors are ignored, so a failed save is not reported.
	 */
	void SD_Save()
	{
		    savedatapos = 0;
		    for (int i = 0; i < 2000; i++)
		    {
		    	saveInt(mRenderer.savedata[i]);
		    }
		    try {
				    FileOutputStream fos = openFileOutput("savedata", MODE_PRIVATE);
				    fos.write(savedata);
				    fos.close();
				  } catch (IOException e) {
				  }
	}
	
	
	
	   /**
	    * Writes the value little-endian, lowest byte first: 0x12345678 is stored as 78 56 34 12,
	    * and -1 as FF FF FF FF.
	    */
	   void saveInt(int val) {
		   
	        savedata[savedatapos] = (byte)(val & 0xFF);
	        savedata[savedatapos + 1] = (byte)((val >> 8) & 0xFF);
	        savedata[savedatapos + 2] = (byte)((val >> 16) & 0xFF);
	        savedata[savedatapos + 3] = (byte)((val >> 24) & 0xFF);
	        savedatapos += 4;
	    }
	   
	   int restoreInt() {
	        // Java bytes are signed, so a negative byte has 256 added to give its 0 to 255 value.
	        int ret = savedata[savedatapos];
	        if (ret < 0) ret = 256 + savedata[savedatapos];
	        int temp = savedata[savedatapos + 1];
	        if (temp < 0) temp = 256 + temp;
	        ret += temp << 8;
	        
	        temp = savedata[savedatapos + 2];
	        if (temp < 0) temp = 256 + temp;
	        ret += temp << 16;
	        
	        temp = savedata[savedatapos + 3];
	        if (temp < 0) temp = 256 + temp;
	        // Shifting the top byte left by 24 overflows into the sign bit, which brings negative
	        // values back. For FF FF FF FF: 255 + 65280 + 16711680 gives 16777215, and adding
	        // 255<<24 (-16777216) gives -1.
	        ret += temp << 24;
	        
	        savedatapos += 4;
	        return ret;
	    }
	   
	   
		/**
	     * If the database has not been initialized, we send a
	     * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
	     * for this user.
	     */
	    private void restoreDatabase() {
	        // The flag is written only on a RESULT_OK restore reply, so a failed restore is tried
	        // again the next time billing support is checked.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	        if (!initialized) {
	            mBillingService.restoreTransactions();
	            Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
	        }
	    }
	    
	    
	    /**
	     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	     * messages to this application.
	     */
	    private class cleoPurchaseObserver extends PurchaseObserver {
	        public cleoPurchaseObserver(Handler handler) {
	            super(cleopatraspyramid.this, handler);
	        }

	        @Override
	        public void onBillingSupported(boolean supported) {
	            // The transaction restore is started only when billing is supported.
	            if (supported) {
	                Log.i("Debug","Billing is supported.." + supported);
	                restoreDatabase();
	            } else {
	                Log.i("Debug","Billing not supported");
	            }
	        }

	        @Override
	        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {
	            // Only logs purchase state changes. Nothing is recorded or granted here.
	            Log.i("Debug","onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
	        }
	        
	        @Override
	        public void onRequestPurchaseResponse(RequestPurchase request,
	                ResponseCode responseCode) {
	            // Only logs the outcome of a purchase request.
	            Log.d("Debug", request.mProductId + ": " + responseCode);
	            if (responseCode == ResponseCode.RESULT_OK) {
	            	Log.i("Debug", "purchase was successfully sent to server");
	            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
	                Log.i("Debug", "user canceled purchase");
	            } else {
	                Log.i("Debug", "purchase failed");
	            }
	        }

	        @Override
	        public void onRestoreTransactionsResponse(RestoreTransactions request,
	                ResponseCode responseCode) {
	            if (responseCode == ResponseCode.RESULT_OK) {
	                Log.d("Debug", "completed RestoreTransactions request");
	                // Update the shared preferences so that we don't perform
	                // a RestoreTransactions again.
	                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	                SharedPreferences.Editor edit = prefs.edit();
	                edit.putBoolean(DB_INITIALIZED, true);
	                edit.commit();
	            } else {
	               Log.d("Debug", "RestoreTransactions error: " + responseCode);
	           }
	        }
	    }
	

	    String scoreServer = "http://scoreserver.example/iphone/rpc";

	    /**
	     * POSTs pbData to the score server with the game query attached, then parses the reply
	     * according to facebookState. A high-score or top-score reply fills the leaderboard
	     * through getAllFacebookNames. A saved score triggers downloadScores, so each submission
	     * is followed by a board refresh. In other states the reply is not read. Protocol and I/O
	     * errors go to networkError. A bad URI is only printed.
	     */
	    void requestHTTP(String endpoint) {
	    	
		    Log.v("Debug","requestHTTP");
		    Log.v("Debug","Score End Point = " + endpoint);
	    	
	    	URI myURI;
			try {
				myURI = new URI(scoreServer + endpoint + "?g=pyr");
		    	HttpClient httpclient =  new DefaultHttpClient();
		    	
		    	HttpPost request = new HttpPost();
		    	request.setURI(myURI);
		    	request.setHeader("Content-type", "text/plain");
		    	ByteArrayEntity se  =  new ByteArrayEntity(pbData);
		    	request.setEntity(se);
		  
		    	if (se != null)
		    	{
		    	
		    		try 
		    		{
		    			HttpResponse response = httpclient.execute(request);
		    			InputStream in = response.getEntity().getContent();
		    			if (facebookState == FB_GET_HIGH_SCORES)
		    			{
		    				Log.v("Debug","FB_GET_HIGH_SCORES");
		    				IPhoneScoreService.GetHighScoresResponse highScoresResponse = IPhoneScoreService.GetHighScoresResponse.parseFrom(in);
		    				if (highScoresResponse == null)
		    				{
		    					networkError();
		    				}
		    				else
		    				{
		    					getAllFacebookNames(highScoresResponse.getHighScoresList());
		    				}
		    			}
		    			else if (facebookState == FB_GET_TOP_SCORES)
		    			{
		    				Log.v("Debug","FB_GET_TOP_SCORES");
		    				IPhoneScoreService.GetTopScoresResponse topScoresResponse = IPhoneScoreService.GetTopScoresResponse.parseFrom(in);
		    				if (topScoresResponse == null)
		    				{
		    					networkError();
		    				}
		    				else
		    				{
		    					getAllFacebookNames(topScoresResponse.getTopScoresList());
		    				}
		    			}
		    			else if (facebookState == FB_SET_HIGH_SCORE)
		    			{
		    				Log.v("Debug","FB_SET_HIGH_SCORE");
		    				IPhoneScoreService.SaveScoreResponse scoreResponse = IPhoneScoreService.SaveScoreResponse.parseFrom(in);
		    				if (scoreResponse == null)
		    				{
		    					networkError();
		    				}
		    				else
		    				{
		    					downloadScores();
		    				}
		    			}
		    			
		    		} catch (ClientProtocolException e) {
		    			e.printStackTrace();
		    			Log.e("HTTP request error", e.toString());
		    			networkError();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    			networkError();
		    		}
		    		// A new client is made for each request, and its connections are shut down
		    		// once the reply has been handled or has failed.
		    		httpclient.getConnectionManager().shutdown();
		    	}
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
	    }
	    
	  
    
	    /**
	     * Works in two passes when the friends list is missing. The first pass fetches it in the
	     * background, and handleFriendsListResponse calls back here, so the second pass builds the
	     * request with every friend UID and the current score type.
	     */
	    void downloadFriendsHighScores()
    	{
	    	if (pFacebook.isSessionValid())
    		{
	    		if (friendsList == null)
	    		{
	    			downloadFriendsList();
	    		}
	    		else
	    		{
	    		
		    		facebookState = FB_GET_HIGH_SCORES;
		    		IPhoneScoreService.GetHighScoresRequest.Builder hs = IPhoneScoreService.GetHighScoresRequest.newBuilder();
		    		hs.addAllUid(friendsList);
		    		hs.setType(getScoreType());
		    		pbHighScoresRequest = hs.build();
		    		pbData = pbHighScoresRequest.toByteArray();
		    		requestHTTP(IPhoneScoreService.GetHighScores.newBuilder().getEndpoint());
	    		}
	    
    		}
	    	else
	    	{
	    		// Without a valid session, login is started with FB_DL_FRIEND_SCORES, which
	    		// facebookLoggedIn turns into downloadScores.
	    		forceFacebookLogin(FB_DL_FRIEND_SCORES);
	    	}
    	}
	    
	    /**
	     * The state is stored before the message is posted so that facebookLoggedIn knows which
	     * step to resume.
	     */
	    private void forceFacebookLogin(final int pFacebookState)
    	{
	    	Log.v("Debug","Force Facebook Login");
	    	facebookState = pFacebookState;
	    	sendMessage(pFacebookState);
    	}
	    
	    /**
	     * Asks for the ten best scores of the current score type. Without a session it logs in
	     * with FB_DL_TOP_SCORES and resumes through downloadScores.
	     */
	    void downloadTopScores()
    	{
	    	
	    	
	    	if (pFacebook.isSessionValid())
	    	{
	    		Log.v("Debug","Facebook Session is Valid");
	    		facebookState = FB_GET_TOP_SCORES;
	    		IPhoneScoreService.GetTopScoresRequest.Builder hs = IPhoneScoreService.GetTopScoresRequest.newBuilder();
			    hs.setLimit(10);
			    hs.setType(getScoreType());
			    pbTopScoresRequest = hs.build();
			    pbData = pbTopScoresRequest.toByteArray();
			    requestHTTP(IPhoneScoreService.GetTopScores.newBuilder().getEndpoint());
		    	}
		    	else
		    	{
		    		forceFacebookLogin(FB_DL_TOP_SCORES );
		    	}
		    }
	    
	    /**
	     * Needs both a session and the player's UID. When the UID is unknown, getUID fetches it in
	     * the background and calls this method again. Without a session, state 12 makes
	     * facebookLoggedIn call this method again after login. It returns true on every path.
	     */
	    boolean submitScore()
	    {
	    	
	    
    		if (pFacebook.isSessionValid())
    		{
    			
    			if (myFacebookUID == null)
    			{
    				getUID();
    			}
    			else
    			{
				    	facebookState = FB_SET_HIGH_SCORE;
				    	int scoreToSubmit = mRenderer.totalscore;
				    	
				    	// A negative total is sent as its magnitude, so -350 is sent as "350".
				    	if (scoreToSubmit < 0)
				    	{
				    		scoreToSubmit = -scoreToSubmit;
				    	}
				    	
				    	String scoreString = String.valueOf(scoreToSubmit);
				    	
				    	IPhoneScoreService.SaveScoreRequest.Builder hs = IPhoneScoreService.SaveScoreRequest.newBuilder();
				    
				    	hs.setType(getScoreType());
				    	hs.setScore(scoreString);
				    	hs.setUid(myFacebookUID);
				    	pbData = hs.build().toByteArray();
				    			    	
				    	requestHTTP(IPhoneScoreService.SaveScore.newBuilder().getEndpoint());
    			}
    		}
	    	else
	    	{
	    		forceFacebookLogin(12);
	    	}
	    	return true;
	    }
	    
		/**
		 * Maps the renderer's gametype to a score type: 0 classic, 1 relaxation, 2 score attack, 3
		 * and 4 the two pyramid types. Any other value falls through to PYRAMID6.
		 */
		IPhoneScoreService.IPhoneScoreType getScoreType() {
			if (mRenderer.gametype==1)
				return IPhoneScoreService.IPhoneScoreType.RELAXATION;
			if (mRenderer.gametype==2)
				return IPhoneScoreService.IPhoneScoreType.SCORE_ATTACK;
			if (mRenderer.gametype==0)
				return IPhoneScoreService.IPhoneScoreType.CLASSIC;
			if (mRenderer.gametype==3)
				return IPhoneScoreService.IPhoneScoreType.PYRAMID4;
			if (mRenderer.gametype==4)
				return IPhoneScoreService.IPhoneScoreType.PYRAMID5;
			
			return IPhoneScoreService.IPhoneScoreType.PYRAMID6;
		}
	    
	    
	    
	    void getAllFacebookNames( List<IPhoneScoreService.IPhoneScore> scores)
    	{
	    	Log.v("Debug","getAllFacebookNames");
	    	highScoreNames.removeAllElements();
	    	 Log.v("Debug","highScoreNamesremoveAllElements");
	    	highScoreScores.removeAllElements();
	    	Log.v("Debug","highScoreScoresremoveAllElements");
	    	facebookUIDs.removeAllElements();
	    	Log.v("Debug","facebookUIDsremoveAllElements");
	    	// Only as many entries are kept as fit in both renderer arrays for the current game
	    	// type. For example, 25 scores with arrays of 10 keep 10.
	    	int count = Math.min(scores.size(),
	    			Math.min(mRenderer.highscores[mRenderer.gametype].length,
	    					mRenderer.highscorenames[mRenderer.gametype].length));
	    	mRenderer.totalfacebookscores = count;
	    	mRenderer.totalfacebookfriends = 0;
	    	for (int i = 0; i < count; i++)
	    	{
	    		Log.v("Debug","getScores");
	    		iScore = scores.get(i);
	    		String uid = iScore.getUid();
	    		int scoreValue;
	    		try {
	    			// A score that is not an integer reports a network error and stops here,
	    			// leaving the entries already written and skipping the completion flag below.
	    			scoreValue = Integer.parseInt(iScore.getScore());
	    		} catch (NumberFormatException e) {
	    			networkError();
	    			return;
	    		}
	    		// In friends mode, entry i gets the friend's name and score only when its UID is
	    		// in friendsList. An unmatched UID leaves entry i as it was, and
	    		// totalfacebookfriends counts the matches.
	    		if(facebookState==FB_GET_HIGH_SCORES)
	    		{
	    			for (int f = 0; f < friendsList.size();f++)
	    			{
	    				if (friendsList.elementAt(f).compareTo(uid) == 0)
	    				{
	    					mRenderer.highscorenames[mRenderer.gametype][i] = friendsNames.elementAt(f);
	    					mRenderer.highscores[mRenderer.gametype][i] = scoreValue;
	    					mRenderer.totalfacebookfriends++;
	    					break;
	    				}
	    			}
	    			
	    		}
	    		else
	    		{
	    			// In top-score mode one UID is added for each entry, so UID index i lines up
	    			// with score slot i for the name lookup below.
	    			highScoreScores.add(iScore.getScore());
	    			mRenderer.highscores[mRenderer.gametype][i] = scoreValue;
	    			facebookUIDs.add(iScore.getUid());
	    		}
	    	}
	    	
	    	
	    	// Top scores need a profile request per UID to get names. This runs on a new thread,
	    	// and the flag is set only after every lookup has finished. A profile error writes
	    	// "Anon", a JSON error reports a network error and moves on, and I/O errors are only
	    	// printed.
	    	if(facebookState==FB_GET_TOP_SCORES)
	    	{
	    		// look up the player names in a background thread
	    		facebookState = 4;
	    		
	    		Thread ta = new Thread() {
	    			public void run() {

	    				for (int i = 0; i < facebookUIDs.size();i++)
	    				{
	    					try {
	    						
	    						String s = pFacebook.request("/" + facebookUIDs.elementAt(i));
	    						try {

	    							JSONObject j =  Util
	    							.parseJson(s);
	    							mRenderer.highscorenames[mRenderer.gametype][i] = j.getString("name");

	    						} catch (JSONException e) {
	    							networkError();
	    						} catch (FacebookError e) {
	    							mRenderer.highscorenames[mRenderer.gametype][i] = "Anon";
	    						}
	    					} catch (MalformedURLException e) {
	    						e.printStackTrace();
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    					}
	    				}
	    				
	    				facebookState=FB_NONE;
	    				
	    				mRenderer.gotLeaderBoard = true;
	    			}
	    		};
	    		
	    		ta.start();
	    		
	    	}
	    	else
	    	{
	    		// Friends' names are already known, so the board is marked as complete at once.
	    		facebookState=FB_NONE;
	    		mRenderer.gotLeaderBoard = true;
	    	}
    		
    	}
	    
	    /**
	     * Requests the friends list on a new thread. Whatever text comes back, or an empty string
	     * after an I/O failure, goes to handleFriendsListResponse.
	     */
	    void downloadFriendsList()
    	{  
	    	facebookState = FB_DL_FRIEND_LIST;
	    	Thread t = new Thread() {
	        	   public void run() {
	        	      String resp = "";
				try {
					resp = pFacebook.request("me/friends");
				} catch (MalformedURLException e1) {
				} catch (IOException e1) {
				}
	        	      handleFriendsListResponse(resp);
	        }

	      };
	      
	      t.start();
	    	
    	}
	    
	    /**
	     * Requests the player's profile on a new thread and stores its id as myFacebookUID. It
	     * then calls submitScore again from that thread, and this time the UID is set. Parse or
	     * API errors report a network error.
	     */
	    void getUID()
    	{  
	    	facebookState = FB_GET_UID;
	    	Thread t = new Thread() {
	        	   public void run() {
	        	      String resp = "";
				try {
					resp = pFacebook.request("me");
				} catch (MalformedURLException e1) {
				} catch (IOException e1) {
				}
					
					try {
						JSONObject j =  Util
						.parseJson(resp);
						
						myFacebookUID = j.getString("id");
						submitScore();
					} catch (JSONException e) {
						networkError();
					} 
					catch (FacebookError e) {
						networkError();
					}
	        }

	      };
	      
	      t.start();
	    	
    	}
	    
	    /**
	     * Rebuilds the parallel UID and name vectors from the "data" array, then calls
	     * downloadFriendsHighScores. friendsList is no longer null, so the request branch runs.
	     * Parse or API errors fall through to networkError.
	     */
	    private void handleFriendsListResponse(String response) {  
		    try {
				JSONArray jsonFriends = Util.parseJson(response)
				.getJSONArray("data");
				friendsList = new Vector<String>(jsonFriends.length());
				friendsNames = new Vector<String>(jsonFriends.length());
				for (int i = 0; i < jsonFriends.length(); i++) {
				JSONObject jsonFriend = jsonFriends.getJSONObject(i);
				friendsList.add(jsonFriend.getString("id"));
				friendsNames.add(jsonFriend.getString("name"));
				Log.v("Debug","FRIEND");
				Log.v("Debug",jsonFriend.getString("name"));
				}
				downloadFriendsHighScores();
					return;
		    } catch (JSONException e) {} 
		    catch (FacebookError e) {}
		    networkError();
		}
	    
	    /**
	     * Ends the current step as failed: state 6, an error time 3 seconds ahead, and the same
	     * gotLeaderBoard flag that the success paths set.
	     */
	    void networkError()
	    {
	    	Log.v("Debug","Facebook Error");
	    	facebookState = 6;
        	pbErrorTime = SystemClock.uptimeMillis() + 3000;
        	mRenderer.gotLeaderBoard = true;
	    }
	    
	    void downloadScores()
	    {
	    	Log.v("Debug","at downloadScores()");
	    	if(mRenderer.scorestype==FRIENDS_SCORES)
	    		downloadFriendsHighScores();
	    	else
	    		downloadTopScores();
	    }
	    
	    
	    /**
	     * The state code goes into the message, but the handler ignores it and always starts
	     * authorization.
	     */
	    public void sendMessage(int mess)
        {
                        Message m = new Message();
             m.obj = new Integer(mess);
             pHandler.sendMessage(m); // the handler starts the Facebook login
        }
	    
	    /**
	     * Resumes the step stored before login: 9 posts to the feed, the two download codes
	     * refresh the board, and 12 submits the score. Any other state does nothing.
	     */
	    public void facebookLoggedIn()
	    {
			switch(facebookState)
			{
				case 9:
					postToFacebook();
					break;
				
				case FB_DL_TOP_SCORES:
					
					downloadScores();
					break;
						
				case FB_DL_FRIEND_SCORES:
					
					downloadScores();
					break;
					
				case 12:
					
					submitScore();
					break;
					

			}
	    }
	    
	    public void facebookError()
	    {
	    	networkError();
	    	
	    }

	    /**
	     * Clears the pending step and sets the completion flag without recording an error time.
	     */
	    public void facebookCancelled()
	    {
	    	facebookState = FB_NONE;
	    	
	    	mRenderer.gotLeaderBoard = true;  	
	    	
	    }
	    
	    
	   /**
	    * Sets FB_POST_FEED at once, and forceFacebookLogin then replaces it with 9 when there is
	    * no session, so the post is retried after login. With a session, the post runs on a new
	    * thread with a caption built from the total score and the current mode name.
	    */
	   void postToFacebook() {
		   facebookState = FB_POST_FEED;
			// Supply post parameters.
		
			if (pFacebook.isSessionValid())
			{
			
			Thread r = new Thread() {
		 	        		   public void run() {
		 	        		    Bundle parameters = new Bundle();
		 	        		    
		 	        		    parameters.putString("name", "Jungle Jewels for Android");
		 	        		    parameters.putString("link", "http://game-page.example/");
		 	        		    
		 	        		    parameters.putString("caption", "I just scored " + mRenderer.totalscore + " points playing " + OpenGLRenderer.MODES[mRenderer.gametype] + " Mode.");
		 	        		    
		 	        		    parameters.putString("message", "Jungle Jewels is an awesome game available on the Android Marketplace. Check it out!" );
				          	  
				          	    // Login must have already been done before posting to facebook.      	    
						          try {
									String response = pFacebook.request("/me/feed",
											  parameters, "POST");
									Log.v("FB Post response",response);	
								} catch (FileNotFoundException e) {
									networkError();
								} catch (MalformedURLException e) {
									networkError();
								} catch (IOException e) {
									networkError();
								}   
				          	   
				            // Runs after both success and a caught error, so it overwrites the
				            // state 6 that networkError sets, and the state ends as FB_NONE either
				            // way.
				            facebookState = FB_NONE;	           		
		 	        		   }
			};
						          	    
			r.start();
			}
			else
			{
				forceFacebookLogin(9);
			}
	   }
	
}
