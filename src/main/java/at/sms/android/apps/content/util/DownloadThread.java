/*
 * Runs one download registration off the UI thread. It fetches the download data for the given URL
 * through the session manager, trying a second time if the first response fails. A successful
 * response is turned into an ItemDownload, either an existing record for the same item id or a new
 * one, which is filled in and saved. The record is then added to the content manager, and the
 * downloads screen is told to update.
 */
package at.sms.android.apps.content.util;

import android.content.Context;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.activity.DownloadsActivity;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.net.api.config.GetDownloadRequest;
import at.sms.android.apps.content.net.api.config.GetDownloadResponse;

import org.json.JSONObject;

/**
 * The Class DownloadThread.
 */
public class DownloadThread extends Thread
{

	/**
	 * The url.
	 */
	private String url;

	/**
	 * The context.
	 */
	private Context context;

	/**
	 * Instantiates a new download thread.
	 * 
	 * @param url
	 *            the url
	 */
	public DownloadThread(String url)
	{
		this.url = url;
		this.context = App.getContext();
	}

	/**
	 * Run.
	 */
	@Override
	public void run()
	{
		GetDownloadResponse response = getDownloadData();
		// retry one time
		if (!response.isOk())
		{
			// Only one retry is made; if it also fails, no download record is built.
			response = getDownloadData();
		}
		ItemDownload download = getDownloadItem(response);
		if (download != null)
		{
			// add first!!
			App.getContentManager().addItemDownload(download);
		}
		// Called even when the download is null, i.e. when both requests failed.
		DownloadsActivity.requestItemUpdate(download, 0, true);
	}

	private GetDownloadResponse getDownloadData()
	{
		return new GetDownloadRequest(App.getSessionManager()).execute(url);
	}

	private ItemDownload getDownloadItem(GetDownloadResponse response)
	{
		ItemDownload itemDownload = null;
		if (response.isOk())
		{
			JSONObject item = response.getItem();
			// Absent keys give defaults here: 0 from optLong and optInt, an empty string from
			// optString.
			long itemId = item.optLong("itemId");
			String detailDownload = item.optString("detail");
			String shareUrl = item.optString("detailShare");
			String previewUrl = item.optString("preview");
			int classId = item.optInt("classId");
			int subtypeId = item.optInt("subtypeId");
			String name = item.optString("identifier");
			String artist = null;
			// isNull is true both for a missing key and for a JSON null, so in either case the
			// artist stays null.
			if (!item.isNull("interpret"))
			{
				artist = item.optString("interpret");
			}
			// An earlier record for the same item id is reused and its failed flag cleared, so a
			// repeated download updates one row instead of adding another.
			itemDownload = ItemDownload.queryItem(context, itemId);
			if (itemDownload == null)
			{
				itemDownload = new ItemDownload();
				itemDownload.setItemId(itemId);
			}
			else
			{
				itemDownload.setFailed(false);
			}
			ProductGroup group = ProductGroup.query(context, classId, subtypeId);
			// With no matching group, the group id is left unchanged, so a new download is saved
			// with group id 0.
			if (group != null)
			{
				itemDownload.setGroupId(group.getId());
			}
			itemDownload.setTime(System.currentTimeMillis());
			itemDownload.setDownloadUrl(url);
			itemDownload.setDetailUrl(detailDownload);
			itemDownload.setShareUrl(shareUrl);
			itemDownload.setPreviewImageUrl(previewUrl);
			itemDownload.setName(name);
			itemDownload.setArtist(artist);
			itemDownload.setCompleted(false);
			// Saved before returning, so the record run hands to the content manager is already
			// stored.
			itemDownload.save(context);
		}
		return itemDownload;
	}
}
