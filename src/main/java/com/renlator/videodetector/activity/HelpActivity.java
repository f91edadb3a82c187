/*
 * Shows a help screen as a list of collapsible groups read from a bundled XML resource. onCreate
 * attaches an empty adapter, then queues a background task that parses the resource into HelpItem
 * objects, each holding a title and key/value entries. The message sent from afterTask hands them
 * to the handler, which appends them to helpItems and refreshes the list. Clicking a group row
 * toggles it, inflating its entries into the row's child layout. The adapter remembers the single
 * open row in lastExpandView, so opening another row first collapses it. Back presses go to the
 * parent activity when one exists.
 */
package com.renlator.videodetector.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.ShareUtilClass;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.sax.SaxHanlderz;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity
{
    public final static String ACTIVITY_ID = "com.renlator.videodetector.activity.HelpActivity";
    private ListView listView;
    private HelpAdapter adapter;
    /**
     * Message code used only by the init task; its value just has to match between afterTask and
     * handleMessage.
     */
    private final int HANDLER_WHAT_INIT = -1;
    private boolean prepared = false;
    /**
     * Backing list for HelpAdapter; it is filled only in handleMessage, on the same thread that
     * calls notifyDataSetChanged.
     */
    private ArrayList<HelpItem> helpItems = new ArrayList<HelpActivity.HelpItem>();
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper, and
     * messages sent from the pool thread are handled there.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
            case HANDLER_WHAT_INIT:
                // msg.obj is the list built in start; if parsing threw partway, it holds only the
                // groups added before the failure, or none.
                helpItems.addAll((ArrayList<HelpItem>) msg.obj);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        ShareUtilClass shareUtilClass=new ShareUtilClass(this);
        shareUtilClass.SaveClass(this.getClass());
        listView = (ListView)findViewById(R.id.helpListView);
        adapter = new HelpAdapter();
        // The adapter is attached while helpItems is still empty; rows appear only after the
        // handler adds the parsed items.
        listView.setAdapter(adapter);
        init();
    }
    private void init()
    {
        MethodTask task = new MethodTask() {
            // One message shared by start and afterTask: start sets obj and afterTask sets what,
            // so both must run before it is sent.
            private Message msg = new Message();
            @Override
            public void start() {
                ArrayList<HelpItem> items = new ArrayList<HelpItem>();
                // obj points at the list before parsing begins, so even if parsing throws,
                // afterTask still sends a non-null list.
                msg.obj = items;
                try {
                    // This runs on a pool thread; afterTask then posts HANDLER_WHAT_INIT so the
                    // items reach the adapter's list, and notifyDataSetChanged runs, on the thread
                    // the handler was created on.
                    SaxHanlderz.XmlzNode node = SaxHanlderz.excute(getResources().openRawResource(R.raw.help_info));
                    ArrayList<SaxHanlderz.XmlzNode> nodes = node.children;
                    // A root with no children yields an empty list and therefore no rows.
                    if(nodes!=null && nodes.size()>0)
                    {
                        for(SaxHanlderz.XmlzNode xmlzNode : nodes)
                        {
                            HelpItem item = new HelpItem();
                            init(item, xmlzNode);
                            items.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.start();
            }

            // Copies one group node: its name attribute becomes the title, and each child becomes
            // an Entry whose key is the trimmed child name and whose value is the trimmed text
            // with a leading tab, e.g. text " Tap scan " becomes "\tTap scan".
            private void init(HelpItem item,SaxHanlderz.XmlzNode node)
            {
                item.expand = false;
                item.itemTitle = node.getProperty("name");
                ArrayList<SaxHanlderz.XmlzNode> nodes = node.children;
                if(nodes!=null && nodes.size()>0)
                {
                    for(SaxHanlderz.XmlzNode xmlzNode : nodes)
                    {
                        item.entries.add(new Entry(xmlzNode.getProperty("name").trim(), "\t" + xmlzNode.value.trim()));
                    }
                }
            }

            @Override
            public void afterTask()
            {
                msg.what = HANDLER_WHAT_INIT;
                prepared = true;
                handler.sendMessage(msg);
                super.afterTask();
            }
        };
        // Only queues the task; onCreate returns before any help item exists.
        task.addToPool(ThreadPoolImpl.getThreadPoolInstance());


    }
    /**
     * Marks the help menu entry as selected in the hosting MainActivity each time this screen
     * resumes; this expects the parent to be a MainActivity.
     */
    @Override
    protected void onResume()
    {
        ((MainActivity)getParent()).setMenuSelected(R.id.helpMenu);
        super.onResume();
    }
    /**
     * Only backView is handled, and it behaves like the back key.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.backView:
            onBackPressed();
            break;
        }
    }
    /**
     * When hosted inside a parent activity, the back press is delegated to the parent; standalone,
     * it falls through to the default handling.
     */
    public void onBackPressed()
    {
        Activity activity = getParent();
        if(activity!=null)
        {
            activity.onBackPressed();
        }else
        {
            super.onBackPressed();
        }

    }

    /**
     * Mutable generic pair; HelpItem uses it with String keys and values for one entry's title and
     * text.
     */
    public static class Entry<T,E>
    {
        private T key;
        private E value;
        public T getKey() {
            return key;
        }
        public E getValue() {
            return value;
        }
        public Entry(T key,E value) {
            this.key = key;
            this.value = value;
        }
        public void setKey(T key) {
            this.key = key;
        }
        public void setValue(E value) {
            this.value = value;
        }
    }

    /**
     * One group in the list: expand mirrors whether its child layout is currently shown, and
     * entries holds what is inflated when it opens.
     */
    public static class HelpItem
    {
        public String itemTitle;
        public boolean expand = false;
        public ArrayList<Entry<String,String>> entries = new ArrayList<HelpActivity.Entry<String,String>>();
    }
    private class HelpAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return helpItems!=null?helpItems.size():0;
        }
        @Override
        public Object getItem(int position) {
            return helpItems!=null?helpItems.get(position):null;
        }
        @Override
        public long getItemId(int position) {
            Object obj = getItem(position);
            // Uses the HelpItem's hashCode as the row id, or 0 when there is no item.
            return obj!=null?obj.hashCode():0;
        }
        /**
         * Toggles one group row. allView is the whole row holding childLayout; shortView is the
         * title part with the icon, and it is what gets stored in lastExpandView.
         */
        public class HelpItemClick implements View.OnClickListener
        {
            /**
             * Looks the item up by position once, at construction, so the listener keeps that item
             * for its lifetime.
             */
            public HelpItemClick(int position, View all, View titleView) {
                this.item = (HelpItem) getItem(position);
                this.shortView = titleView;
                this.allView = all;
            }
            public HelpItemClick(HelpItem hItem, View all, View titleView) {
                this.item = hItem;
                this.shortView = titleView;
                this.allView = all;
            }
            private HelpItem item;
            private View shortView;
            private View allView;
            @Override
            public void onClick(View v) {
                // collapse the previously expanded item before toggling this one
                if(lastExpandView!=null && lastExpandView!=v)
                {
                    // performClick runs the open row's own listener, which collapses its item and
                    // clears lastExpandView before this click continues.
                    lastExpandView.performClick();
                }
                LinearLayout itemLayout = (LinearLayout) allView.findViewById(R.id.childLayout);
                ImageView icon = (ImageView) shortView.findViewById(R.id.icon);
                // Cleared here and set again only when this click opens a group, so after a
                // collapse no row is recorded as open.
                lastExpandView = null;
                if(!item.expand)
                {

                    item.expand=true;
                    icon.setImageResource(R.drawable.bz_bg_icon_01);
                    itemLayout.setVisibility(View.VISIBLE);
                    // Collapsing only hides the layout, so old entry views are removed here and
                    // rebuilt on every open.
                    itemLayout.removeAllViews();
                    int size = item.entries.size();
                    if(size>0)
                    {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LayoutInflater inflater = getLayoutInflater();
                        for(int i=0;i<size;i++)
                        {
                            Entry<String, String> entry = item.entries.get(i);
                            View childItem = inflater.inflate(R.layout.help_child_item, null);
                            TextView titleText = (TextView) childItem.findViewById(R.id.title);
                            TextView msgText = (TextView) childItem.findViewById(R.id.msg);
                            titleText.setText("" + entry.getKey());
                            msgText.setText("" + entry.getValue());
                            itemLayout.addView(childItem, param);
                        }
                    }
                    // Records the opened row so the next click on another row, or getView
                    // rebinding this view, can collapse it.
                    lastExpandView = shortView;
                }else
                {
                    item.expand=false;
                    itemLayout.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.bz_bg_icon_02);
                }
            }
        }

        /**
         * Title view of the one open group, or null; shared by every HelpItemClick created by this
         * adapter.
         */
        private View lastExpandView;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null)
            {
                // Reuses convertView when given; a fresh row is inflated only otherwise.
                convertView = getLayoutInflater().inflate(R.layout.help_item, null);
            }
            HelpItem item = (HelpItem) getItem(position);
            if(item!=null)
            {
                View itemView = convertView.findViewById(R.id.itemId);
                // A recycled row that shows the open group collapses it before it shows another.
                if (itemView == lastExpandView && itemView.getTag() != item)
                    itemView.performClick();
                // The tag links the view to the item it shows, so the check above can tell a
                // recycled row apart from a rebind of the same item.
                itemView.setTag(item);
                // A new listener is attached on every bind, replacing the one from the row's
                // previous item.
                itemView.setOnClickListener(new HelpItemClick(position, convertView, itemView));
                convertView.setClickable(true);
                TextView titleTextView = (TextView) convertView.findViewById(R.id.titleName);
                titleTextView.setText(""+item.itemTitle);
            }
            return convertView;
        }
    }
}
