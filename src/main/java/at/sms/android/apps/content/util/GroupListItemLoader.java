/*
 * Fills a group list view with one row per product group that has items, followed by one row per
 * link, reusing rows built by earlier passes. loadGroups posts to a private background thread,
 * which queries groups and links, binds each to a row and grows or trims the shared row list.
 * Every change to the list view or to a row's display is sent as a message to a handler on the
 * thread that built this loader. Because that queue runs messages in order, rows are added and
 * headers refreshed first, then items load, then first images, then the other images.
 */
package at.sms.android.apps.content.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;

import at.sms.android.apps.content.App;
import at.sms.android.apps.content.R;
import at.sms.android.apps.content.data.GroupItem;
import at.sms.android.apps.content.data.Link;
import at.sms.android.apps.content.data.ProductGroup;
import at.sms.android.apps.content.view.GroupHeaderView;
import at.sms.android.apps.content.view.GroupListItemView;
import at.sms.android.apps.content.view.GroupListView;

import java.util.List;

public class GroupListItemLoader
{
   
   /**
    * Message codes: only LOAD_GROUPS goes to the background handler, and all the others go to the
    * handler on the constructing thread.
    */
   private static final int LOAD_GROUPS = 1;
   private static final int LOAD_HEADER = 2;
   private static final int LOAD_ITEMS = 3;
   private static final int SHOW_FIRST_IMAGES = 4;
   private static final int SHOW_OTHER_IMAGES = 5;
   private static final int ADD_VIEW = 6;
   private static final int REMOVE_VIEW = 7;
   
   private LoadHandler loadHandler;
   private DownloadImageHandler downloadImageHandler;
   
   private GroupListView listView;
   /**
    * Rows are reused by position across passes; the background pass appends to and trims this
    * list, while the UI handler only receives single rows through messages.
    */
   private List<GroupListItemView> itemViews;
   private BgHandler bgHandler;
   private GroupHeaderView.OnShowCategoriesListener onShowCategoriesListener;
   
   public GroupListItemLoader(GroupListView view, List<GroupListItemView> items)
   {
      // Built with the no-argument constructor, so it runs on the Looper of the thread calling
      // this constructor, which therefore must have one.
      loadHandler = new LoadHandler();
      downloadImageHandler = new DownloadImageHandler();
      HandlerThread bgThread = new HandlerThread("GroupListItemBgThread", Process.THREAD_PRIORITY_BACKGROUND);
      bgThread.start();
      bgHandler = new BgHandler(bgThread.getLooper());
      listView = view;
      itemViews = items;
   }
   
   public void setOnShowCategoriesListener(GroupHeaderView.OnShowCategoriesListener onShowCategoriesListener)
   {
      this.onShowCategoriesListener = onShowCategoriesListener;
   }
   
   /**
    * Only queues the work, so repeated calls each run a full pass, one after another on the
    * background thread.
    */
   public void loadGroups()
   {
      bgHandler.sendEmptyMessage(LOAD_GROUPS);
   }
   
   private void loadHeader(GroupListItemView itemView)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = LOAD_HEADER;
      msg.obj = itemView;
      loadHandler.sendMessage(msg);
   }
   
   private void loadItems(GroupListItemView itemView, boolean start)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = LOAD_ITEMS;
      msg.obj = itemView;
      // Message has no boolean field, so the flag travels as arg1, 1 or 0.
      msg.arg1 = start ? 1 : 0;
      loadHandler.sendMessage(msg);
   }
   
   private void showFirstImages(GroupListItemView itemView)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = SHOW_FIRST_IMAGES;
      msg.obj = itemView;
      loadHandler.sendMessage(msg);
   }
   
   private void showOtherImages(GroupListItemView itemView)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = SHOW_OTHER_IMAGES;
      msg.obj = itemView;
      loadHandler.sendMessage(msg);
   }
   
   private void addView(GroupListItemView view)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = ADD_VIEW;
      msg.obj = view;
      loadHandler.sendMessage(msg);
   }
   
   private void removeView(GroupListItemView view)
   {
      Message msg = loadHandler.obtainMessage();
      msg.what = REMOVE_VIEW;
      msg.obj = view;
      loadHandler.sendMessage(msg);
   }
   
   private class BgHandler extends Handler
   {
      
      public BgHandler(Looper looper)
      {
         super(looper);
      }
      
      public void handleMessage(Message msg)
      {
         switch (msg.what)
         {
         case LOAD_GROUPS:
            // Resolves to this handler's own private loadGroups, not the outer public one, so it
            // does the work instead of posting the message again.
            loadGroups();
            break;
            
         default:
            break;
         }
      }

      private void loadGroups()
      {
         ContentManager cm = App.getContentManager();
         List<ProductGroup> groups = cm.getGroups();
         List<Link> links = Link.query(listView.getContext());
         
         int newsFlashCount = 0;
         int count = 0;
         
         for (ProductGroup group : groups)
         {
            // Counts type-1 groups even when they get no row because they have no items.
            if (group.getType() == 1)
            {
               newsFlashCount++;
            }
            
            List<GroupItem> items = cm.getGroupItems(group);
            if (items != null && items.size() > 0)
            {
               GroupListItemView itemView;
               // Reuses the row at this position, or inflates a new one, appends it and posts
               // ADD_VIEW so the list view gains it on its own thread.
               if (count < itemViews.size())
               {
                  itemView = itemViews.get(count);
               }
               else
               {
                  itemView = (GroupListItemView) View.inflate(listView.getContext(), R.layout.group_list_item, null);
                  itemViews.add(itemView);
                  addView(itemView);
               }

               itemView.setOnShowCategoriesListener(onShowCategoriesListener);
               itemView.setGroup(group);
               // Clears any link left on a reused row from an earlier pass.
               itemView.setLink(null);
               loadHeader(itemView);
               count++;
            }
         }
         
         // Rows before this index get start true: one type-1 group and a preference of 2 preview
         // rows give 3, so rows 0 to 2 start.
         int previewItems = newsFlashCount + App.getPreferences().getPreviewRows();
         
         for (Link link : links)
         {
            GroupListItemView itemView;
            if (count < itemViews.size())
            {
               itemView = itemViews.get(count);
            }
            else
            {
               itemView = (GroupListItemView) View.inflate(listView.getContext(), R.layout.group_list_item, null);
               itemViews.add(itemView);
               addView(itemView);
            }
            
            itemView.setOnShowCategoriesListener(onShowCategoriesListener);
            itemView.setGroup(null);
            itemView.setLink(link);
            loadHeader(itemView);
            count++;
         }
         
         // Removing at count each time shifts the tail down: 5 old rows and count 3 remove index
         // 3, then index 3 again.
         while (count < itemViews.size())
         {
            GroupListItemView remove = itemViews.remove(count);
            removeView(remove);
         }
         
         count = 0;
         for (GroupListItemView itemView : itemViews)
         {
            loadItems(itemView, count++ < previewItems);
         }
         
         for (GroupListItemView itemView : itemViews)
         {
            showFirstImages(itemView);
         }
         
         for (GroupListItemView itemView : itemViews)
         {
            showOtherImages(itemView);
         }
      }
      
   }
   
   private class LoadHandler extends Handler
   {
      
      public void handleMessage(Message msg)
      {
         // Only LOAD_ITEMS sets arg1, so the other cases ignore start.
         boolean start = msg.arg1 == 1;
         GroupListItemView itemView = (GroupListItemView) msg.obj;
         
         switch (msg.what)
         {
         case ADD_VIEW:
            listView.addView(itemView);
            break;
            
         case REMOVE_VIEW:
            listView.removeView(itemView);
            break;
            
         case LOAD_HEADER:
            itemView.setLoading(listView.isLoading());
            itemView.updateHeader();
            break;
            
         case LOAD_ITEMS:
            itemView.updateItems(downloadImageHandler, start);
            break;
            
         case SHOW_FIRST_IMAGES:
            itemView.loadFirstImages();
            break;
            
         case SHOW_OTHER_IMAGES:
            itemView.loadOtherImages();
            break;
            
         default:
            break;
         }
      }
      
   }

}
