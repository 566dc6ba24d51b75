/*
 * Wraps a DBCache that holds product groups, their categories and items, and item downloads. Most
 * reads and writes go straight to the cache on the caller's thread. updateItem and save are
 * instead packed into SaveAction objects and queued on one background HandlerThread. That thread
 * runs them one at a time in the order they were submitted.
 */
package at.sms.android.apps.content.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import at.sms.android.apps.content.cache.DBCache;
import at.sms.android.apps.content.data.GroupCategory;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.ItemDownload;
import at.sms.android.apps.content.data.ProductGroup;

import java.util.List;

public class ContentManager
{
	private DBCache cache;
	private Context context;
	private ContentSaver saver;

	public ContentManager(Context context)
	{
		this.context = context;
		// The saver is bound to this thread's looper, so every queued SaveAction runs on this
		// background thread rather than on the caller's.
		HandlerThread thread = new HandlerThread("ContentSaverThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		saver = new ContentSaver(thread.getLooper());
		loadContent();
	}

	private void loadContent()
	{
		cache = new DBCache(context);
	}

	public GroupCategory getMainCategory(ProductGroup group)
	{
		// Returns the first category flagged as main; null when the group is null, has no
		// categories, or none is flagged.
		List<GroupCategory> cats = getGroupCategories(group);
		if (cats != null) for (GroupCategory c: cats)
		{
			if (c.isMainCategory())
			{
				return c;
			}
		}
		return null;
	}

	public List<ProductGroup> getGroups()
	{
		return cache.getGroups();
	}

	public List<GroupCategory> getCategories()
	{
		return cache.getCategories();
	}

	public List<GroupItem> getGroupItems(ProductGroup group)
	{
		return group == null ? null : cache.getGroupItems(group);
	}

	public List<GroupCategory> getGroupCategories(ProductGroup group)
	{
		return group == null ? null : cache.getGroupCategories(group);
	}

	public void addProductGroup(ProductGroup group)
	{
		cache.addGroup(group);
	}

	public void addGroupCategory(ProductGroup group, GroupCategory category)
	{
		cache.addGroupCategory(group, category);
	}

	public void addItem(ProductGroup group, GroupItem item)
	{
		cache.addGroupItem(group, item);
	}

	public void addItemDownload(ItemDownload download)
	{
		cache.addItemDownload(download);
	}

	public ItemDownload getItemDownload(GroupItem item)
	{
		return cache.getItemDownload(item);
	}

	public void updateItem(final GroupItem item)
	{
		// The write is queued rather than run now; it executes later on the saver thread with the
		// same item reference.
		saver.save(new SaveAction()
		{
			public void save()
			{
				cache.updateItem(item);
			}
		});
	}

	public void updateDownload(ItemDownload item)
	{
		// Unlike updateItem and save, this writes to the cache directly on the caller's thread.
		cache.updateDownload(item);
	}

	public void checkMissing(int type)
	{
		cache.checkMissing(type);
	}

	public void save()
	{
		// Queued after any earlier updateItem actions, so the cache save runs once those have
		// finished.
		saver.save(new SaveAction()
		{
			public void save()
			{
				cache.save();
			}
		});
	}

	protected interface SaveAction
	{
		public void save();
	}

	private class ContentSaver extends Handler
	{
		public ContentSaver(Looper looper)
		{
			super(looper);
		}

		public void save(SaveAction action)
		{
			Message msg = obtainMessage();
			msg.obj = action;
			sendMessage(msg);
		}

		/**
		 * Called on the saver thread for each message sent by save, which runs the action carried
		 * in the message object.
		 */
		public void handleMessage(Message msg)
		{
			SaveAction action = (SaveAction) msg.obj;
			action.save();
		}
	}
}
