/*
 * Builds YouTube Data API v3 request URLs and turns the JSON replies into results for the app.
 * searchYoutube and getVideoDetails each check connectivity first, then start a GET on a new
 * ConnectionManager and parse the reply in its callback on the main thread. When the device is
 * offline or the request fails, the exception goes through Utilities.handleErrors, and the
 * caller's listener is called from that handler's completion callback with empty data and the
 * exception.
 */
package bbbb.aaaa.youtubeapp;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class DataManager 
{		
	/**
	 * Names of query parameters and of fields read from the API's JSON replies.
	 */
	private static String	kOrder			= "order";
	private static String	kId				= "id";
	private static String	kQuery			= "q";						
	private static String	kApiKey			= "key";
	private static String	kNextPageToken	= "nextPageToken"; 	
	private static String	kPageToken		= "pageToken";
	private static String	kItems			= "items";
	private static String	kSnippet			= "snippet";
	private static String	kDescription	= "description";
	
	// The system property youtube.base.url points the app at another server, such as the stand-in in stubs/.
	private static String BASE_URL = System.getProperty("youtube.base.url", "https://www.googleapis.com/youtube/v3");
	private static String SEARCH_SUB_URL = "/search";
	private static String VIDEO_SUB_URL = "/videos";
	/**
	 * Each search page holds at most 10 results, and strict safe search and type=video are always
	 * sent.
	 */
	private static String COMMON_SEARCH_PARAMS = "part=snippet&maxResults=10&safeSearch=strict&type=video";
	private static String COMMON_VIDEO_PARAMS = "part=snippet";
	
	/**
	 * Called once per search. On success, videos is non-null but may be empty and exception is
	 * null; on failure, videos and nextPageToken are null.
	 */
	public interface OnSearchVideosCompleteListener
	{
		public void onSearchVideoCompleted(ArrayList<Video> videos,String nextPageToken,String query,String order,ServiceException exception);
	}
	
	/**
	 * description is an empty string on failure, or when no returned item has one.
	 */
	public interface OnGetVideoDetailsCompleteListener
	{
		public void onGetVideoDetailsCompleted(String videoDescription,ServiceException exception);
	}
	
	public enum ServiceType
	{
		SEARCH,VIDEO;
	}
	
	/**
	 * Passing a nextPageToken from an earlier result fetches the next page, while null or empty
	 * fetches the first. query and order are passed back to the listener so the caller can tell
	 * which request a reply belongs to.
	 */
	public static void searchYoutube(final Context context,final String query,final String order,String nextPageToken,final OnSearchVideosCompleteListener listener)
	{
		if(!Utilities.checkInternetConnection(context))
		{
			// Code -1009 means there is no connectivity, and in that case no request is attempted.
			final ServiceException error = new ServiceException("No internet connection", -1009);
			Utilities.handleErrors(context,error,ServiceType.SEARCH, new Utilities.OnErrorHandleListener()
			{
				@Override
				public void onErrorHandleComplete() {
					listener.onSearchVideoCompleted(null, null, query, order,error);
				}
			});
			return;
		}
		
		String apiKey = context.getResources().getString(R.string.youtube_api_key);
		ConnectionManager connectionManager = new ConnectionManager(context);		
		connectionManager.createGetConnection(null, getUri(ServiceType.SEARCH,order,query,apiKey,nextPageToken), new ConnectionManager.onConnectionCompleteListener()
		{
			@Override
			public void onConnectionComplete(JsonElement result, boolean update,final ServiceException exception) 
			{
				if(exception == null)
				{
					JsonObject obj = result.getAsJsonObject();
					String tokenForNextPage = null;
					// tokenForNextPage stays null when the reply has no next page, which tells the
					// caller that paging is done.
					if(obj.has(kNextPageToken) && !obj.get(kNextPageToken).isJsonNull())
					{
						tokenForNextPage = obj.get(kNextPageToken).getAsString();
					}
					JsonArray itemArray;
					// A missing or null items field gives an empty list rather than an error.
					if(obj.has(kItems) && !obj.get(kItems).isJsonNull())
					{
						itemArray = obj.get(kItems).getAsJsonArray();
					}
					else
						itemArray = new JsonArray();
					ArrayList<Video> videos = new ArrayList<Video>();
					for(JsonElement el : itemArray)
					{
						// Each item object is turned into a Video by the Video constructor.
						Video video = new Video(el.getAsJsonObject());
						videos.add(video);
					}
					listener.onSearchVideoCompleted(videos,tokenForNextPage,query,order,null);
				}
				else
				{
					Utilities.handleErrors(context,exception,ServiceType.SEARCH, new Utilities.OnErrorHandleListener()
					{
						@Override
						public void onErrorHandleComplete() {
							listener.onSearchVideoCompleted(null, null, query, order,exception);
						}
					});
				}
			}			
		});				
	}
	
	public static void getVideoDetails(final Context context,final String videoId,final OnGetVideoDetailsCompleteListener listener)
	{
		if(!Utilities.checkInternetConnection(context))
		{
			final ServiceException error = new ServiceException("No internet connection", -1009);
			Utilities.handleErrors(context,error,ServiceType.VIDEO, new Utilities.OnErrorHandleListener()
			{
				@Override
				public void onErrorHandleComplete() {
					listener.onGetVideoDetailsCompleted("", error);
				}
			});
			return;
		}
		
		String apiKey = context.getResources().getString(R.string.youtube_api_key);
		ConnectionManager connectionManager = new ConnectionManager(context);		
		connectionManager.createGetConnection(null, getUri(ServiceType.VIDEO, videoId,apiKey), new ConnectionManager.onConnectionCompleteListener()
		{
			@Override
			public void onConnectionComplete(JsonElement result, boolean update,final ServiceException exception) 
			{
				if(exception == null)
				{
					JsonObject obj = result.getAsJsonObject();
					JsonArray itemArray;
					if(obj.has(kItems) && !obj.get(kItems).isJsonNull())
					{
						itemArray = obj.get(kItems).getAsJsonArray();
					}
					else
						itemArray = new JsonArray();
					String description = "";
					// If several items come back, the last one with a snippet sets the
					// description, and a snippet without a description resets it to empty.
					for(JsonElement el : itemArray)
					{
						JsonObject item = el.getAsJsonObject();
						JsonObject snippet = null;
						if(item.has(kSnippet) && !item.get(kSnippet).isJsonNull())
							snippet = item.get(kSnippet).getAsJsonObject();
						if(snippet != null)
						{
							if(snippet.has(kDescription) && !snippet.get(kDescription).isJsonNull())
								description = snippet.get(kDescription).getAsString();
							else
								description = "";
						}
					}
					listener.onGetVideoDetailsCompleted(description, null);
				}
				else
				{
					Utilities.handleErrors(context, exception,ServiceType.SEARCH, new Utilities.OnErrorHandleListener()
					{
						@Override
						public void onErrorHandleComplete() {
							listener.onGetVideoDetailsCompleted("", exception);
						}
					});
				}
			}			
		});
	}
	
	
	/**
	 * SEARCH needs exactly four params: order, query, apiKey, pageToken (pageToken may be null but
	 * must be passed). VIDEO needs videoId and apiKey. The query is URL-encoded, the other values
	 * are inserted as given. Example: order "date", query "cats", key K gives
	 * /search?part=snippet&maxResults=10&safeSearch=strict&type=video&order=date&q=cats&key=K.
	 */
	private static String getUri(ServiceType type,String... params)
	{
		String url = BASE_URL;
		switch (type) 
		{
		case SEARCH:
			url += SEARCH_SUB_URL+"?"+COMMON_SEARCH_PARAMS+"&"+kOrder+"="+params[0]+"&"+kQuery+"="+Uri.encode(params[1])+"&"+kApiKey+"="+params[2];
			// A null or empty token adds no pageToken parameter, so the first page is requested.
			if(params[3] != null && !params[3].isEmpty())
				url += "&"+kPageToken+"="+params[3];
			break;
		case VIDEO:
			url += VIDEO_SUB_URL+"?"+COMMON_VIDEO_PARAMS+"&"+kId+"="+params[0]+"&"+kApiKey+"="+params[1];
			break;
		default:
			break;
		}
		return url;
	}
	
	
	

}
