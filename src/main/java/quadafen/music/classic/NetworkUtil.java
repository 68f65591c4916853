/*
 * Static helpers for network and storage checks: resolving a link against a base URL, testing
 * connectivity, probing a URL with an HTTP HEAD request, and checking external storage. isOnline
 * reads a stored application context, so init must run before it; the other checks take a context
 * or need none.
 */
package quadafen.music.classic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

final class NetworkUtil 
{
	public static String resolveUrl(String mLinkString, String mBaseLinkString) 
	{
        String url = "";
        if (mLinkString != null) 
        {            
            if (((mLinkString.length() > 4) && ("http:".equalsIgnoreCase(mLinkString.substring(0, 5)))) || ((mLinkString.length() > 5) && ("https:".equalsIgnoreCase(mLinkString.substring(0, 6)))) || ((mLinkString.length() > 4) && ("rtsp:".equalsIgnoreCase(mLinkString.substring(0, 5)))))
            {
            	url = mLinkString;            	
            }
            else
            {
	        	try 
	        	{	         	            
	                URI uri = new URI(mBaseLinkString); 
	                URI resolvedUri = uri.resolve(new URI(mLinkString));
	                if (resolvedUri != null) 
	                {            	
	                	url = resolvedUri.toString();
	                	// A result that URLUtil does not accept as a valid URL is dropped.
	                	if (URLUtil.isValidUrl(url) == false)
	                	{
	                		url = "";
	                	}
	                }
	            } 
	        	catch (URISyntaxException e) 
	            {
	        		url = "";
	            	e.printStackTrace();
	            }
            }
        }
        return url;
    }
	
	// True when connected, but not over a non-roaming Wi-Fi or Ethernet network.
	public static boolean isNetworkUsable(Context context)
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		if (!((activeNetworkInfo != null) && (activeNetworkInfo.isRoaming() == false) && ((activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI))))
		{
			NetworkInfo currentNetworkInfo = getActiveNetworkInfo2(context);
			return ((currentNetworkInfo != null) && (currentNetworkInfo.isConnected() == true));
		}
		return false;
	}
	
	/**
	 * Sends a HEAD request and counts only a 200 response as reachable; a redirect, a 404, a null
	 * or empty URL, or a parse or I/O failure gives false.
	 */
	public static boolean isUrlReachable(String url)
	{
		boolean reachable = false;
		
		if ((url != null) && (url.length() > 0))
		{
			try 
			{
				URI uri = new URI(url);
				URL urlObject = uri.toURL();
				HttpURLConnection uc = (HttpURLConnection) urlObject.openConnection();				
				
				try
				{
					uc.setRequestMethod("HEAD");
					reachable = (uc.getResponseCode() == HttpURLConnection.HTTP_OK);
				}
				finally
				{
					// The connection is closed whether or not getResponseCode throws.
					uc.disconnect();
				}				
	        } 
			catch (URISyntaxException e) 
			{
				e.printStackTrace();
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return reachable;
	}
	
	/**
	 * Returns null when no network is active.
	 */
	private static NetworkInfo getActiveNetworkInfo2(Context context) 
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	return cm.getActiveNetworkInfo();
	}
	
	/** The application context for isOnline, which callers call without one; set by AudioCacheService. */
	static Context context;
	
	/**
	 * The application context is kept instead of the one passed in, so an activity handed in is
	 * not held.
	 */
	static void init(Context c)
	{
		context = c.getApplicationContext();
	}
	
	// True when a network is connected.
	public static boolean isOnline()
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
	}
	
	// True when external storage, where the cached tracks are, is mounted for reading and writing.
	public static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
