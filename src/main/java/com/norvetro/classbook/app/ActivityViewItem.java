/*
 * Shows the store detail page for the product whose id is in CacheValueManager.productID, loads
 * its data over HTTP, works out whether the user already owns the book, its media add-on and its
 * quiz, and drives buying and downloading. Loading runs onCreate, then initView, then initProduct,
 * which starts AsyncTaskGetInfo; that task calls setViewInfo and checkBuy, which leads to
 * setViewAfterCheckBuy, and then chains AsyncTaskRelation into AsyncTaskRelationAuto. Buying runs
 * through submitBuyAndDown, an optional login or device registration, AsyncTaskCheckFund and
 * AsyncTaskPay, and then startDownload, which uses the shelf dialog to reach downloadProduct or
 * AsyncTaskGetQuiz. Download state is shared through the CacheValueManager singleton, whose
 * listPurchasedDownload queue holds the active download at index 0. Broadcasts on the
 * "com.norvetro.classbook.app" action carry progress and results back into ViewDetailReceiver,
 * which updates the download views.
 */
package com.norvetro.classbook.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.artifex.util.Log;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvetro.classbook.app.adapter.AdapterAddition;
import com.norvetro.classbook.app.adapter.AdapterShelfBase;
import com.norvetro.classbook.app.adapter.AdapterSlideProduct;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadApp;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadBook;
import com.norvetro.classbook.app.asynctask.AsynctaskDownloadPreview;
import com.norvetro.classbook.app.component.DialogAddSheft;
import com.norvetro.classbook.app.component.DialogChooseShelf;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.component.LayoutFeature;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelMedia;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.StringU;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one product in item at a time; the same instance can switch to another product when a
 * go_store broadcast arrives while productID has changed, because initProduct rebuilds the
 * per-product state in place.
 */
public class ActivityViewItem extends FragmentActivity implements CommonDefine {

	private final String TAG = "ActivityViewItem";

	public Context mContext;
	/**
	 * Set when the launching intent carries an "open" extra, whatever its value; in that mode back
	 * simply finishes this activity instead of returning into the store, and the header cart
	 * button is hidden.
	 */
	private boolean newCtx = false;
	private ImageView ivCover, btnBack;
	private TextView tvRealPrice, tvCoverPrice,tvTitle, tvCategory, tvPublisher, tvCreator, tvSeller,
			tvTimePublish, tvVersion, tvDescription, tvQuiz, tvAddition, tvAdditionPrice, tvQuizPrice,tvBuy,
			tvDownloadItem,tvPercnetItem,tvLenght,tvItemDown;	
	private ScrollView svContent;
	private LinearLayout layoutDescription,layoutAutoRelation,layoutRelation,layoutBuyMore,llDownloadItem,llFeature;
	private HorizontalScrollView hsvFeature;
	private CheckBox cbAddition, cbQuiz;
	private RelativeLayout layoutQuiz, layoutAddition,btnBuy,btnCart,btnPreview;
	private AdapterSlideProduct adapterRelation,adapterRelationAuto;
	private DatabaseHelper db;
	private AdapterShelfBase adapterShelf;
	private DialogConfirm dialogConfirm;
	private DialogChooseShelf dialogChoose;
	private ViewPager pagerRelation,pagerAutoRelation;	
	private ImageView ivLeft1,ivLeft2,ivRight1,ivRight2,ivDownload,ivCart;
	private SharedPreferences _preferences;
	private ProgressDialog pDialog;
	/**
	 * isBuy becomes true once the base product counts as owned, either from the server check or
	 * from the free-code branch in setViewInfo, and it then drops the product price from allPrice;
	 * getMedia becomes true after the media list has been fetched successfully once.
	 */
	private boolean isBuy = false,getMedia = false;
	/**
	 * allPrice is the total recomputed by updatePrice from the unowned, selected parts; the
	 * confirm dialog and the fund check both read this value.
	 */
	private int allPrice = 0, currentPer = 0;
	private ListView lvAddition;
	private ProgressBar pbLoadInfo,pbDownloadItem;
	private ModelShelf defaultShelf;
	/**
	 * Code of the shelf a new download is filed under in hmDownloadItem; it is set from
	 * defaultShelf, from a newly created shelf's name, or from the shelf tapped in the chooser
	 * list.
	 */
	private String shelfCode = "";
	private ViewDetailReceiver receiver;
	/**
	 * Filled only by AsyncTaskMedia and kept for the life of the activity, so showDialogMedia can
	 * be opened again without another request.
	 */
	private List<ModelMedia> listMedia;
	private Dialog dlAddition;
	private ModelItemPurchased item;
	/**
	 * Replaced by AsyncTaskGetQuiz with the companion quiz product, whose code is "Exer" followed
	 * by the book's code, before that product is queued.
	 */
	private ModelItemPurchased quiz = new ModelItemPurchased();
	
	/**
	 * listRelation holds the related products the server supplies and listRelationAuto holds the
	 * automatically chosen ones; each list backs the adapter of its own pager and is replaced with
	 * a new empty list by initProduct.
	 */
	private List<ModelItemPurchased> listRelation,listRelationAuto;
	/**
	 * enableBuy stays false until setViewAfterCheckBuy runs, so the buy button ignores taps while
	 * ownership is unknown; loadding is true while AsyncTaskGetInfo runs, and during that time the
	 * receiver drops most download broadcasts.
	 */
	private boolean hasPreview = false,enableBuy = false,loadding = false;
	
	RelativeLayout btnCartHeader,cartBadge;
	TextView tvCountCart;
								
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		setContentView(R.layout.t_activity_view_item);				
		
		mContext = ActivityViewItem.this;
		db = new DatabaseHelper(mContext);
		// The preference file named after the app string holds the login token, the login flags
		// and credentials, the store context and the byte counters of each download.
		_preferences = ActivityViewItem.this.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		
		// Only the presence of the "open" key is checked; its value is never read.
		if(getIntent().getExtras() != null){
			if(getIntent().getExtras().containsKey("open")){
				newCtx = true;
			}
		}
		
		listRelation = new ArrayList<ModelItemPurchased>();
		listRelationAuto = new ArrayList<ModelItemPurchased>();
		listMedia = new ArrayList<ModelMedia>();
														
		pDialog = new ProgressDialog(mContext);
		receiver = new ViewDetailReceiver();
		// Registered before the views are built and the product is loaded, so progress broadcasts
		// from an already running download reach this screen; onDestroy unregisters it.
		FunctionHelper.registerReceiver(this, receiver, new IntentFilter("com.norvetro.classbook.app"));					

		// initView must run before initProduct, because initProduct writes into the views and
		// pagers that initView looks up.
		initView();							
		Log.i(TAG, "jdoe onCreate");
		initProduct();
	}
	
	/**
	 * Resets the screen for the product id currently in CacheValueManager and starts loading it;
	 * it is called from onCreate and again from the go_store broadcast. The fresh lists and empty
	 * adapters clear the related products of any previous product before the new ones arrive.
	 */
	private void initProduct(){
		listRelation = new ArrayList<ModelItemPurchased>();
		listRelationAuto = new ArrayList<ModelItemPurchased>();

		try {
			adapterRelation = new AdapterSlideProduct(getSupportFragmentManager(), listRelation, getResources().getInteger(R.integer.item_store_row));
			pagerRelation.setAdapter(adapterRelation);
			adapterRelationAuto = new AdapterSlideProduct(getSupportFragmentManager(), listRelationAuto, getResources().getInteger(R.integer.item_store_row));
			pagerAutoRelation.setAdapter(adapterRelationAuto);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared so that ownership from a previously shown product is not carried over to the new
		// one.
		isBuy = false;

		// Puts the download row, the cancel icon, the progress bar and the purchase controls back
		// into their idle state before any data is known.
		tvDownloadItem.setText("...");
		llDownloadItem.setVisibility(View.GONE);
		ivDownload.setVisibility(View.VISIBLE);
		tvPercnetItem.setText("");
		tvLenght.setText("");
		tvItemDown.setText("");
		pbDownloadItem.setProgress(0);
		btnBuy.setVisibility(View.VISIBLE);
		tvRealPrice.setVisibility(View.VISIBLE);
		tvCoverPrice.setVisibility(View.VISIBLE);
		btnCart.setVisibility(View.VISIBLE);
		btnPreview.setVisibility(View.GONE);

		// The new item carries only the id at this point; its code, prices and flags stay unset
		// until AsyncTaskGetInfo fills them in.
		item = new ModelItemPurchased();
		item.setId(CacheValueManager.getInstance().productID);
		
		new AsyncTaskGetInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	}
	
	@Override
	public void onBackPressed() {
		actionBack();
	}	

	/**
	 * Binds the views and attaches their listeners. Most listeners read the item field when they
	 * are clicked rather than when they are attached, so after initProduct swaps in a new product
	 * they act on that product.
	 */
	private void initView() {		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				actionBack();
			}
		});
		
		svContent = (ScrollView) findViewById(R.id.svContent);		
		ivCover = (ImageView) findViewById(R.id.ivCover);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		tvPublisher = (TextView) findViewById(R.id.tvPublisher);
		tvCreator = (TextView) findViewById(R.id.tvCreator);
		tvSeller = (TextView) findViewById(R.id.tvSeller);
		tvTimePublish = (TextView) findViewById(R.id.tvTimePublish);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		layoutDescription = (LinearLayout) findViewById(R.id.layout_description);				
		tvBuy = (TextView) findViewById(R.id.tvBuy);
		btnBuy = (RelativeLayout) findViewById(R.id.btnBuy);				
		tvCoverPrice = (TextView) findViewById(R.id.tvCoverPrice);
		// Adds the strike-through paint flag so the cover price appears crossed out next to the
		// real price.
		tvCoverPrice.setPaintFlags(tvCoverPrice.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		tvRealPrice = (TextView) findViewById(R.id.tvRealPrice);		
		btnBuy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until setViewAfterCheckBuy has set enableBuy.
				if(enableBuy)
					submitBuyAndDown();				
			}
		});
		
		layoutBuyMore = (LinearLayout) findViewById(R.id.layoutBuyMore);
		layoutAddition = (RelativeLayout) findViewById(R.id.layoutAddition);
		layoutQuiz = (RelativeLayout) findViewById(R.id.layoutQuiz);
		cbAddition = (CheckBox) findViewById(R.id.cbAddition);
		// Toggling the media add-on recomputes the total and the buy button label.
		cbAddition.setOnCheckedChangeListener(new OnCheckedChangeListener() {				
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				updatePrice();
			}
		});
		cbQuiz = (CheckBox) findViewById(R.id.cbQuiz);
		cbQuiz.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// On a phone, checking the quiz is refused unless the product sets supportMobile:
				// the box is unchecked again and a notice dialog opens. That setChecked(false)
				// call re-enters this listener with false, so updatePrice runs for the nested call
				// and again for the outer one.
				if(arg1){
					if(!FunctionHelper.isTablet(mContext) && !item.supportMobile){
						cbQuiz.setChecked(false);				
						new DialogReport(mContext, "Bài tập trắc nghiệm hiện chỉ hỗ trợ trên máy tính bảng", "Lưu ý").show();
					}
				}
				updatePrice();
			}
		});
		tvQuiz = (TextView) findViewById(R.id.tvQuiz);
		tvAddition = (TextView) findViewById(R.id.tvAddition);
		tvAddition.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				showMedia();
			}
		});
		tvAdditionPrice = (TextView) findViewById(R.id.tvAdditionPrice);		
		tvQuizPrice = (TextView) findViewById(R.id.tvQuizPrice);		
		
		layoutRelation = (LinearLayout) findViewById(R.id.layout_relation);
		pagerRelation = (ViewPager) findViewById(R.id.pager_relation);
		// Arrow visibility follows the selected page: the left arrow shows on any page after the
		// first, and the right arrow shows on any page before the last. With three pages, page 1
		// shows both arrows and page 2 shows only the left one.
		pagerRelation.setOnPageChangeListener(new OnPageChangeListener() {			
			public void onPageSelected(int arg0) {
				if (arg0 > 0)
					ivLeft1.setVisibility(View.VISIBLE);
				else
					ivLeft1.setVisibility(View.GONE);

				if (arg0 < adapterRelation.getCount() - 1)
					ivRight1.setVisibility(View.VISIBLE);
				else
					ivRight1.setVisibility(View.GONE);
			}			
			public void onPageScrolled(int arg0, float arg1, int arg2) {			
			}		
			public void onPageScrollStateChanged(int arg0) {			
			}
		});
		
		layoutAutoRelation = (LinearLayout) findViewById(R.id.layout_relation_auto);
		pagerAutoRelation = (ViewPager) findViewById(R.id.pager_relation_auto);
		pagerAutoRelation.setOnPageChangeListener(new OnPageChangeListener() {			
			public void onPageSelected(int arg0) {
				if (arg0 > 0)
					ivLeft2.setVisibility(View.VISIBLE);
				else
					ivLeft2.setVisibility(View.GONE);

				if (arg0 < adapterRelationAuto.getCount() - 1)
					ivRight2.setVisibility(View.VISIBLE);
				else
					ivRight2.setVisibility(View.GONE);
			}			
			public void onPageScrolled(int arg0, float arg1, int arg2) {			
			}		
			public void onPageScrollStateChanged(int arg0) {			
			}
		});
		
		// The arrows are looked up after the pager listeners are attached; this works because the
		// listeners read them only when a page changes, after initView has finished.
		ivLeft1 = (ImageView) findViewById(R.id.iv_left1);
		ivLeft2 = (ImageView) findViewById(R.id.iv_left2);
		ivRight1 = (ImageView) findViewById(R.id.iv_right1);
		ivRight2 = (ImageView) findViewById(R.id.iv_right2);
		
		pbLoadInfo = (ProgressBar) findViewById(R.id.pbLoadInfo);		
		ivDownload = (ImageView) findViewById(R.id.ivDownload);
		tvDownloadItem = (TextView) findViewById(R.id.tvDownloadItem);
		llDownloadItem = (LinearLayout) findViewById(R.id.llDownloadItem);
		pbDownloadItem = (ProgressBar) findViewById(R.id.pbDownloadItem);
		tvPercnetItem = (TextView) findViewById(R.id.tvPercentItem);
		tvLenght = (TextView) findViewById(R.id.tvLenght);
		// The bar works in whole percent, from 0 to 100, which matches the "percent" extra sent in
		// put_notify and do_extract broadcasts.
		pbDownloadItem.setMax(100);				
		tvItemDown = (TextView) findViewById(R.id.tvItemDown);
		// While a download row is visible, the download icon acts as its cancel button and opens
		// the stop confirmation.
		ivDownload.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {			
				stopDownLoad();
			}
		});
		
		hsvFeature = (HorizontalScrollView) findViewById(R.id.hsvFeature);
		llFeature = (LinearLayout) findViewById(R.id.llFeature);
		
		btnCart = (RelativeLayout) findViewById(R.id.btnCart);
		ivCart = (ImageView) findViewById(R.id.ivCart);
		// Cart membership is checked by product code; removal goes through FunctionHelper, while
		// adding appends the item object to listCart directly. The action_cart broadcast that
		// follows lets other screens, and this activity's own receiver, refresh their cart badge.
		btnCart.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				if(FunctionHelper.checkProductInCart(item.getCode())){
					ivCart.setImageResource(R.drawable.cart1);
					FunctionHelper.removeProductFromCart(item.getCode());
					Toast.makeText(mContext, "Xóa " + item.getTitle() + " khỏi giỏ hàng", Toast.LENGTH_LONG).show();
				}else{
					ivCart.setImageResource(R.drawable.cart2);
					CacheValueManager.getInstance().listCart.add(item);
					Toast.makeText(mContext, "Thêm " + item.getTitle() + " vào giỏ hàng", Toast.LENGTH_LONG).show();					
				}
				
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "action_cart");					
				ActivityViewItem.this.sendBroadcast(intent);
				
				checkCart();
			}
		});
		
		btnPreview = (RelativeLayout) findViewById(R.id.btnPreview);
		btnPreview.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				// Opens the copy already stored in the database; if there is none, it fetches the
				// preview first.
				if(db.checkItemInDB(item.getCode())){
					FunctionHelper.openProduct(item, mContext);
				}else{
					downloadPreview();
				}
			}
		});
		
		btnCartHeader = (RelativeLayout) findViewById(R.id.btnCartHeader);
		// The header cart button is hidden in the "open" mode set up in onCreate.
		if(newCtx)
			btnCartHeader.setVisibility(View.GONE);
		cartBadge = (RelativeLayout) findViewById(R.id.cart_badge);
		tvCountCart = (TextView) findViewById(R.id.tv_count_cart);
		btnCartHeader.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The cart screen opens only when listCart has at least one entry; otherwise a
				// toast says the cart is empty.
				if(CacheValueManager.getInstance().listCart.size() > 0)
					FunctionHelper.gotoCart(mContext);
				else
					Toast.makeText(mContext, "Chưa có ấn phẩm nào trong giỏ hàng", Toast.LENGTH_LONG).show();
			}
		});
		checkCart();
	}
	
	/**
	 * Shows the badge with the listCart size, or hides it when the size is 0. Exceptions are
	 * swallowed, so a refresh never interrupts its caller.
	 */
	private void checkCart(){
		try {
			if(CacheValueManager.getInstance().listCart.size() > 0){
				cartBadge.setVisibility(View.VISIBLE);
				tvCountCart.setText("" + CacheValueManager.getInstance().listCart.size());
			}else{
				cartBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fills the views from item after AsyncTaskGetInfo has succeeded and runs before checkBuy. It
	 * chooses the default shelf, loads the cover and shows the prices and the add-on rows, then
	 * reflects any queued download of this product using listPurchasedDownload.
	 */
	private void setViewInfo(){
		btnCart.setVisibility(View.VISIBLE);
		
		// Codes accepted by this FunctionHelper check are treated as owned together with their
		// media and quiz, so checkBuy later skips the server and no purchase is asked for.
		if(FunctionHelper.checkVietskillProduct(item.getCode())){
			isBuy = true;
			item.setBuy_media(1);
			item.setBuy_quiz(1);
		}
		
		// Uses the shelf the item is already filed on; otherwise it builds an unsaved shelf with
		// the default name, which is only inserted into the database when the default button in
		// the shelf dialog runs.
		defaultShelf = db.findShelfByItem(item.getCode());
		if(defaultShelf == null){
			defaultShelf = new ModelShelf(getString(R.string.shelf_default));
		}
		shelfCode = defaultShelf.getCode();
		
		try {
			// Glide shows the nocover drawable while the image loads and when the cover URL is
			// null; any exception here is ignored, so the page still renders without a cover.
			Glide.with(mContext)
					.load(item.getCover())
					.diskCacheStrategy(DiskCacheStrategy.ALL)					
					.placeholder(R.drawable.nocover)
					.fallback(R.drawable.nocover)
					.into(ivCover);
		} catch (Exception e) { }
		
		if(FunctionHelper.checkProductInCart(item.getCode()))
			ivCart.setImageResource(R.drawable.cart2);
		else
			ivCart.setImageResource(R.drawable.cart1);
		
		tvTitle.setText(item.getTitle());
		tvBuy.setText(FunctionHelper.price2str(item.getProduct_price() + ""));			
		tvCategory.setText("Danh mục: " + item.getCategory());
		tvCreator.setText("Tác giả: " + item.getCreator());
		tvPublisher.setText("Nhà xuất bản: " + item.getPublisher());
		tvSeller.setText("Nhà cung cấp: " + item.getSeller());			
		tvTimePublish.setText("Năm xuất bản: " + item.getPublishedTime());		
		tvVersion.setText("Phiên bản: " + item.getVersion());
		
		// A cover price of 0 leaves the crossed-out price empty.
		if((item.getCover_price() == 0))
			tvCoverPrice.setText("");
		else
			tvCoverPrice.setText(FunctionHelper.price2str(item.getCover_price() + ""));
			
		// product_price is kept as a string, so the free case is matched on the literal "0"; any
		// other value is formatted with a trailing "/" that sits before the crossed-out cover
		// price.
		if(item.getProduct_price().equals("0"))
			tvRealPrice.setText("Miễn phí");		
		else
			tvRealPrice.setText(FunctionHelper.price2str(item.getProduct_price() + "") + "/");
		
		// Removes one fixed HTML notice from the server description before it is shown; if nothing
		// remains after trimming, the description section is hidden.
		item.setDescription(item.getDescription().replace("<h3 style='color: red;'>Bạn phải trả phí cho sản phẩm này cho lần tải đầu tiên, các lần tải lại khi bị lỗi hoặc tải thêm là miễn phí</h3><br/>", "").trim());
																
		if(item.getDescription().equals("")){
			tvDescription.setText("Đang cập nhật ...");
			layoutDescription.setVisibility(View.GONE);
		}else{
			tvDescription.setText(Html.fromHtml(item.getDescription()));
			layoutDescription.setVisibility(View.VISIBLE);
		}
		
		// The add-on block is hidden when the product has neither media nor quiz; otherwise each
		// row is hidden separately when its part is missing, and a price of 0 shows the no-charge
		// label instead of an amount.
		if(item.getHas_media() == 0 && item.getHas_quiz() == 0){
			layoutBuyMore.setVisibility(View.GONE);
		}else{
			layoutBuyMore.setVisibility(View.VISIBLE);
			
			if(item.getHas_media() == 0){
				layoutAddition.setVisibility(View.GONE);
			}else{
				layoutAddition.setVisibility(View.VISIBLE);
				if(item.getPrice_media() == 0){
					tvAdditionPrice.setText("Không thu phí");
				}else{
					tvAdditionPrice.setText(FunctionHelper.price2str(item.getPrice_media() + ""));
				}
			}
			
			if(item.getHas_quiz() == 0){
				layoutQuiz.setVisibility(View.GONE);
			}else{
				layoutQuiz.setVisibility(View.VISIBLE);
				if(item.getPrice_quiz() == 0){
					tvQuizPrice.setText("Không thu phí");
				}else{
					tvQuizPrice.setText(FunctionHelper.price2str(item.getPrice_quiz() + ""));
				}
			}
		}		
		
		// Tapping the cover downloads the preview when one exists and the product is not yet in
		// the database; in every other case it opens the product.
		ivCover.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if(hasPreview && !db.checkItemInDB(item.getCode()))
					downloadPreview();
				else
					FunctionHelper.openProduct(item, mContext);
			}
		});
		
		try {			
			// Index 0 of listPurchasedDownload is the active download; if it is this product or
			// its "Exer" quiz, the purchase controls give way to the progress row. In a queue such
			// as [Exer+X, Y, X] viewed for X, the head check hides the buy button and the later
			// loops find X at index 2.
			if(CacheValueManager.getInstance().listPurchasedDownload.size() > 0){									
				if(item.getCode().equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode()) || ("Exer" + item.getCode()).equals(CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode())){
					btnBuy.setVisibility(View.INVISIBLE);
					tvRealPrice.setVisibility(View.INVISIBLE);
					tvCoverPrice.setVisibility(View.INVISIBLE);
					llDownloadItem.setVisibility(View.VISIBLE);
				}													
			}
						
			// Entries from index 1 onward are waiting downloads; a plain code match hides the buy
			// button and both prices.
			for(int i = 1;i<CacheValueManager.getInstance().listPurchasedDownload.size();i++){
				if(CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode())){
					btnBuy.setVisibility(View.INVISIBLE);
					tvRealPrice.setVisibility(View.INVISIBLE);
					tvCoverPrice.setVisibility(View.INVISIBLE);
				}				
			}
			
		} catch (Exception e) {
		}
		
		
		// The same plain-code match shows the waiting label with the progress row. Index 0 is
		// skipped so that the active download keeps the text its broadcasts supply.
		for(int i = 1; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++){
			if(CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode())){
				tvDownloadItem.setText(getResources().getString(R.string.waiting));
				tvItemDown.setText("");
				llDownloadItem.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Asks the server about ownership only when a login is saved and the code is not one of the
	 * free codes; otherwise it uses the current isBuy directly.
	 */
	private void checkBuy(){
		if (_preferences.getBoolean("is_save_login", false) && !FunctionHelper.checkVietskillProduct(item.getCode())) {
			new AsyncTaskCheckBuy().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
		} else {
			setViewAfterCheckBuy();
		}
	}
	
	/**
	 * Ends the loading state, shows the content, enables the buy button, sets the button label and
	 * the visibility of the cart and preview buttons, presets both add-on checkboxes, and finishes
	 * by recomputing the price.
	 */
	private void setViewAfterCheckBuy(){
		Log.i("asmith", "isBuy: " + isBuy);
		loadding = false;						
		pbLoadInfo.setVisibility(View.GONE);
		svContent.setVisibility(View.VISIBLE);	
		enableBuy = true;
		
		// For an owned product the label depends on the local copy: update when the database
		// reports a newer version, redownload when a copy exists, and download when none does; the
		// cart and preview buttons are hidden.
		if(isBuy){					
			if(db.checkItemInDB(item.getCode())){					
				if(db.checkNewVersion(item)){					
					tvBuy.setText(getString(R.string.update));				
				}else{					
					tvBuy.setText(getString(R.string.redownload));
				}
			}else{				
				tvBuy.setText(getString(R.string.download));
			}
			btnCart.setVisibility(View.GONE);
			btnPreview.setVisibility(View.GONE);		
		}else{			
			// For an unowned product that is not an app, the cart button is shown. The preview
			// button appears when a preview exists and either nothing is stored yet or the stored
			// copy is itself a preview, which is when getPreview() returns 1.
			if(!item.getType().equals("app")){
				btnCart.setVisibility(View.VISIBLE);
				
				if(hasPreview){					
					if(db.checkItemInDB(item.getCode())){						
						if(db.getItemByCode(item.getCode()).getPreview() == 1){							
							btnPreview.setVisibility(View.VISIBLE);
						}
					}else{						
						btnPreview.setVisibility(View.VISIBLE);
					}					
				}
			}			
		}
		
		// The media add-on starts checked, and the quiz goes through setCheckQuiz so it is not
		// checked on phones that the product does not support. The later checks apply the same
		// defaults again when a part is already bought or free.
		cbAddition.setChecked(true);
		setCheckQuiz();
		
		if(item.getBuy_media() == 1){					
			tvAdditionPrice.setText(getString(R.string.bought));
			setCheckQuiz();
		}
		
		if(item.getBuy_quiz() == 1){					
			tvQuizPrice.setText(getString(R.string.bought));		
			setCheckQuiz();
		}
		
		if(item.getPrice_media() == 0)
			cbAddition.setChecked(true);
		
		if(item.getPrice_quiz() == 0)
			setCheckQuiz();
				
		// Called last so the label reflects the final state of the checkboxes; when the total is
		// above 0 it replaces the label that was chosen above.
		updatePrice();
	}
	
	/**
	 * On a tablet, or when the product sets supportMobile, the quiz box is checked exactly when
	 * has_quiz is 1; on other devices the box is left as it is.
	 */
	private void setCheckQuiz(){
		if(FunctionHelper.isTablet(mContext) || item.supportMobile){
			if(item.getHas_quiz() == 1)
				cbQuiz.setChecked(true);
			else
				cbQuiz.setChecked(false);
		}
	}
	
	/**
	 * With newCtx set, back closes this activity; otherwise FunctionHelper.backInStore navigates
	 * back inside the store.
	 */
	private void actionBack(){		
		if(newCtx)			
			finish();
		else										
			FunctionHelper.backInStore(mContext);		
	}
	
	/**
	 * The first tap fetches the media list, and AsyncTaskMedia opens the dialog itself when it
	 * finishes; later taps reuse the list already held.
	 */
	private void showMedia() {
		if (getMedia)
			showDialogMedia();
		else
			new AsyncTaskMedia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Builds a new dialog on each call. An empty list shows only the note; otherwise the list view
	 * is sized to its children so that every entry is laid out. The auto-open checkbox and the
	 * clickable area are hidden because this dialog only lists the media.
	 */
	private void showDialogMedia() {
		dlAddition = new Dialog(mContext);
		dlAddition.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dlAddition.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlAddition.setContentView(R.layout.t_dialog_addition);
		TextView tvNote = (TextView) dlAddition.findViewById(R.id.tvNote);
		if (listMedia.size() == 0)
			tvNote.setVisibility(View.VISIBLE);
		else {
			tvNote.setVisibility(View.GONE);
			lvAddition = (ListView) dlAddition.findViewById(R.id.lvAddition);
			AdapterAddition adapter = new AdapterAddition(mContext, listMedia);
			lvAddition.setAdapter(adapter);
			FunctionHelper.setListViewHeightBasedOnChildren(lvAddition);
		}
		final CheckBox cbAutoOpen = (CheckBox) dlAddition.findViewById(R.id.cbAutoOpen);
		cbAutoOpen.setVisibility(View.GONE);
		LinearLayout llClickable = (LinearLayout)dlAddition.findViewById(R.id.llClickable);
		llClickable.setVisibility(View.GONE);
		ImageView ivExit = (ImageView) dlAddition.findViewById(R.id.ivExit);
		ivExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlAddition.dismiss();
			}
		});
		dlAddition.show();
	}
	
	/**
	 * Adds up the parts that are still to be paid for: the base price when it is not owned, and
	 * each add-on that exists, is unbought and is checked. With a price of "50000", media 10000
	 * checked and unbought and quiz 20000 already bought, the total is 60000. A total of 0 makes
	 * the label show download, update or redownload, based on the database.
	 */
	private void updatePrice() {
		allPrice = 0;
		if (!isBuy)
			allPrice += Integer.parseInt(item.getProduct_price());
		if (item.getHas_media() == 1 && item.getBuy_media() == 0 && cbAddition.isChecked())
			allPrice += item.getPrice_media();
		if (item.getHas_quiz() == 1 && item.getBuy_quiz() == 0 && cbQuiz.isChecked())
			allPrice += item.getPrice_quiz();
		if(allPrice > 0)
			tvBuy.setText(FunctionHelper.price2str(allPrice + ""));
		else {
			if (db.checkItemInDB(item.getCode())) {
				if (db.checkNewVersion(item)) {
					tvBuy.setText(getString(R.string.update));				
				}
				else {
					tvBuy.setText(getString(R.string.redownload));
				}
			}
			else {
				tvBuy.setText(getString(R.string.download));
			}
		}
	}
	
	/**
	 * Free-code products download straight away. Without a token the login screen opens with after
	 * set to "buy", and its login_success broadcast reruns checkBuy. An unregistered device is
	 * registered first, and that task clicks buy again when it finishes. A registered device gets
	 * a confirmation when the total is above 0 and a direct download otherwise.
	 */
	private void submitBuyAndDown() {
		Log.v(TAG, "jdoe click down");
		if(FunctionHelper.checkVietskillProduct(item.getCode())){
			startDownload();
		}else{
			if (_preferences.getString("token", "").equals("")) {
				// The receiver only reads the "after" extra of the login_success broadcast; it
				// must equal "buy" for checkBuy to run again.
				Intent i = new Intent(mContext, ActivityLogin.class);
				i.putExtra("enableRegis", true);
				i.putExtra("after", "buy");
				i.putExtra("action", "buy");
				startActivity(i);
			}
			else if(CacheValueManager.getInstance().isRegisDevice){
				if(allPrice > 0){
					final DialogConfirm confirmBuy = new DialogConfirm(mContext, "Tài khoản của bạn sẽ bị trừ " + FunctionHelper.price2str(allPrice + "") + " để tải quyển sách này.", "Xác nhận",false);
					confirmBuy.btnYes.setText("Đồng ý");
					confirmBuy.btnYes.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View arg0) {
							confirmBuy.dismiss();							
							// The fund check runs only after the user agrees in the dialog; it
							// keeps a progress dialog on screen until a later step dismisses it.
							new AsyncTaskCheckFund().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					confirmBuy.btnNo.setText("Quay lại");
					confirmBuy.show();										
				}else{
					startDownload();
				}
			}else{
				registerDevice();
			}						
		}
	}
	
	/**
	 * Always registers under the fixed device name "Device Android", which arrives in the task as
	 * params[0].
	 */
	private void registerDevice(){
		new AsynRegisDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"Device Android");
	}
	
	/**
	 * Stores the media choice on item.downMedia before downloading. With a registered device it
	 * builds the shelf dialog and its adapter and hides the cart button; showDialogChooseShelf
	 * then clicks the default button itself, so the download starts on the default shelf straight
	 * away.
	 */
	public void startDownload(){
		item.downMedia = cbAddition.isChecked();		
		if (CacheValueManager.getInstance().isRegisDevice) {
			dialogChoose = new DialogChooseShelf(mContext,true);
			adapterShelf = new AdapterShelfBase(mContext, dialogChoose.listShelf);
			dialogChoose.lvChooseShelf.setAdapter(adapterShelf);

			btnCart.setVisibility(View.GONE);
			
			showDialogChooseShelf();			
		}else{
			registerDevice();
		}		
	}
	
	public void showDialogChooseShelf(){
		dialogChoose.btnDefault.setBackgroundResource(R.drawable.bg_hight_light);
		
		// Creating a shelf closes the chooser and asks for a name. If insertNewShelf accepts it,
		// the list is reloaded, an add_shelf broadcast carries the name, and shelfCode is derived
		// from the upper-cased name through StringU.toUrlFriendly. If the insert fails, only a
		// toast appears and nothing is downloaded.
		dialogChoose.btnAddNew.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {			
				dialogChoose.dismiss();
				
				final DialogAddSheft dialog = new DialogAddSheft(mContext);
				dialog.show();
				dialog.btnOk.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();					
						
						String name = dialog.etAddShelf.getText().toString();
						
						if(db.insertNewShelf(new ModelShelf(name))){
							
							dialogChoose.listShelf = db.getAllShelf();							
							adapterShelf = new AdapterShelfBase(mContext, dialogChoose.listShelf);
							dialogChoose.lvChooseShelf.setAdapter(adapterShelf);								
							dialogChoose.dismiss();	
							
							Intent intent = new Intent();
							intent.setAction("com.norvetro.classbook.app");
							intent.putExtra("action", "add_shelf");
							intent.putExtra("value",name);
							intent.putExtra("insert",false);
							mContext.sendBroadcast(intent);										
							
							shelfCode = StringU.toUrlFriendly(name.toUpperCase());
							// With the quiz checked, the quiz product is fetched first, and its
							// task calls downloadProduct; otherwise the book is queued at once.
							if(cbQuiz.isChecked())
								new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								downloadProduct();
						}else{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.shelf_name_existed), Toast.LENGTH_SHORT).show();
						}											
					}
				});						
			}
		});
		
		// The default shelf is inserted, and the add_shelf broadcast goes out only when the insert
		// reports success; shelfCode is set either way. Exceptions from starting the download are
		// swallowed.
		dialogChoose.btnDefault.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialogChoose.dismiss();
				boolean result = db.insertNewShelf(defaultShelf);								
				if(result){
					Intent intent = new Intent();
					intent.setAction("com.norvetro.classbook.app");
					intent.putExtra("action", "add_shelf");
					intent.putExtra("value",defaultShelf.getName());
					intent.putExtra("insert",false);
					mContext.sendBroadcast(intent);
				}					
				shelfCode = defaultShelf.getCode();
				
				try {					
					if(cbQuiz.isChecked())
						new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						downloadProduct();					
				} catch (Exception e) { }								
			}
		});
		
		// A tapped shelf is highlighted at once, and the download starts 500 ms later on the main
		// thread. Only products of type "book" fetch their quiz first; every other type downloads
		// alone.
		dialogChoose.lvChooseShelf.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				adapterShelf.posHightlight = position;
				adapterShelf.notifyDataSetChanged();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						shelfCode = dialogChoose.listShelf.get(position).getCode();
						
						if(item.getType().toLowerCase().equals("book")){
							if (cbQuiz.isChecked())
								new AsyncTaskGetQuiz().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								downloadProduct();
						}else{
							downloadProduct();
						}				
					}	
				}, 500);
			}
		});
		
		// Runs the default-shelf handler immediately, which dismisses the dialog and starts the
		// download without waiting for a choice.
		dialogChoose.btnDefault.performClick();
	}
	
	/**
	 * Starts a preview download. It registers the code in the shared download maps with its byte
	 * totals set to 0 but does not add it to listPurchasedDownload, announces download_start, and
	 * hands the item to AsynctaskDownloadPreview.
	 */
	private void downloadPreview(){		
		llDownloadItem.setVisibility(View.VISIBLE);
		tvDownloadItem.setText("");
		btnBuy.setVisibility(View.INVISIBLE);		
		btnPreview.setVisibility(View.GONE);
		btnCart.setVisibility(View.GONE);
		tvRealPrice.setVisibility(View.INVISIBLE);
		tvCoverPrice.setVisibility(View.INVISIBLE);

		// hmDownloadItem maps the product code to the target shelf, hmDownloadCheck and
		// hmDownloadPause are set to true, and the pdf and zip byte totals start at 0.
		CacheValueManager.getInstance().hmDownloadItem.put(item.getCode(), shelfCode);
		CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), true);
		CacheValueManager.getInstance().hmDownloadPause.put(item.getCode(), true);
		CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_pdf", 0);
		CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode() + "_zip", 0);

		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", item.getCode());
		mContext.sendBroadcast(intent);

		new AsynctaskDownloadPreview(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
	}

	/**
	 * Queues the current item for a full download; it relies on dialogChoose having been created
	 * by startDownload, because the first thing it does is cancel that dialog. The item is
	 * appended to listPurchasedDownload and download_start is broadcast.
	 */
	public void downloadProduct(){
		dialogChoose.cancel();

		llDownloadItem.setVisibility(View.VISIBLE);
		tvDownloadItem.setText("");
		btnBuy.setVisibility(View.INVISIBLE);		
		btnPreview.setVisibility(View.GONE);
		tvRealPrice.setVisibility(View.INVISIBLE);
		tvCoverPrice.setVisibility(View.INVISIBLE);

		CacheValueManager.getInstance().hmDownloadItem.put(item.getCode(), shelfCode);
		CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), true);
		CacheValueManager.getInstance().hmDownloadPause.put(item.getCode(), true);
		CacheValueManager.getInstance().listPurchasedDownload.add(item);	
		CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode()+"_pdf", 0);
		CacheValueManager.getInstance().hmDownloadTotal.put(item.getCode()+"_zip", 0);

		Intent intent = new Intent();
		intent.setAction("com.norvetro.classbook.app");
		intent.putExtra("action", "download_start");
		intent.putExtra("code", item.getCode());
		mContext.sendBroadcast(intent);

		// A size of 1 after the append means nothing else was downloading, so this call starts the
		// task: AsynctaskDownloadApp for type "app", AsynctaskDownloadBook for any other type.
		// Otherwise the item stays queued and shows the waiting label.
		if(CacheValueManager.getInstance().listPurchasedDownload.size() == 1){
			if(item.getType().toLowerCase().equals("app")){
				new AsynctaskDownloadApp(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
			}else{
				Log.i(TAG, "jdoe download type: " + item.getType());
				new AsynctaskDownloadBook(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
			}			
		}
		else{
			tvDownloadItem.setText(mContext.getResources().getString(R.string.waiting));
			tvItemDown.setText("");
		}
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		// Unregistering is wrapped in a try because unregisterReceiver throws for a receiver that
		// is not registered; the exception is only logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation and, on yes, removes this product and its "Exer" quiz from the
	 * download queue. It then broadcasts download_fail for both codes so every screen resets,
	 * hides the progress row, and clears the check flag and the stored byte counters.
	 */
	public void stopDownLoad() {
		final DialogConfirm dialog = new DialogConfirm(mContext, "Bạn có chắc chắn muốn hủy tải?", "Hủy tải", false);
		dialog.btnYes.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				try {
					// When the head of the queue is this product, the download is active: its
					// temporary pdf under /sdcard/Classbook/<code>/ is deleted, the head and any
					// quiz entries are removed, and if anything remains
					// FunctionHelper.continueDownload moves on to the next item.
					if (CacheValueManager.getInstance().listPurchasedDownload.get(0).getCode().equals(item.getCode())) {
						Toast.makeText(mContext, "Tải " + item.getTitle() + " dừng lại!", Toast.LENGTH_SHORT).show();
						File f = new File("/sdcard/Classbook/" + item.getCode() + "/" + item.getCode() + "_temp.pdf");
						f.delete();
	
						if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
							CacheValueManager.getInstance().listPurchasedDownload.remove(0);
	
						for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
							if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals("Exer" + item.getCode())) {
								Log.i(TAG, i + ":" + item.getTitle());									
								CacheValueManager.getInstance().listPurchasedDownload.remove(i);
							}
						}
	
						if (CacheValueManager.getInstance().listPurchasedDownload.size() > 0)
							FunctionHelper.continueDownload(mContext, true);
					}
					else {
						// Otherwise the product is only waiting, so its entries and its quiz
						// entries are dropped from the queue, and the label shows redownload when
						// a local copy exists.
						for (int i = 0; i < CacheValueManager.getInstance().listPurchasedDownload.size(); i++) {
							if (CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals(item.getCode()) || CacheValueManager.getInstance().listPurchasedDownload.get(i).getCode().equals("Exer" + item.getCode())) {
								Log.i(TAG, i + ":" + item.getTitle());
								CacheValueManager.getInstance().listPurchasedDownload.remove(i);
							}
						}
	
						if(item.isExist)
							tvDownloadItem.setText(mContext.getResources().getString(R.string.redownload));
						else
							tvDownloadItem.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();	
				}
	
				Intent intent2 = new Intent();
				intent2.setAction("com.norvetro.classbook.app");
				intent2.putExtra("action", "download_fail");
				intent2.putExtra("id",item.getId());
				intent2.putExtra("code", item.getCode());
				intent2.putExtra("title", item.getTitle());
				mContext.sendBroadcast(intent2);

				Intent intent3 = new Intent();
				intent3.setAction("com.norvetro.classbook.app");
				intent3.putExtra("action", "download_fail");
				intent3.putExtra("id", item.getId());
				intent3.putExtra("code", "Exer" + item.getCode());
				intent3.putExtra("title", "Bài tập " + item.getTitle());
				mContext.sendBroadcast(intent3);

				llDownloadItem.setVisibility(View.GONE);							
	
	
				// The pdf, zip and length counters stored under the product code are set back to
				// 0; commit writes each one synchronously.
				CacheValueManager.getInstance().hmDownloadCheck.put(item.getCode(), false);
				_preferences.edit().putLong(item.getCode() + "_zip", 0).commit();
				_preferences.edit().putLong(item.getCode() + "_pdf", 0).commit();
				_preferences.edit().putLong(item.getCode() + "_lenght", 0).commit();
			}
		});
		
		dialog.btnNo.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		dialog.show();					
		
	}
	
	private void initStatus() {
	}

	/**
	 * Dispatches broadcasts on the shared action by their "action" extra and ignores broadcasts
	 * that lack one. Nearly every branch acts only when the "code" extra equals this product's
	 * code or "Exer" plus that code, because several downloads can broadcast at the same time.
	 */
	private class ViewDetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if(intent.getExtras().containsKey("action")){											
				if(intent.getExtras().getString("action").equals("put_notify")){					
					int lenght_of_file = intent.getExtras().getInt("lenght_of_file");
					int percent = intent.getExtras().getInt("percent");
					int total = intent.getExtras().getInt("total");
					String code = intent.getExtras().getString("code");					
					// Progress for the product itself is always shown, while quiz progress is
					// shown only after loading has finished. The bar takes the percent, tvLenght
					// shows the total size and tvPercnetItem shows the bytes received so far.
					if(code.equals(item.getCode()) || (code.equals("Exer" + item.getCode()) && !loadding)){
						btnBuy.setVisibility(View.GONE);
						btnCart.setVisibility(View.GONE);
						tvRealPrice.setVisibility(View.INVISIBLE);
						tvCoverPrice.setVisibility(View.INVISIBLE);
						llDownloadItem.setVisibility(View.VISIBLE);
						tvDownloadItem.setText("");												
						pbDownloadItem.setProgress(percent);
						tvLenght.setText(FunctionHelper.convertMount(total));
						tvPercnetItem.setText(FunctionHelper.convertMount(lenght_of_file));						
					}
				}				
				else if(intent.getExtras().getString("action").equals("download_complete")){
					if(!loadding){
						String code = intent.getExtras().getString("code");					
						if(code.equals(item.getCode()) || code.equals("Exer" + item.getCode())){
							tvDownloadItem.setText(mContext.getResources().getString(R.string.redownload));
							llDownloadItem.setVisibility(View.GONE);
							ivDownload.setVisibility(View.VISIBLE);
							tvPercnetItem.setText("");
							tvLenght.setText("");
							btnBuy.setVisibility(View.VISIBLE);
							tvRealPrice.setVisibility(View.VISIBLE);
							tvCoverPrice.setVisibility(View.VISIBLE);
							
							if(!intent.getExtras().containsKey("preview")){
								tvBuy.setText(getString(R.string.redownload));
								btnCart.setVisibility(View.GONE);
								btnPreview.setVisibility(View.GONE);
							}else{
								btnCart.setVisibility(View.VISIBLE);
								btnPreview.setVisibility(View.VISIBLE);
							}						
						}
					}					
				}								
				else if(intent.getExtras().getString("action").equals("download_fail")){
					if(!loadding){
						String code = intent.getExtras().getString("code");					
						if (code.equals(item.getCode()) || code.equals("Exer" + item.getCode())) {
							tvDownloadItem.setText("");
							llDownloadItem.setVisibility(View.GONE);
							pbDownloadItem.setProgress(0);
							tvPercnetItem.setText("");
							btnBuy.setVisibility(View.VISIBLE);
							tvRealPrice.setVisibility(View.VISIBLE);
							tvCoverPrice.setVisibility(View.VISIBLE);
							
							if(hasPreview){					
								if(!db.checkItemInDB(item.getCode()))								
									btnPreview.setVisibility(View.VISIBLE);
							}
							
							tvPercnetItem.setText("");
							
							try {
								// Only a "mess" value of error_extract opens the error dialog;
								// when the extra is missing, the exception from equals on null is
								// swallowed.
								if(intent.getExtras().getString("mess").equals("error_extract")){
									new DialogReport(mContext, "Quá trình tải "	+ item.getTitle() + " gặp lỗi", "Lỗi tải về").show();
								}
							} catch (Exception e) { }						
						}
					}					
				}
				else if(intent.getExtras().getString("action").equals("extracting")){
					if(!loadding){
						String code = intent.getExtras().getString("code");					
						if(code.equals(item.getCode()) || code.equals("Exer" + item.getCode()))
							ivDownload.setVisibility(View.GONE);
					}					
				}							
				else if(intent.getExtras().getString("action").equals("login_success")){
					Log.v(TAG, "jdoe: action login " + intent.getExtras().getString("after"));
					if(intent.getExtras().containsKey("after") && intent.getExtras().getString("after").equals("buy"))											
						checkBuy();					
				}
				else if(intent.getExtras().getString("action").equals("do_extract")){					
					int percent = intent.getExtras().getInt("percent");
					String code = intent.getExtras().getString("code");										
					if(code.equals(item.getCode()) || code.equals("Exer" + item.getCode())){
						Log.i("RECEIVER EXTRACT", percent + "");
						llDownloadItem.setVisibility(View.VISIBLE);
						tvItemDown.setText(mContext.getResources().getString(R.string.extracting));
						tvLenght.setText("");
						pbDownloadItem.setProgress(percent);
						tvPercnetItem.setText(percent + "%");
					}
				}				
				else if(intent.getExtras().getString("action").equals("download_start")){
					if(!loadding){
						String code = intent.getExtras().getString("code");										
						if (code.equals(item.getCode()) || code.equals("Exer" + item.getCode())) {
																												
						}
					}					
				}				
				else if(intent.getExtras().getString("action").equals("regis_device_sc")){
					if(intent.getExtras().containsKey("buy") && intent.getExtras().getBoolean("buy"))
						submitBuyAndDown();
				}
				else if(intent.getExtras().getString("action").equals("back_to_shelf")){
				
				}
				else if(intent.getExtras().getString("action").equals("action_cart")){
					checkCart();
				}
				else if (intent.getExtras().getString("action").equals("go_store")) {
					if (_preferences.getInt("store_context", 0) == StoreCtx.PRODUCT_DETAIL) {
						Log.i("ActivityViewItem","jdoe id: " + item.getId() + "/" + CacheValueManager.getInstance().productID);
						if (!item.getId().equals(CacheValueManager.getInstance().productID))
							initProduct();
					}
				}
				// Runs after the branch above for any broadcast that has a code, except
				// do_extract, and labels what is downloading: the app or book text for this
				// product's code and the quiz text for its "Exer" code.
				if (intent.getExtras().containsKey("code")) {
					String code = intent.getExtras().getString("code");
					if (code.equals(item.getCode()) && !(intent.getExtras().getString("action").equals("do_extract"))) {
						if (item.getType().toLowerCase().equals("app"))
							tvItemDown.setText("Đang tải ứng dụng ...");
						else
							tvItemDown.setText("Đang tải sách ...");
					} else {
						if (code.equals("Exer" + item.getCode()))
							tvItemDown.setText("Đang tải bài tập trắc nghiệm ...");
					}
				}
			}			
		}
	}
	
	/**
	 * Asks the server about ownership using the product id and the saved token: first the base
	 * product, then the media and the quiz, each checked only when that part exists and has a
	 * non-zero price. A true result sets the matching flag; none of these checks clears isBuy.
	 */
	private class AsyncTaskCheckBuy extends AsyncTask<String, String, Boolean> {
								
		@Override
		protected Boolean doInBackground(String... params) {			
			JSONParser jParser = new JSONParser();
								
			try {
				Log.i("asmith", "in check isBuy: " + isBuy);							
				String strProduct = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/check_buy_product.json/" + item.getId()+"/"+_preferences.getString("token", ""), "get", null);
				Log.i("asmith", "in check strProduct: " + strProduct);
				JSONObject response = new JSONObject(strProduct);											
				if(response.has("result")){					
					if(response.getBoolean("result"))						
						isBuy = true;
				}
				Log.i("asmith", "in check isBuy 2: " + isBuy);

				// buy_media is cleared before its check, but buy_quiz is not, so a quiz mark that
				// setViewInfo set for a free code is kept.
				item.setBuy_media(0);
				if(item.getHas_media() == 1 && item.getPrice_media() != 0){					
					String strMedia = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/check_buy_media.json/" + item.getId()+"/"+_preferences.getString("token", ""), "get", null);
					response = new JSONObject(strMedia);					
					if(response.has("result")){					
						if(response.getBoolean("result"))
							item.setBuy_media(1);
					}
				}
				Log.i("asmith", "in check getHas_media: " + item.getHas_media());

				if(item.getHas_quiz() == 1 && item.getPrice_quiz() != 0){					
					String strQuiz = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/check_buy_quiz.json/" + item.getId()+"/"+_preferences.getString("token", ""), "get", null);
					response = new JSONObject(strQuiz);					
					if(response.has("result")){					
						if(response.getBoolean("result"))
							item.setBuy_quiz(1);
					}
				}
				Log.i("asmith", "in check getHas_quiz: " + item.getHas_quiz());

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);		
														
			if(result){		
				setViewAfterCheckBuy();				
			}else{
				// Any exception, network failures included, starts a fresh check, so the page
				// keeps its loading spinner until a check succeeds.
				new AsyncTaskCheckBuy().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}						
	}
	
	/**
	 * Fetches the paths of the feature images, turns each into a full URL on the store host, and
	 * adds one LayoutFeature per image to the horizontal strip; when no image was added, including
	 * after a failed request, the strip is hidden.
	 */
	private class AsyncTaskFeatureImage extends AsyncTask<String, String, Boolean> {
		
		List<String> listImg = new ArrayList<String>();
		
		@Override
		protected Boolean doInBackground(String... params) {			
			try {				
				JSONParser jParser = new JSONParser();	
				Log.i(TAG, "jdoe service feature: " + "http://app.store.example/cbs20/product/feature_image.json/" + item.getCode());
				String strFeature = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/feature_image.json/" + item.getCode(), "get", null);
				Log.i(TAG, "jdoe feature: " + strFeature);
				JSONArray arrayImg = new JSONObject(strFeature).getJSONArray("images");
				for(int i =0;i<arrayImg.length();i++){
					listImg.add("http://app.store.example/" + arrayImg.getString(i));
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);
			
			if(listImg.size() == 0){
				hsvFeature.setVisibility(View.GONE);
			}else{
				for(int i = 0;i<listImg.size();i++){
					llFeature.addView(new LayoutFeature(mContext, listImg.get(i)));
				}
			}						
		}
	}
	
	/**
	 * Fetches the media entries of the product while a progress dialog is shown, stores them in
	 * listMedia and then opens the media dialog.
	 */
	private class AsyncTaskMedia extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			
			pDialog.setMessage("Đang lấy dữ liệu ...");
			pDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {			
			try {				
				JSONParser jParser = new JSONParser();				
				String strMedia = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/get_list_media.json/" + item.getCode(), "get", null);				
				JSONArray mediaArray = new JSONObject(strMedia).getJSONArray("media");
				for(int i = 0; i < mediaArray.length(); i++) {
					ModelMedia media = new ModelMedia();
					media.title = mediaArray.getJSONObject(i).getString("title");
					media.page = mediaArray.getJSONObject(i).getString("page");
					String type = mediaArray.getJSONObject(i).getString("type");
					// Media types map to numbers as sound 5, video 6 and wiki 2; any other type
					// stays 1. A "video" entry therefore gets 6, and an unknown type such as
					// "image" gets 1.
					int ty = 1;
					if (type.equals("sound")) ty = 5;
					else if (type.equals("video")) ty = 6;
					if (type.equals("wiki")) ty = 2;
					media.type = ty;
					listMedia.add(media);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);

			pDialog.dismiss();
			if (result) {
				// list is kept, so later taps reuse it instead of appending again
				getMedia = true;
				showDialogMedia();
			}
			else
				new DialogReport(mContext, getString(R.string.err_connection), getString(R.string.report)).show();
		}
	}
	
	/**
	 * Loads the product by id into item while the content is hidden and loadding is true. Any
	 * exception returns false, and onPostExecute then starts the task again.
	 */
	private class AsyncTaskGetInfo extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			loadding = true;							
			svContent.setVisibility(View.GONE);
			pbLoadInfo.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {			
			try {				
				JSONParser jParser = new JSONParser();	
				String strProduct = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/getinfo.json/" + item.getId(), "get", null);								
				JSONObject jsonProduct = new JSONObject(strProduct).getJSONObject("product");
				
				item.setCode(jsonProduct.getString("product_code"));
				item.setPublisher(jsonProduct.getString("publisher_name"));
				item.setCover(jsonProduct.getString("product_thumb"));
												
				// category_type is compared after lower-casing and trimming, so " Book " maps to
				// book; epub and html are matched the same way, and any other value becomes app.
				if(jsonProduct.getString("category_type").toLowerCase().trim().equals("book"))
					item.setType("book");
				else if(jsonProduct.getString("category_type").toLowerCase().trim().equals("epub"))
					item.setType("epub");
				else if(jsonProduct.getString("category_type").toLowerCase().trim().equals("html"))
					item.setType("html");
				else
					item.setType("app");
				item.setSeller(jsonProduct.getString("seller"));
				item.setProduct_price(jsonProduct.getString("product_price"));
				item.setCategory(jsonProduct.getString("category_name"));
				item.setTitle(jsonProduct.getString("product_title"));
				item.setCover_price(jsonProduct.getInt("cover_price"));
				

				// Creator names are joined with ", ", so ["A", "B"] gives "A, B", and an empty
				// array gives an empty string.
				JSONArray creatorArray = jsonProduct.getJSONArray("creator_name");
				String name = "";
				for(int i = 0; i < creatorArray.length(); i++) {
					if (i != 0) name += ", ";
					name += creatorArray.getString(i);
				}
				item.setCreator(name);								
				item.setDescription(jsonProduct.getString("product_description"));
				item.setPublishedTime(jsonProduct.getString("product_time"));
				item.setVersion(jsonProduct.getString("version"));
				// The has_media and has_quiz flags, and the two add-on prices, change item only
				// when their keys are present in the response.
				if(jsonProduct.has("has_media")){
					if(jsonProduct.getBoolean("has_media"))
						item.setHas_media(1);
					else
						item.setHas_media(0);
				}
				if(jsonProduct.has("has_quiz")){
					if(jsonProduct.getBoolean("has_quiz"))
						item.setHas_quiz(1);
					else
						item.setHas_quiz(0);
				}
				if(jsonProduct.has("media_price"))
					item.setPrice_media(jsonProduct.getInt("media_price"));
				if(jsonProduct.has("quiz_price"))
					item.setPrice_quiz(jsonProduct.getInt("quiz_price"));														
				
				// A second request tells whether a preview exists; if it fails, the whole load
				// fails and is retried.
				String strPreview = jParser.getJSONFromUrl("http://app.store.example/cbs20/download_preview/check_available.json/" + item.getCode(), "get", null);								
				JSONObject jsonPreview = new JSONObject(strPreview);
				hasPreview = jsonPreview.getBoolean("result");
				
				return true;
			} catch (Exception e) {				
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);
			
			// Order matters here: setViewInfo can set isBuy for free codes and creates
			// defaultShelf before checkBuy and setViewAfterCheckBuy read them; the related-product
			// tasks run last.
			if(result){				
				setViewInfo();
				checkBuy();
				new AsyncTaskRelation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);								
			}else{
				new AsyncTaskGetInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}		
			
		}						
	}
	
	/**
	 * Sends up to three purchase requests with the saved token: one for the base product, one for
	 * the media add-on, which uses the same code with the final flag set to "true", and one for
	 * the quiz under its "Exer" code. The responses are only logged, and the result is false only
	 * when an exception occurs.
	 */
	private class AsyncTaskPay extends AsyncTask<String, String, Boolean> {
								
		@Override
		protected Boolean doInBackground(String... params) {			
			JSONParser jParser = new JSONParser();
								
			try {
				if(!isBuy){
					String strBuy = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/buy_product_divide.json/" + item.getCode() + "/WEB.MOBILE/" + _preferences.getString("token", "") + "/" + "false", "get", null);										
					Log.v(TAG, "jdoe buy product: " + strBuy);
				}
				
				if(item.getHas_media() == 1 && item.getBuy_media() == 0 && cbAddition.isChecked()){
					String strBuy = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/buy_product_divide.json/" + item.getCode() + "/WEB.MOBILE/" + _preferences.getString("token", "") + "/" + "true", "get", null);										
					Log.v(TAG, "jdoe buy media: " + strBuy);
				}
				if(item.getHas_quiz() == 1 && item.getBuy_quiz() == 0 && cbQuiz.isChecked()){
					String strBuy = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/buy_product_divide.json/" + "Exer" + item.getCode() + "/WEB.MOBILE/" + _preferences.getString("token", "") + "/" + "false", "get", null);										
					Log.v(TAG, "jdoe buy quiz: " + strBuy);
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}						
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);		
														
			pDialog.dismiss();
			
			// After a purchase the code is added once to listHistory and removed from the cart.
			// Broadcasts then refresh the cart badges and the user information elsewhere, checkBuy
			// updates ownership, and startDownload begins the download.
			if(result){
				if(!CacheValueManager.getInstance().listHistory.contains(item.getCode()))
					CacheValueManager.getInstance().listHistory.add(item.getCode());
												
				FunctionHelper.removeProductFromCart(item.getCode());
				
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "action_cart");					
				ActivityViewItem.this.sendBroadcast(intent);
				
				Intent intent2 = new Intent();
				intent2.setAction("com.norvetro.classbook.app");
				intent2.putExtra("action", "load_user_info");
				ActivityViewItem.this.sendBroadcast(intent2);
								
				checkBuy();
				startDownload();
			}else{
				new DialogReport(mContext, getString(R.string.err_connection), getString(R.string.report)).show();
			}									
		}						
	}
	
	/**
	 * Asks whether the account behind the saved token can cover allPrice while a progress dialog
	 * is shown. A true result goes on to payment; on false, the server's error code decides the
	 * next step.
	 */
	private class AsyncTaskCheckFund extends AsyncTask<String, String, Boolean> {
		
		String errCode = "";
		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			
			pDialog.setMessage("Đang kiểm tra ...");
			pDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {			
			JSONParser jParser = new JSONParser();
			try {				
				String strComfirm = "";
				Log.v(TAG, "jdoe service check fund: " + "http://app.store.example/cbs20/users/check_valid_fund.json/" + allPrice);
				strComfirm = jParser.getJSONFromUrl("http://app.store.example/cbs20/users/check_valid_fund.json/" + _preferences.getString("token", "") + "/" + allPrice, "get", null);
				Log.i(TAG, "jdoe check fund: " + strComfirm);
				JSONObject comfirmObj = new JSONObject(strComfirm);
				boolean comfirm = comfirmObj.getBoolean("result");
				// The error code is read only for a false result; an exception leaves errCode
				// empty, which onPostExecute treats as a connection error.
				if (!comfirm)
					errCode = comfirmObj.getString("code");	
				return comfirm;
			} catch (Exception e) { e.printStackTrace(); return false;}						
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);		
			// TOKEN_INVALID logs in again with the stored credentials and then repeats this check,
			// leaving the progress dialog on screen. FUND_INVALID offers to top up the account.
			if (result)
				new AsyncTaskPay().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else if (errCode.equals("TOKEN_INVALID"))
				new AsyncTaskLogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "check_fund");
			else if (errCode.equals("FUND_INVALID")) {
				pDialog.dismiss();
				final DialogConfirm cfNapTien = new DialogConfirm(mContext, "Tài khoản của bạn không đủ. Bạn có muốn nạp thêm không?", getString(R.string.report),false);
				cfNapTien.btnYes.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						cfNapTien.dismiss();
						// Opens the top-up page in the browser and passes the URL-encoded
						// username, the raw token and an auto-login flag as query parameters.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.store.example/nganluong" + "?username=" + Uri.encode(_preferences.getString("username", "")) + "&usertoken=" + _preferences.getString("token", "") + "&autologin=true"));
						startActivity(i);
					}
				});
				cfNapTien.show();
			}
			else if(errCode.equals("")){
				pDialog.dismiss();
				new DialogReport(mContext, getString(R.string.err_connection), "Thông báo").show();
			}
		}						
	}
	
	/**
	 * Logs in again with what is saved under login_type: a POST with username and password for
	 * "normal", or a GET with the stored access token for the other two types. On success it
	 * reruns whatever action was passed in params[0].
	 */
	private class AsyncTaskLogin extends AsyncTask<String, String, Boolean> {
		String action = "";
		@Override
		protected Boolean doInBackground(String... params) {
			action = params[0];
			boolean result = false;
			JSONParser jParser = new JSONParser();
			String strLogin = "";
			String type = _preferences.getString("login_type", "normal");
			try {
				if (type.equals("normal")) {
					// Building Parameters
					List<NameValuePair> p = new ArrayList<NameValuePair>();
					p.add(new BasicNameValuePair("username", _preferences.getString("username", "")));
					p.add(new BasicNameValuePair("password", _preferences.getString("password", "")));					
					strLogin = jParser.getJSONFromUrl("http://app.store.example/cbs/users/authentication.json", "post", p);
				} else if (type.equals("facebook"))
					strLogin = jParser.getJSONFromUrl("http://app.store.example/cbs20/users/authentication_fb.json" + "?access_token=" + _preferences.getString("facebook_token", ""), "get", null);
				else if (type.equals("google"))
					strLogin = jParser.getJSONFromUrl("http://app.store.example/cbs20/users/authentication_gg.json" + "?access_token=" + _preferences.getString("google_token", ""), "get",null);											
				Log.d("BOOKSHELF", "JSON Login " + type);
				// A null or empty response is turned into a JSONException so that the single catch
				// handles it like a malformed reply.
				if (strLogin == null || strLogin.length() == 0)
					throw new JSONException("Can not connect to server!");
				JSONObject jObj = new JSONObject(strLogin);								
				// Any reply that contains "token", ignoring case, counts as success; the new token
				// is stored both in preferences and in CacheValueManager.
				if (strLogin.toLowerCase().contains("token")) {
					_preferences.edit().putString("token", jObj.getString("token")).commit();
					CacheValueManager.getInstance().token = jObj.getString("token");
					result = true;
				}
			} catch (JSONException e) {
				Log.d("BOOKSHELF", "JSON Error: " + e.getMessage());
				}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				if(action.equals("check_fund"))
					new AsyncTaskCheckFund().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else{
					pDialog.dismiss();																	
					new DialogReport(mContext, getString(R.string.err_connection), "Thông báo").show();
				}
			}
		}
	}
	
	/**
	 * Registers this device for the account by posting the username, the device serial, the shared
	 * serial_no, the token, the device name and a fixed "OTHER" type.
	 */
	private class AsynRegisDevice extends AsyncTask<String,String,Boolean> {
		String mess;
		boolean sc =true;
		String deviceName= "";
		JSONObject jsonObj;
		JSONParser jParser = new JSONParser();
		
		protected Boolean doInBackground(String... params) {
			final String ser_num = FunctionHelper.getSerial();
			deviceName = params[0];										
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("username",_preferences.getString("username", "")));
			p.add(new BasicNameValuePair("device_serial", ser_num));
			p.add(new BasicNameValuePair("serial_no", ActivityBookShelf.serial_no));
			p.add(new BasicNameValuePair("user_token",_preferences.getString("token", "")));
			p.add(new BasicNameValuePair("device_name", params[0]));
			p.add(new BasicNameValuePair("device_type", "OTHER"));			
			String json = jParser.getJSONFromUrl("http://app.store.example/cbs/users/adddevice.json", "post", p);
							
			Log.v("","jdoe " + json);
			// Check for registration response
			try {
				jsonObj = new JSONObject(json);
				// A reply containing "error" keeps the server message, one containing "message"
				// uses the generic error text, and "CB-0018" marks the device as registered.
				if (json.contains("error")) {
					mess = jsonObj.getString("error");
					sc = false;
				} else if (json.contains("message")) {
					mess = mContext.getResources().getString(R.string.error_common);
					sc = false;
				}else if(json.contains("CB-0018")){
					CacheValueManager.getInstance().isRegisDevice = true;
					sc = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sc = false;
				mess = mContext.getResources().getString(R.string.error_common);
			}
			return sc;
		}
		
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// Whatever the reply, the device is marked as registered and the buy button is
			// clicked, so submitBuyAndDown runs again on its registered path.
			CacheValueManager.getInstance().isRegisDevice = true;
			btnBuy.performClick();
		}
	}
	
	/**
	 * Fetches the products related to this id, converts each one with FunctionHelper, appends them
	 * to listRelation and binds them to the first pager. This task always starts
	 * AsyncTaskRelationAuto next, even when it failed.
	 */
	private class AsyncTaskRelation extends AsyncTask<String, String, Boolean> {
		private List<ModelItemPurchased> list = new ArrayList<ModelItemPurchased>();
				
		@Override
		protected Boolean doInBackground(String... params) {			
			JSONParser jParser = new JSONParser();
			try {								
				String strRelation = jParser.getJSONFromUrl("http://app.store.example/cbs/products/relation.json/" + item.getId(), "get", null);
				JSONArray productArray = new JSONObject(strRelation).getJSONArray("products");
				for(int i = 0; i < productArray.length(); i++) {
					list.add(FunctionHelper.converJsonToItemStore(productArray.getJSONObject(i)));
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}						
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);		
			listRelation.addAll(list);

			if(listRelation.size() > 0){									
				try {
					layoutRelation.setVisibility(View.VISIBLE);
											
					adapterRelation = new AdapterSlideProduct(getSupportFragmentManager(), listRelation,getResources().getInteger(R.integer.item_store_row));			
					pagerRelation.setAdapter(adapterRelation);
					ivLeft1.setVisibility(View.GONE);
					// The right arrow shows only when there are more items than item_store_row, so
					// the items fill more than one page; with a row of 3 and 5 items it is shown,
					// and with exactly 3 items it is not.
					if (listRelation.size() > mContext.getResources().getInteger(R.integer.item_store_row))
						ivRight1.setVisibility(View.VISIBLE);
					else
						ivRight1.setVisibility(View.GONE);															
				} catch (Exception e) { layoutRelation.setVisibility(View.GONE); }
				
			}					
			
			new AsyncTaskRelationAuto().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}		
	}
	
	/**
	 * Fetches the automatically chosen related products and builds each item from its fields,
	 * always with type "book", then binds them to the second pager the same way AsyncTaskRelation
	 * does.
	 */
	private class AsyncTaskRelationAuto extends AsyncTask<String, String, Boolean> {
		private List<ModelItemPurchased> list = new ArrayList<ModelItemPurchased>();
		
		@Override
		protected Boolean doInBackground(String... params) {			
			JSONParser jParser = new JSONParser();
			try {								
				String strRelation = jParser.getJSONFromUrl("http://app.store.example/cbs20/product/auto_get_relation.json" + "?product_id=" + item.getId(), "get", null);
				JSONArray productArray = new JSONObject(strRelation).getJSONArray("products");
				for(int i = 0; i < productArray.length(); i++) {
					JSONObject productJson = productArray.getJSONObject(i);
					ModelItemPurchased itemRelation = new ModelItemPurchased();
					itemRelation.setId(productJson.getString("id"));
					itemRelation.setCode(productJson.getString("product_code"));
					itemRelation.setCreator(productJson.getString("creator_name"));
					itemRelation.setProduct_price(productJson.getString("product_price"));
					itemRelation.setTitle(productJson.getString("product_title"));					
					itemRelation.setType("book");
					// The cover URL is built from the product code and the thumbnail download path
					// rather than read from the response.
					itemRelation.setCover("http://app.store.example/cbs/download/thumb/" + itemRelation.getCode());
					itemRelation.setCover_price(productJson.getInt("cover_price"));
										
					list.add(itemRelation);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}						
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			super.onPostExecute(result);		
			listRelationAuto.addAll(list);

			if(listRelationAuto.size() > 0){									
				try {
					layoutAutoRelation.setVisibility(View.VISIBLE);
					
					adapterRelationAuto = new AdapterSlideProduct(getSupportFragmentManager(), listRelationAuto,getResources().getInteger(R.integer.item_store_row));			
					pagerAutoRelation.setAdapter(adapterRelationAuto);
					ivLeft2.setVisibility(View.GONE);
					if (listRelationAuto.size() > mContext.getResources().getInteger(R.integer.item_store_row))
						ivRight2.setVisibility(View.VISIBLE);
					else
						ivRight2.setVisibility(View.GONE);										
				} catch (Exception e) { layoutAutoRelation.setVisibility(View.GONE); }
				
				// Returns the page to the top once the last related section is bound, which
				// happens only when that list is non-empty.
				svContent.smoothScrollTo(0, 0);
			}		
		}						
	}
		
	/**
	 * Loads the "Exer" companion of the current product, copies its fields into a new item, notes
	 * whether it is already stored and whether a newer version exists, and stores it in the quiz
	 * field. Only JSON errors are caught.
	 */
	private class AsyncTaskGetQuiz extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			JSONParser jParser = new JSONParser();
			try {
				String url = "http://app.store.example/cbs/products/get_info_by_code.json/Exer" + item.getCode() + "/CLASSBOOKAPP";
				Log.v("URL GET PRODUCE", url);
				String strProduct = jParser.getJSONFromUrl(url, "get", null);
				Log.i("JSON Produce", strProduct);
				JSONObject jsonProduct = new JSONObject(strProduct).getJSONObject("product");
				ModelItemPurchased quiz = new ModelItemPurchased();
				quiz.setId(jsonProduct.getString("id"));
				quiz.setCode(jsonProduct.getString("product_code"));
				quiz.setTitle("Bài tập " + jsonProduct.getString("product_title"));				
				String type = jsonProduct.getString("category_type");
				// The quiz category maps to book or exercise; any other value becomes app.
				if(type.toLowerCase().equals("book"))
					quiz.setType("book");
				else if(type.toLowerCase().equals("exercise"))
					quiz.setType("exercise");
				else					
					quiz.setType("app");
				quiz.setCover(jsonProduct.getString("product_cover"));
				quiz.setCreator(jsonProduct.getString("creator_name"));
				quiz.setCategory(jsonProduct.getString("category_name"));
				quiz.setPublisher(jsonProduct.getString("publisher_name"));
				quiz.setVersion(jsonProduct.getString("version"));
				quiz.setDescription(jsonProduct.getString("product_description"));
				quiz.isExist = db.checkItemInDB(quiz.getCode());
				if (quiz.isExist)
					quiz.isNewVersion = db.checkNewVersion(quiz);
				ActivityViewItem.this.quiz = quiz;
				return true;
			} catch (JSONException e) { e.printStackTrace(); return false; }
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// downloadProduct queues the book first, and the quiz is appended after it, so the
			// quiz waits behind the book. It is registered in the same download maps and announced
			// with its own download_start broadcast.
			if (result) {
				downloadProduct();
				
				CacheValueManager.getInstance().hmDownloadItem.put(quiz.getCode(), shelfCode);
				CacheValueManager.getInstance().hmDownloadCheck.put(quiz.getCode(), true);
				CacheValueManager.getInstance().hmDownloadPause.put(quiz.getCode(), true);
				CacheValueManager.getInstance().listPurchasedDownload.add(quiz);
				CacheValueManager.getInstance().hmDownloadTotal.put(quiz.getCode() + "_pdf", 0);
				CacheValueManager.getInstance().hmDownloadTotal.put(quiz.getCode() + "_zip", 0);

				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "download_start");
				intent.putExtra("code", quiz.getCode());
				mContext.sendBroadcast(intent);
			}			
		}
	}
}
