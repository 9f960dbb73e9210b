/*
 * Holds one video's id, title, description, thumbnail URL and etag, built either from a
 * search-result JSON object or from plain values. The JSON constructor reads the top-level etag,
 * id.videoId, snippet.title, snippet.description and snippet.thumbnails.medium.url. It checks each
 * key for presence and for JSON null before reading it.
 */
package bbbb.aaaa.youtubeapp;

import com.google.gson.JsonObject;

public class Video {
	
	private final static String kId = "id", kVideoId = "videoId", kSnippet = "snippet", kTitle = "title", kDescription = "description", kThumbnails = "thumbnails", kMedium = "medium", kUrl = "url", kETag = "etag";
	
	private String _title, _videoId, _description, _image, _etag;
    /**
     * Public, and set by neither constructor, so it starts false.
     */
    public boolean isFavorite;

    public String getTitle(){
		return _title;
	}
	
	public String getImagePath(){
		return _image;
	}
	
	public String getDescription(){
		return _description;
	}

    public String getETag(){
        return _etag;
    }

    public String getVideoId(){
        return _videoId;
    }

	/**
	 * Defaults differ by field: a missing etag becomes empty and a missing videoId stays null.
	 * Title, description and image become empty only when their parent object exists, and stay
	 * null otherwise. When present, id, snippet, thumbnails and medium must be JSON objects, since
	 * Gson's getAsJsonObject throws for any other kind.
	 */
	public Video(JsonObject videoObj){

        _etag = (videoObj.has(kETag) && !videoObj.get(kETag).isJsonNull()) ? videoObj.get(kETag).getAsString() : "";

        JsonObject videoIdObj = (videoObj.has(kId) && !videoObj.get(kId).isJsonNull()) ? videoObj.get(kId).getAsJsonObject() : null;
        if(videoIdObj != null){
            _videoId = (videoIdObj.has(kVideoId) && !videoIdObj.get(kVideoId).isJsonNull()) ? videoIdObj.get(kVideoId).getAsString() : null;
        }

        JsonObject snippet = (videoObj.has(kSnippet) && !videoObj.get(kSnippet).isJsonNull()) ? videoObj.get(kSnippet).getAsJsonObject() : null;
        if(snippet != null){
            _title = (snippet.has(kTitle) && !snippet.get(kTitle).isJsonNull()) ? snippet.get(kTitle).getAsString() : "";
            _description = (snippet.has(kDescription) && !snippet.get(kDescription).isJsonNull()) ? snippet.get(kDescription).getAsString() : "";

            JsonObject thumbnails = (snippet.has(kThumbnails) && !snippet.get(kThumbnails).isJsonNull()) ? snippet.get(kThumbnails).getAsJsonObject() : null;
            if(thumbnails != null){
                JsonObject image = (thumbnails.has(kMedium) && !thumbnails.get(kMedium).isJsonNull()) ? thumbnails.get(kMedium).getAsJsonObject() : null;
                if(image != null){
                    _image = (image.has(kUrl) && !image.get(kUrl).isJsonNull()) ? image.get(kUrl).getAsString() : "";
                }
            }
        }
    }

    /**
     * Takes the values as given, with no defaults, matching the extras that
     * MainActivity.videoIntent writes.
     */
    public Video(String id, String title, String desc, String eTag, String img){
        _videoId = id;
        _title = title;
        _description = desc;
        _etag = eTag;
        _image = img;
    }
}
