/*
 * Shows one Weibo account's timeline in a list, fetching it on background threads and falling back
 * to a local cache when there is no network. requestData, requestMoreData and reloadNewData each
 * start a thread that fills the shared statuses, subStatuses or cacheStatuses lists. They then
 * post Runnables that write to CacheFiles and send numbered messages to handler, which updates the
 * spinner, footer, refresh bar and adapter on the UI thread. Button clicks also go through handler
 * codes. isNetAvailable decides which list MyAdapter reads, and initKey must set the OAuth keys
 * before any fetch.
 */
package com.ixmevex.yulu;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevex.http.AccessToken;
import com.ixmevex.weibo.Paging;
import com.ixmevex.weibo.Status;
import com.ixmevex.weibo.Weibo;
import com.ixmevex.weibo.WeiboException;
import com.ixmevex.yaochen.R;
import com.ixmevex.yulu.cache.CacheFiles;
import com.ixmevex.yulu.cache.UserConstant;
import com.calnera.api.EnhancedAgent;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both the background threads and the UI thread use the list fields without locking, and the lists
 * are swapped whole by assignment. Handler message codes 1 to 8 are the only route from the worker
 * threads back to the views.
 */
public class MainActivity extends ListActivity implements UserConstant {
	
	/**
	 * Set in onCreate before initView, because initView and every worker thread pass it as the
	 * Context.
	 */
	MainActivity instance;
	/**
	 * Network timeline, newest first: index 0 is the newest status, and reloadNewData reads its id
	 * as the since id.
	 */
	List<Status> statuses;
	/**
	 * Latest fetched batch only (one more page or the refresh result), kept apart so moreRunnable
	 * caches just the new rows.
	 */
	List<Status> subStatuses;
	/**
	 * Rows read from the cache for one older page while offline, before they are appended to
	 * cacheStatuses.
	 */
	List<HashMap<String, Object>> cacheSub;
	String userAccount;
	CacheFiles cacheFile;
	/**
	 * Cached rows as key/value maps, used offline. MyAdapter reads keys such as "text",
	 * "created_at" and "rthumbnail_pic".
	 */
	List<HashMap<String, Object>> cacheStatuses;
	
	
	Toast toast;
	/**
	 * paging drives the normal page-by-page reads. rpaging carries only the since id for
	 * refreshes, so that value never leaks into paging.
	 */
	Paging paging;
	Paging rpaging;
	/**
	 * Page size. For example, page 1 with count 20 is the first request, and each "more" click
	 * asks for the next page of 20.
	 */
	int count = 20;
	int page = 1;
	ListView listView;
	View footV;
	LayoutInflater inflater;
	LinearLayout refreshLayout;
	Button btn_more,reload;
	RelativeLayout reloadLayout;
	RelativeLayout  titleLayout;
	MyAdapter adapter;
	TextView failTv,mainName;
	ImageView loading,mainImg;
	
	/**
	 * Checked once in initView and again on every click in listener. getCount and getView turn to
	 * cacheStatuses when it is false and statuses is empty.
	 */
	boolean isNetAvailable = false;

	/**
	 * Finds the views and creates empty lists. The lists were just created empty, so the footer
	 * always starts hidden here and is shown only by handler codes 1 or 3.
	 */
	private void initView(){
		toast = new Toast(this);
		paging = new Paging();
		rpaging = new Paging();
		cacheFile = new CacheFiles(this);
		statuses = new ArrayList<Status>();
		subStatuses = new ArrayList<Status>();
		cacheSub = new ArrayList<HashMap<String, Object>>();
		cacheStatuses = new ArrayList<HashMap<String, Object>>();
		loading = (ImageView)findViewById(R.id.loading);
		mainImg = (ImageView)findViewById(R.id.profile_pic);
		mainName = (TextView)findViewById(R.id.user_name);
		reload = (Button)findViewById(R.id.reload);
		titleLayout = (RelativeLayout)findViewById(R.id.titleLayout);
		refreshLayout = (LinearLayout)findViewById(R.id.refreshLayout);
		failTv = (TextView)findViewById(R.id.requestFailTv);
		listView = this.getListView();
		listView.setDivider(null);
		inflater = getLayoutInflater();
		footV = inflater.inflate(R.layout.itemmore, null);
		if(statuses.isEmpty() && cacheStatuses.isEmpty()){
			footV.setVisibility(View.GONE);
		}
		btn_more = (Button)footV.findViewById(R.id.btn_more);
		reloadLayout = (RelativeLayout)footV.findViewById(R.id.reloadLayout);
		reloadLayout.setVisibility(View.GONE);
		btn_more.setOnClickListener(listener);
		titleLayout.setOnClickListener(listener);
		reload.setOnClickListener(listener);
		// Reads instance, which is why onCreate assigns instance before calling this.
		isNetAvailable = Util.isNetworkAvailable(instance);
		userAccount = (String)getText(R.string.user_account);
	}

	
	/**
	 * The fetch thread starts before the adapter exists. Its messages are only handled after
	 * onCreate returns, and the handler also checks adapter for null.
	 */
	private void initData(){
		requestData();
		adapter = new MyAdapter(MainActivity.this);
		// The footer goes in before setAdapter, as ListView requires on older platforms. The count
		// check keeps a second call from adding it twice.
		if(listView.getFooterViewsCount()<1){
			listView.addFooterView(footV,null,true);
		}
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
	}

	
	
	/**
	 * Picks the OAuth credentials. Keys saved under the "key" preferences win; otherwise the
	 * defaults built into Weibo are used. The result is applied both as system properties and to
	 * the shared OAuthConstant token.
	 */
	private void initKey(){
		SharedPreferences pre = getSharedPreferences("key", MODE_PRIVATE);
		HashMap<String,String> map = (HashMap<String,String>)pre.getAll();
		// Stored keys come from the failure path in requestData, so a first successful run takes
		// the else branch.
		if(!map.isEmpty()){
			System.setProperty("weibo4j.oauth.consumerKey", map.get("app_key"));
			System.setProperty("weibo4j.oauth.consumerSecret", map.get("app_secret"));
			AccessToken	accessToken = new AccessToken(map.get("token"), map.get("token_secret"));
			OAuthConstant.getInstance().setAccessToken(accessToken);
			Weibo.CONSUMER_KEY = map.get("app_key");
			Weibo.CONSUMER_SECRET = map.get("app_secret");
		}else{
			System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
			System.setProperty("weibo4j.oauth.consumerSecret", Weibo.CONSUMER_SECRET);
			AccessToken	accessToken = new AccessToken(Weibo.ACCESSTOKEN_KEY, Weibo.ACCESSTOKEN_SECRET);
			OAuthConstant.getInstance().setAccessToken(accessToken);
		}
			
	}

	/**
	 * Order matters: the window feature comes before setContentView, the views before the keys,
	 * and the keys before the first fetch in initData.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		EnhancedAgent.init(this);
		
		instance = this;
		initView();
		initKey();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		EnhancedAgent.onResume(this);
		MobclickAgent.onResume(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		EnhancedAgent.onPause(this);
		MobclickAgent.onPause(this);
	}


	/*
	 * requestData
	 * get statuses
	 */
	public void requestData(){
		// A thread is created per call with its own Looper, so requests can overlap, and they
		// share the paging and list fields.
		new Thread(){

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					Looper.prepare();
					if(isNetAvailable){
						paging.setPage(page);
						paging.setCount(count);
						OAuthConstant oAuth = OAuthConstant.getInstance();
						Weibo weibo = oAuth.getWeibo();
						weibo.setToken(oAuth.getToken(), oAuth.getTokenSecret());
						weibo.setOAuth(Weibo.CONSUMER_KEY, Weibo.CONSUMER_SECRET);
						// Replaces the statuses list whole, so the adapter sees the new list only
						// on the next notify from message 1.
						statuses = weibo.getUserTimeline(instance,userAccount, paging);
						//将微博数据存储到缓存数据库
						handler.post(runnable);
					}else{
						// Offline, an empty id argument is used for the first cached page.
						// requestMoreData later passes the last row's id.
						cacheStatuses = cacheFile.getCacheFile(instance,"");
					}
					//成功请求到后台之后，通知前台ui数据更新完成
					Message msg = handler.obtainMessage(8,"false");
					handler.sendMessage(msg);
					
					
				} catch (WeiboException e) {
					// On an API error, new keys are fetched and saved. They only take effect after
					// initKey runs again, as handler code 7 does.
					HashMap<String, String> map = Util.requestServer();
					//保存新获取到的key守
					SharedPreferences pre = instance.getSharedPreferences("key", MODE_PRIVATE);
					pre.edit().putString("app_key", map.get("app_key"))
							  .putString("app_secret", map.get("app_secret"))
							  .putString("token", map.get("token"))
							  .putString("token_secret", map.get("token_secret")).commit();
					
					Log.e("MainActivity", "download data error "+e.getMessage());
					Message msg = handler.obtainMessage(8,"true");
					handler.sendMessage(msg);
				} finally{
					// Always sends code 1, so the spinner hides and the footer appears whether the
					// load worked or failed.
					handler.sendEmptyMessage(1);
				}
			}
			
		}.start();
	}
	
	/**
	 * 获取更多历史记录
	 */
	public void requestMoreData(){
		// Started by handler code 2 after the footer switches to its loading state. Code 3
		// restores the "more" button.
		new Thread(){
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Looper.prepare();
				if(isNetAvailable){
					
					
					//有网络
					try {
						// For example, page goes from 1 to 2, so the request returns the second
						// batch of count statuses, which is appended after the existing ones.
						page = page+1;
						paging.setPage(page);
						subStatuses.clear();
						
						OAuthConstant oAuth = OAuthConstant.getInstance();
						Weibo weibo = oAuth.getWeibo();
						weibo.setToken(oAuth.getToken(), oAuth.getTokenSecret());
						
						subStatuses = weibo.getUserTimeline(instance,userAccount, paging);
						// Appended on the UI thread, right before code 3 notifies the adapter.
						handler.post(new Runnable() {
							public void run() {
								statuses.addAll(subStatuses);
							}
						});
					} catch (WeiboException e) {
						// the page failed: the next click asks for it again
						page = page-1;
						Log.e("MainActivity", "download more data error"+e.getMessage());
					}
					// moreRunnable caches only subStatuses, so rows already stored are not written
					// again.
					handler.post(moreRunnable);
				}else if(!cacheStatuses.isEmpty()){
					//无网络,数据库不为空
					cacheSub.clear();
					// The id of the oldest cached row becomes the boundary for the next cached
					// page, so the next rows follow on from there.
					int size = cacheStatuses.size()-1;
					String max_id = cacheStatuses.get(size).get("id").toString();
					cacheSub = cacheFile.getCacheFile(instance, max_id);
					if(!cacheSub.isEmpty()){
						handler.post(new Runnable() {
							public void run() {
								cacheStatuses.addAll(cacheSub);
							}
						});
					}
				}
				// Sent on every path, including failure and an empty cache, so the footer never
				// stays in its loading state.
				handler.sendEmptyMessage(3);
			}
			
		}.start();
	}
	
	
	/**
	 * 刷新更新
	 */
	public void reloadNewData(){
		// Refresh. It fetches up to 50 statuses newer than the top one, puts them in front of the
		// list, and reports how many arrived through code 5.
		new Thread(){
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Looper.prepare();
				if(!statuses.isEmpty()){
					// For example, if the top status has id 900, only statuses after 900 are asked
					// for.
					long sinceId = statuses.get(0).getId();
					try {
						rpaging.setSinceId(sinceId);
						rpaging.setCount(50);
						subStatuses.clear();
						OAuthConstant oAuth = OAuthConstant.getInstance();
						Weibo weibo = oAuth.getWeibo();
						weibo.setToken(oAuth.getToken(), oAuth.getTokenSecret());
						List<Status> tempList = weibo.getUserTimeline(instance,userAccount, rpaging);
						if(!tempList.isEmpty()){
							subStatuses.addAll(tempList);
							// New statuses are put first: 3 new plus 20 held gives 23, still
							// newest first.
							tempList.addAll(statuses);
							// Swapped whole on the UI thread, where getView reads statuses; code 3
							// then notifies the adapter.
							final List<Status> newList = tempList;
							handler.post(new Runnable() {
								public void run() {
									statuses = newList;
								}
							});
							handler.sendEmptyMessage(3);
							handler.post(moreRunnable);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Runs even after an error, so the refresh bar hides. An empty result
						// sends 0, which gives the "no new statuses" toast.
						Message msg = handler.obtainMessage(5, subStatuses.size());
						handler.sendMessage(msg);
					}
				}else{
					// With nothing loaded there is no since id, so code 7 reloads the keys and
					// repeats the first load instead.
					handler.sendEmptyMessage(7);
				}
				
			}
			
		}.start();
	}
	
	/**
	 * Clears the cached block marked by getMaxId when it is nonzero, then stores the fresh first
	 * page. Locking on cacheFile keeps two of these writes from overlapping.
	 */
	public Runnable runnable = new Runnable() {
		public void run() {
			synchronized (cacheFile){
				int maxID = cacheFile.getMaxId(instance);
				if(maxID != 0){
					cacheFile.removeCache(instance, maxID);
				}
				cacheFile.insertCache(instance, statuses);
			}
		}
	};
	
	/**
	 * Appends the latest batch to the cache. It is posted after a "more" load or a refresh.
	 */
	public Runnable moreRunnable = new Runnable() {
		public void run() {
			synchronized (subStatuses) {
				cacheFile.insertCache(instance, subStatuses);
			}
		}
	};
	
	
	 /**
	  * Created as a field, so it is bound to the UI thread's Looper. Every view change from worker
	  * threads goes through here.
	  */
	 Handler handler = new Handler(){
		 public void handleMessage(Message msg){
			 int what = msg.what;
			 // Code 1 ends the first load. The list is shown only with network data, and the
			 // no-data tip appears when offline with an empty cache.
			 if(what == 1){
				 loading.setVisibility(View.GONE);
				 if(adapter != null){
					 //微博内容加载完毕之后默认显示更多按钮
					 footV.setVisibility(View.VISIBLE);
					 btn_more.setVisibility(View.VISIBLE);
					 reloadLayout.setVisibility(View.GONE);
					 adapter.notifyDataSetChanged();
				 }
				 if(refreshLayout.getVisibility() == View.VISIBLE){
					 refreshLayout.setVisibility(View.GONE);
				 }
				 if(isNetAvailable && !statuses.isEmpty()){
					 listView.setVisibility(View.VISIBLE);
				 }
				 if(!isNetAvailable && cacheStatuses.isEmpty()){
					 listView.setVisibility(View.GONE);
					 failTv.setText(R.string.no_data_tips);
					 failTv.setVisibility(View.VISIBLE);
				 }
			 }else if(what == 2){
				 btn_more.setVisibility(View.GONE);
				 reloadLayout.setVisibility(View.VISIBLE);
				 adapter.notifyDataSetChanged();
				 requestMoreData();
			 }else if(what == 3){
				 if(adapter!=null){
					 footV.setVisibility(View.VISIBLE);
					 btn_more.setVisibility(View.VISIBLE);
					 reloadLayout.setVisibility(View.GONE);
					 adapter.notifyDataSetChanged();
				 }
			 }else if(what == 4){
				 reloadNewData();
				 refreshLayout.setVisibility(View.VISIBLE);
			 }else if(what == 5){
				 refreshLayout.setVisibility(View.GONE);
				 if(msg.obj != null){
					 int count = (Integer)msg.obj;
					 if(count == 0){
						 showToast(instance.getText(R.string.no_weibo).toString());
					 }else{
						 // Scrolls to the new statuses here: views may only be touched on the UI thread.
						 listView.setSelection(0);
						 showToast(instance.getText(R.string.you).toString()+count+instance.getText(R.string.new_weibo).toString());
					 }
					 
				 }
			 }else if(what == 6){
				 showToast(instance.getText(R.string.net_error).toString());
			 }else if(what == 7){
				 //初始化请求过的key
				 initKey();
				 // Code 7 reruns the first load with the keys that may have been saved after an
				 // earlier error.
				 requestData();
			 }else if(what == 8){
				 // Code 8's obj is the string flag from requestData.
				 String flag = (String)msg.obj;
				 if("true".equals(flag)){
					 failTv.setVisibility(View.VISIBLE);
					 listView.setVisibility(View.GONE);
				 }else{
					 failTv.setVisibility(View.GONE);
					 listView.setVisibility(View.VISIBLE);
				 }
			 }
		 }
	 };


	/**
	 * Feeds rows from statuses when online and from cacheStatuses when offline, and loads
	 * thumbnails through Util's callback loader.
	 */
	public class MyAdapter extends BaseAdapter{
		
		Util imageLoader;

		public MyAdapter(Context context){
			this.imageLoader = new Util(context);
		}
		
		@Override
		public int getCount() {
			int count= 0;
			// The row count follows the list that getView reads: statuses whenever it has rows,
			// even offline, else cacheStatuses when offline.
			if(isNetAvailable || !statuses.isEmpty()){
				count=statuses.size();
			}else{
				count=cacheStatuses.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a status. Rows are always looked up by index in
			// getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public Map<Integer,Boolean> isSelected;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// Holder pattern: child views are found once per inflated row, then taken back from
			// the tag when the row is recycled.
			if(convertView == null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.itemview, null);
				holder.profile_img = (ImageView)convertView.findViewById(R.id.item_pic);
				holder.item_time = (TextView)convertView.findViewById(R.id.item_time);
				holder.item_content = (TextView)convertView.findViewById(R.id.item_content);
				holder.item_source = (TextView)convertView.findViewById(R.id.item_source);
				holder.item_thumbnail = (ImageView)convertView.findViewById(R.id.item_thumbnail);
				holder.item_ret_content = (TextView)convertView.findViewById(R.id.item_ret_content);
				holder.item_ret_thumbnail = (ImageView)convertView.findViewById(R.id.item_ret_thumbnail);
				holder.item_comment = (TextView) convertView.findViewById(R.id.item_reply);
				holder.item_forward = (TextView) convertView.findViewById(R.id.item_forward);
				holder.item_ret_layout = (LinearLayout) convertView.findViewById(R.id.item_ret_layout);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
				String time="";
				String content="";
				String thumbnail_pic="";
				String ret_nick="";
				String ret_content="";
				String ret_thumbnail_pic="";
			// Network objects are used whenever statuses has data, even offline. The cached maps
			// are used only when statuses is empty.
			if(isNetAvailable && !statuses.isEmpty()){
				time = Util.parseDate(statuses.get(position).getCreatedAt(),"yyyy-MM-dd HH:mm:ss");
				content = statuses.get(position).getText()+"";
				@SuppressWarnings("unused")
				String source = statuses.get(position).getSource()+"";
				thumbnail_pic = statuses.get(position).getThumbnail_pic();
				@SuppressWarnings("unused")
				String profile_image_url = statuses.get(position).getUser().getProfileImageURL().toString();
				if(statuses.get(position).getRetweeted_status() != null){
					ret_nick = statuses.get(position).getRetweeted_status().getUser().getScreenName();
					ret_content = statuses.get(position).getRetweeted_status().getText();
					ret_thumbnail_pic = statuses.get(position).getRetweeted_status().getThumbnail_pic();
				}
			}else if(!isNetAvailable && !statuses.isEmpty()){
				time = Util.parseDate(statuses.get(position).getCreatedAt(),"yyyy-MM-dd HH:mm:ss");
				content = statuses.get(position).getText()+"";
				@SuppressWarnings("unused")
				String source = statuses.get(position).getSource()+"";
				thumbnail_pic = statuses.get(position).getThumbnail_pic();
				//原创用户图片
				@SuppressWarnings("unused")
				String profile_image_url = statuses.get(position).getUser().getProfileImageURL().toString();
				if(statuses.get(position).getRetweeted_status() != null){
					ret_nick = statuses.get(position).getRetweeted_status().getUser().getScreenName();
					ret_content = statuses.get(position).getRetweeted_status().getText();
					ret_thumbnail_pic = statuses.get(position).getRetweeted_status().getThumbnail_pic();
				}
				
			}else if(!cacheStatuses.isEmpty()){
				// Cached rows mark a retweet by a non-null "ruscreen_name". Thumbnail keys may be
				// missing, which is why they are checked for null.
				time = cacheStatuses.get(position).get("created_at")+"";
				content = cacheStatuses.get(position).get("text").toString();
				@SuppressWarnings("unused")
				String source = cacheStatuses.get(position).get("source").toString();
				if(cacheStatuses.get(position).get("thumbnail_pic") != null){
					thumbnail_pic = cacheStatuses.get(position).get("thumbnail_pic").toString();
				}
				@SuppressWarnings("unused")
				String profile_image_url = cacheStatuses.get(position).get("profile_image_url").toString();
				if(cacheStatuses.get(position).get("ruscreen_name") != null){
					ret_nick = cacheStatuses.get(position).get("ruscreen_name").toString();
					ret_content = cacheStatuses.get(position).get("rtext").toString();
					if(cacheStatuses.get(position).get("rthumbnail_pic") != null){
						ret_thumbnail_pic = cacheStatuses.get(position).get("rthumbnail_pic").toString();
					}
				}
			}
			
				holder.item_time.setText(time);
				holder.item_content.setText(Util.getEmotionToString(instance, content));
				// The URL is stored as the view's tag so the async callback can find the matching
				// ImageView. A recycled row now tagged with another URL is not found, so it gets
				// no stale image.
				if(thumbnail_pic != null && !"".equals(thumbnail_pic)){
					holder.item_thumbnail.setTag(thumbnail_pic);
					holder.item_thumbnail.setVisibility(View.VISIBLE);
					Drawable cacheDrawable = imageLoader.loadDrawable(thumbnail_pic,new Util.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imgDrawable,
								String imgUrl) {
							ImageView iview = (ImageView) listView.findViewWithTag(imgUrl);
							if (imgDrawable != null){
								if(iview != null){
									iview.setImageDrawable(imgDrawable);
								}
							}else{
								if(iview != null){
									iview.setImageResource(R.drawable.ic_def_app);
								}
							}
						}
					});
					// A null return means the image is still loading. The default icon stays until
					// the callback replaces it.
					if(cacheDrawable == null){
						holder.item_thumbnail.setImageResource(R.drawable.ic_def_app); 
					}else{
						holder.item_thumbnail.setImageDrawable(cacheDrawable);
					}
					
					// The large-picture click is wired only online, and it reads statuses at this
					// row's position.
					if(isNetAvailable){
						holder.item_thumbnail.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								 // load bigpic from internet
								String bmiddle_pic = statuses.get(position).getBmiddle_pic();
								Intent intent=new Intent(instance,LoadBigpicActivity.class);
								intent.putExtra("url", bmiddle_pic);
								instance.startActivity(intent);
							}
						});
					}
				}else{
					holder.item_thumbnail.setVisibility(View.GONE);
				}
				// A non-empty retweet nickname is the only signal that this row has a retweeted
				// status to show.
				if(ret_nick != null && !"".equals(ret_nick))    {
					holder.item_ret_layout.setVisibility(View.VISIBLE);
					holder.item_ret_content.setText(Util.getEmotionToString(instance, ret_content));
					if(ret_thumbnail_pic != null && !"".equals(ret_thumbnail_pic)){
						holder.item_ret_thumbnail.setTag(ret_thumbnail_pic);
						holder.item_ret_thumbnail.setVisibility(View.VISIBLE);
						Drawable ret_pic = imageLoader.loadDrawable(ret_thumbnail_pic,new Util.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imgDrawable,
									String imgUrl) {
								ImageView iview = (ImageView) listView.findViewWithTag(imgUrl);
								if (imgDrawable != null){
									if(iview != null){
										iview.setImageDrawable(imgDrawable);
									}
								}else{
									if(iview != null){
										iview.setImageResource(R.drawable.ic_def_app);
									}
								}
							}
						});
						if(ret_pic == null){
							holder.item_ret_thumbnail.setImageResource(R.drawable.ic_def_app); 
						}else{
							holder.item_ret_thumbnail.setImageDrawable(ret_pic);
						}
					}else{
						holder.item_ret_thumbnail.setVisibility(View.GONE);
					}
					
					if(isNetAvailable){
						// Read when the row is bound, not on click, and it assumes the status at
						// this position has a retweeted status.
						final String ret_bmiddle_pic = statuses.get(position).getRetweeted_status().getBmiddle_pic();
						holder.item_ret_thumbnail.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								 // load bigpic from internet
								Intent intent=new Intent(instance,LoadBigpicActivity.class);
								intent.putExtra("url", ret_bmiddle_pic);
								instance.startActivity(intent);
							}
						});
					}
				}else{
					holder.item_ret_layout.setVisibility(View.GONE);
				}
			return convertView;
		}
		public class Holder{
			ImageView profile_img;
			TextView item_time;
			TextView item_content;
			TextView item_source;
			ImageView item_thumbnail;
			TextView item_ret_content;
			ImageView item_ret_thumbnail;
			TextView item_comment;
			TextView item_forward;
			LinearLayout item_ret_layout;
		}

	}
	
	 /*
     * Click listener for the more, title and reload buttons
     */
	View.OnClickListener listener = new View.OnClickListener() {
		// Refreshes isNetAvailable before dispatching, so every button acts on the current
		// connection state.
		public void onClick(View v) {
			int id = v.getId();
			isNetAvailable = Util.isNetworkAvailable(instance);
			if(id == R.id.btn_more){
		    	 handler.sendEmptyMessage(2);
			}else if(id == R.id.titleLayout){
				instance.startActivity(new Intent(instance,UserDetailActivity.class));
			}else if(id == R.id.reload){
				if(isNetAvailable){
					handler.sendEmptyMessage(4);
				}else{
					handler.sendEmptyMessage(6);
				}
			}
		}
	};

	//显示客户端菜单项
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is the id that onOptionsItemSelected matches to open MoreAppActivity.
		menu.add(Menu.NONE, Menu.FIRST, 1, R.string.more_app);
	    return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			startActivity(new Intent(this, MoreAppActivity.class));
			break;
		} 
	    return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Shows msg in a single shared toast with a black text view. Cancelling first stops repeated
	 * messages from piling up.
	 */
	private void showToast(String msg){
		if(toast!=null){
			toast.cancel();
			toast.setDuration(500);
			TextView tv = new TextView(instance);
			tv.setBackgroundColor(android.graphics.Color.BLACK);
			tv.setPadding(10, 5, 10, 5);
			tv.setTextSize(20);
			tv.setText(msg);
			toast.setView(tv);
			toast.show();
		}
	}
}
