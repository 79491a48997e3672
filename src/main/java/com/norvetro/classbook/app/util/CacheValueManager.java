/*
 * Process-wide holder of mutable app state shared between screens and downloads: registration and
 * login data, shelf lists, per-item download maps keyed by string, view and bitmap caches, and
 * notification builders. initInstance must run before getInstance returns anything. Construction
 * runs the instance initializer, which fills one group of fields. customSingletonMethod fills or
 * resets a second group. All fields are public and read or written directly by callers; nothing
 * here locks them.
 */
package com.norvetro.classbook.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.component.LayoutPurchased;
import com.norvetro.classbook.app.model.ModelCategory;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.model.ModelUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheValueManager {

	private static CacheValueManager instance;

	/**
	 * Creates the instance at most once; later calls keep the existing state.
	 */
	public static void initInstance() {
		if (instance == null) {
			instance = new CacheValueManager();
		}
	}

	/**
	 * Returns null until initInstance has run.
	 */
	public static CacheValueManager getInstance() {
		return instance;
	}

	private CacheValueManager() {
		// constructor to avoid instantiation
	}

	public boolean isScollLoad = false;
	public String code_register;
	public String email_register;
	public ModelCategory buyPackage;
	public List<String> listPackageDownloading;
	public List<ModelShelf> listShelf;
	public List<ModelShelf> listShelfEnable;
	public boolean isTimeout = false;
	public String token;
	public int sizeX = 0;
	public int sizeY = 0;
	public int patchX = 0;
	public int patchY = 0;
	public int patchWidth = 0;
	public int patchHeight = 0;
	public HashMap<String, String> hmDownloadItem;
	public List<ModelItem> listGifts;
	/**
	 * Static, so one list is shared through the class. It stays null until customSingletonMethod
	 * runs.
	 */
	public static List<Integer> listHistoryStore;
	public List<ModelItemPurchased> listPickGift;
	public int positionDrag;
	public boolean isDragItem;
	public int numberPagerBook;
	public HashMap<String, Integer> hmDownloadTotal;
	public HashMap<String, Integer> hmDownloadLenght;
	public HashMap<String, Boolean> hmDownloadCheck;
	public HashMap<String, Boolean> hmDownloadPause;
	/**
	 * Created at declaration; neither initializer nor customSingletonMethod replaces it.
	 */
	public HashMap<String, Boolean> hmDowning = new HashMap<String, Boolean>();
	public HashMap<String, Boolean> hmExtracting; // giai nen flase
	public HashMap<String, LayoutPurchased> hmLayoutPurchased; // cache thong tin
	public HashMap<String, View> hmShelfView; // cache thong tin
	public HashMap<String, Bitmap> hmItemCover;
	public HashMap<String, Boolean> hmLoadCover;
	public HashMap<String, Boolean> hmCheckBuy;
	public Context appContext;
	public List<String> listHistory;
	public List<String> listProductHistory;
	public Notification.Builder maxBuilder;
	public NotificationCompat.Builder minBuilder;
	public NotificationManager notificationManager;
	public boolean isChangeSetting;
	public boolean isRegisDevice;
	public boolean isLogin;
	public ModelItem itemOpened;
	/**
	 * Static, so it lives with the class rather than the instance.
	 */
	public static int preview;
	public int countBitmap;
	public HashMap<String, Fragment> hmFragmentShelf;
	public ModelUser user;
	public List<ModelItemPurchased> listItemPackage;
	public boolean changeListShelf;
	public List<ModelItemPurchased> listPurchasedDownload;
	public static String open_id = "";
	/**
	 * Static product id with a default of "1" until a caller assigns another.
	 */
	public static String productID = "1";
	public List<ModelItemPurchased> listCart;
	public List<String> freeCode;
	public boolean newInteractive;
	public int MAX_GIFT;

	/**
	 * Resets registration, shelf, download, extraction and gift state to new empty collections and
	 * clears the login flag. It replaces maps rather than clearing them, so anyone holding an old
	 * reference keeps the old contents. hmDownloadPause, hmDowning, cover bitmaps, cached views
	 * and the cart are left untouched.
	 */
	public void customSingletonMethod() {
		email_register = "";
		code_register = "";
		listPackageDownloading = new ArrayList<String>();
		listShelf = new ArrayList<ModelShelf>();
		listShelfEnable = new ArrayList<ModelShelf>();
		token = "";
		hmDownloadItem = new HashMap<String, String>();
		hmDownloadTotal = new HashMap<String, Integer>();
		hmDownloadCheck = new HashMap<String, Boolean>();
		hmDownloadLenght = new HashMap<String, Integer>();
		hmDownloadTotal = new HashMap<String, Integer>();
		hmExtracting = new HashMap<String, Boolean>();
		listPurchasedDownload = new ArrayList<ModelItemPurchased>();
		listGifts = new ArrayList<ModelItem>();
		listPickGift = new ArrayList<ModelItemPurchased>();
		countBitmap = 0;
		isLogin = false;
		newInteractive = false;
		freeCode = new ArrayList<String>();
		// Also resets the static list for code that reads it through the class.
		listHistoryStore = new ArrayList<Integer>();
	}

	{
		// This instance initializer runs on construction before the constructor body. Fields it
		// does not touch, such as listShelf, listGifts, listPickGift, hmExtracting, freeCode and
		// listPackageDownloading, stay null until customSingletonMethod is called.
		sizeX = 0;
		sizeY = 0;
		patchX = 0;
		patchY = 0;
		patchWidth = 0;
		patchHeight = 0;
		token = "";
		numberPagerBook = 0;
		hmDownloadTotal = new HashMap<String, Integer>();
		hmDownloadLenght = new HashMap<String, Integer>();
		hmDownloadCheck = new HashMap<String, Boolean>();
		hmDownloadPause = new HashMap<String, Boolean>();
		hmLayoutPurchased = new HashMap<String, LayoutPurchased>();
		hmShelfView = new HashMap<String, View>();
		hmItemCover = new HashMap<String, Bitmap>();
		hmLoadCover = new HashMap<String, Boolean>();
		listHistory = new ArrayList<String>();
		listProductHistory = new ArrayList<String>();
		hmCheckBuy = new HashMap<String, Boolean>();
		notificationManager = null;
		isChangeSetting = false;
		isRegisDevice = false;
		isLogin = false;
		hmFragmentShelf = new HashMap<String, Fragment>();
		user = null;
		buyPackage = null;
		// Left null here, unlike the other lists in this block.
		listItemPackage = null;
		positionDrag = 0;
		changeListShelf = false;
		isDragItem = false;
		listCart = new ArrayList<ModelItemPurchased>();
		MAX_GIFT = 0;
	}

}
