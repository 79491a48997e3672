/*
 * Scans QR codes and turns a scanned "id|code" text into a purchase-and-download flow for a book;
 * any other text is handed to a web search. handleResult sets isBuying, then buyBook either reuses
 * a local database item or, once a login token exists, runs GetBookInfoTask, which picks
 * downloadBook or a price dialog that chains CheckFundTask, PayTask and downloadBook. downloadBook
 * reaches startDownload directly or through AddToShelfTask, which first stores the item on the
 * default shelf. The tasks share mItemPurchased, mCheckBuyProduct, isBuying and one progress
 * dialog, and cancelBuy resets the flag and resumes scanning after a refusal or failure. With no
 * stored token, ActivityLogin is started and a "scan_barcode" broadcast later resumes the flow
 * with the saved bookId and bookCode.
 */
package com.norvetro.classbook.app;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.component.DialogReport;
import com.norvetro.classbook.app.database.DatabaseHelper;
import com.norvetro.classbook.app.model.ModelItem;
import com.norvetro.classbook.app.model.ModelItemPurchased;
import com.norvetro.classbook.app.model.ModelShelf;
import com.norvetro.classbook.app.model.QrCodeCheckBuyProduct;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;
import com.norvetro.classbook.app.util.StringU;
import com.google.zxing.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityQRCode extends AppCompatActivity implements ZXingScannerView.ResultHandler {
  private ZXingScannerView mScannerView;
  private ProgressDialog progressDialog;
  private DatabaseHelper db;
  private Context mContext;
  private SharedPreferences preferences;
  /**
   * The product being handled; set by buyBook from the local database or by GetBookInfoTask from
   * the server, and read by downloadBook, isDownloadedProduct, startDownload, PayTask and
   * AddToShelfTask, so it must be set before downloadBook runs.
   */
  private ModelItemPurchased mItemPurchased;
  /**
   * Per-part purchase status from the server, set only in GetBookInfoTask; PayTask reads it to
   * choose which parts to buy.
   */
  private QrCodeCheckBuyProduct mCheckBuyProduct;
  /**
   * True from the moment a "|" code is accepted until the flow ends; it makes handleResult drop
   * further scans and stops onResume from restarting the camera mid-purchase. Cleared by
   * cancelBuy, startDownload, the top-up button and the web-search branch.
   */
  private boolean isBuying;

  /**
   * Kept in fields, not only passed as arguments, so the login broadcast can resume the purchase
   * after ActivityLogin finishes.
   */
  private String bookId;
  private String bookCode;


  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.t_activity_qr_code);
    mContext = this;

    ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
    // Anonymous subclass whose only change is drawing CustomViewFinderView instead of the
    // library's default frame.
    mScannerView = new ZXingScannerView(this) {
      @Override
      protected IViewFinder createViewFinderView(Context context) {
        return new CustomViewFinderView(context);
      }
    };
    contentFrame.addView(mScannerView);
    db = new DatabaseHelper(this);
    // Preferences named after the app; the "token" and "username" keys read later decide login
    // state and are sent to the server.
    preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    // The same action string is used for the broadcasts this activity sends (load_user_info,
    // back_to_shelf, add_shelf), so it also hears its own broadcasts; the receiver reacts only to
    // "scan_barcode".
    IntentFilter intentFilter = new IntentFilter("com.norvetro.classbook.app");
    FunctionHelper.registerReceiver(this, loginReceiver, intentFilter);
    progressDialog = new ProgressDialog(this);
    // Not cancelable, so the user cannot hide it while a background task runs; every path that
    // ends a step dismisses it in code.
    progressDialog.setCancelable(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    mScannerView.setResultHandler(this);
    // If a purchase is in progress (for example on return from the login screen), the camera stays
    // off until cancelBuy restarts it.
    if(!isBuying) mScannerView.startCamera();
  }

  @Override
  public void onPause() {
    super.onPause();
    mScannerView.stopCamera();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(loginReceiver);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any cancelled result, whatever the request code, aborts the flow; a successful login is
    // instead continued by the receiver below.
    if (resultCode == RESULT_CANCELED) {
      cancelBuy();
    }
  }

  private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getExtras().containsKey("action")) {
        // Resumes the purchase with the bookId and bookCode stored by handleResult before
        // ActivityLogin was opened.
        if (intent.getExtras().getString("action").equals("scan_barcode")) {
          buyBookAfterLogin(bookId, bookCode);
        }
      }
    }
  };

  @Override
  public void handleResult(Result result) {
    // Drops scans that arrive while a purchase is already running.
    if (isBuying) return;
    if (result != null && result.getText() != null) {
      isBuying = true;
      if (result.getText().contains("|")) {
        // The -1 limit keeps trailing empty strings, so "12|" gives bookId "12" and bookCode "";
        // for "12|AB|x" only "12" and "AB" are used.
        String[] arr = result.getText().split("\\|", -1);
        bookId = arr[0];
        bookCode = arr[1];
        buyBook(bookId, bookCode);
      } else {
        // Plain text, not a book code: the raw text becomes a web search and scanning is unblocked
        // at once.
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, result.getText());
        startActivity(intent);
        isBuying = false;
      }
    }
  }

  private void buyBook(String bookId, String bookCode) {
    progressDialog.setMessage("Lấy thông tin sách");
    progressDialog.show();
    // A product already in the local database needs no server lookup; downloadBook(true) then
    // skips the shelf insert.
    ModelItem item = db.getItemByCode(bookCode);
    if (item != null) {
      mItemPurchased = FunctionHelper.convertItemToPurchased(item);
      downloadBook(true);
    } else {
      // buyBookAfterLogin needs the token for the purchase-status request, so without one the user
      // is sent to log in first.
      if (isLoggedIn()) {
        buyBookAfterLogin(bookId, bookCode);
      } else {
        Intent intent = new Intent(ActivityQRCode.this, ActivityLogin.class);
        intent.putExtra("action", "scan_barcode");
        startActivityForResult(intent, 10001);
      }
    }
  }

  /**
   * When the PDF is not on disk, asks whether to download; Yes broadcasts load_user_info, then
   * goes through AddToShelfTask for products not yet in the local database (isExistProduct false)
   * or straight to startDownload. When the PDF exists, no dialog is shown and startDownload opens
   * it.
   */
  private void downloadBook(final boolean isExistProduct) {
    progressDialog.dismiss();
    if(!isDownloadedProduct()){
      final DialogConfirm dialogConfirm = new DialogConfirm(this, "Bạn đã mua sách. Bạn có muốn tải không?", getString(R.string.report), false);
      dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialogConfirm.dismiss();
          Intent intent = new Intent();
          intent.setAction("com.norvetro.classbook.app");
          intent.putExtra("action", "load_user_info");
          sendBroadcast(intent);
          if (!isExistProduct) {
            new AddToShelfTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          }else{
            startDownload();
          }
        }
      });
      setBtNoClickListener(dialogConfirm);
      dialogConfirm.show();
    }else{
      startDownload();
    }
  }

  private void buyBookAfterLogin(String bookId, String bookCode) {
    // GetBookInfoTask reads only its first parameter, so bookCode is passed but not used there.
    new GetBookInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookId, bookCode);
  }

  /**
   * @return true if user logged in, other if user not logged in
   */
  private boolean isLoggedIn() {
    // A missing token reads as "", so both a missing and an empty token count as logged out.
    if (preferences.getString("token", "").equals("")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * @return true if user bought this book, other if user have not bought this book
   */
  private boolean checkBoughtBook(QrCodeCheckBuyProduct checkBuyProduct) {
    if (checkBuyProduct == null) return false;
    // Owning any one part counts as bought; null flags count as not owned. Example: product false,
    // quiz null, media true gives true.
    if ((checkBuyProduct.isBuy_product() != null && checkBuyProduct.isBuy_product())
        || (checkBuyProduct.isBuy_quiz() != null && checkBuyProduct.isBuy_quiz())
        || (checkBuyProduct.isBuy_media() != null && checkBuyProduct.isBuy_media())) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Lists and totals only the parts whose flag is explicitly false; null flags are skipped, and
   * parts priced at 0 or less are shown as free but their price is still added. Example: pdf false
   * at 50000, media true, quiz false at 0 gives a PDF line, a free quiz line and a total of 50000,
   * which Yes hands to CheckFundTask.
   */
  private void calculatePriceNeedToBuy(QrCodeCheckBuyProduct checkBuyProduct) {
    if (checkBuyProduct == null) return;
    String detail = "";
    long price_need_to_buy = 0;
    if (checkBuyProduct.isBuy_product() != null && !checkBuyProduct.isBuy_product()) {
      if (checkBuyProduct.getPrice_pdf() > 0) {
        detail = detail + "" + "\n- File sách PDF: " + FunctionHelper.price2str(checkBuyProduct.getPrice_pdf() + "");
      }else{
        detail = detail + "" + "\n- File sách PDF: Miễn phí";
      }
      price_need_to_buy += checkBuyProduct.getPrice_pdf();
    }
    if (checkBuyProduct.isBuy_media() != null && !checkBuyProduct.isBuy_media()){
      detail = detail + "\n- File dữ liệu mở rộng: ";
      if (checkBuyProduct.getPrice_media() > 0){
        detail = detail + FunctionHelper.price2str(checkBuyProduct.getPrice_media() + "");
      }else{
        detail = detail + "Miễn phí";
      }
      price_need_to_buy += checkBuyProduct.getPrice_media();
    }
    if (checkBuyProduct.isBuy_quiz() != null && !checkBuyProduct.isBuy_quiz()) {
      if (checkBuyProduct.getPrice_quiz() > 0) {
        detail = detail + "\n- File bài tập trắc nghiệm: " + FunctionHelper.price2str(checkBuyProduct.getPrice_quiz() + "");
      }else{
        detail = detail + "\n- File bài tập trắc nghiệm: Miễn phí";
      }
      price_need_to_buy += checkBuyProduct.getPrice_quiz();
    }

    String message = "Bạn có muốn mua cuốn sách này với giá " + FunctionHelper.price2str(price_need_to_buy + "") + "? Bao gồm:" + detail;
    progressDialog.dismiss();
    final DialogConfirm dialogConfirm = new DialogConfirm(this, message, getString(R.string.report), false);
    // Final copy so the anonymous click listener can capture the total.
    final long finalPrice_need_to_buy = price_need_to_buy;
    dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogConfirm.dismiss();
        new CheckFundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalPrice_need_to_buy);
      }
    });
    setBtNoClickListener(dialogConfirm);
    dialogConfirm.show();
  }


  /**
   * Runs both requests one after the other on a worker thread with bookId; each helper returns
   * null on any exception, so both results must be non-null before the flow goes on. Already
   * bought leads to downloadBook(false), which adds the item to the shelf; otherwise the price
   * dialog is shown.
   */
  class GetBookInfoTask extends AsyncTask<String, Void, Pair<ModelItemPurchased, QrCodeCheckBuyProduct>> {
    @Override
    protected Pair<ModelItemPurchased, QrCodeCheckBuyProduct> doInBackground(String... params) {
      return new Pair<>(getBookInfo(params[0]), qrCodeCheckBuyProduct(params[0]));
    }

    @Override
    protected void onPostExecute(Pair<ModelItemPurchased, QrCodeCheckBuyProduct> result) {
      super.onPostExecute(result);
      if (result.first != null && result.second != null) {
        mItemPurchased = result.first;
        mCheckBuyProduct = result.second;
        if (checkBoughtBook(mCheckBuyProduct)) {
          downloadBook(false);
        } else {
          calculatePriceNeedToBuy(mCheckBuyProduct);
        }
      } else {
        Toast.makeText(mContext, "Lấy thông tin sách lỗi. Vui lòng thử lại", Toast.LENGTH_LONG).show();
        cancelBuy();
      }
    }
  }

  /**
   * Maps the "product" object of the info response onto a ModelItemPurchased; any missing required
   * key throws JSONException and yields null.
   */
  private ModelItemPurchased getBookInfo(String bookId) {
    JSONParser jParser = new JSONParser();
    try {
      ModelItemPurchased modelItemPurchased = new ModelItemPurchased();
      String json = jParser.getJSONFromUrl("http://app.textbooks.example/cbs20/product/getinfo.json/" + bookId, "get", null);
      JSONObject jsonProduct = new JSONObject(json).getJSONObject("product");
      modelItemPurchased.setCode(jsonProduct.getString("product_code"));
      modelItemPurchased.setPublisher(jsonProduct.getString("publisher_name"));
      modelItemPurchased.setId(jsonProduct.getString("id"));
      modelItemPurchased.setCover(jsonProduct.getString("product_thumb"));
      // category_type is matched without case; "book", "epub" and "html" are kept, and any other
      // value becomes "app".
      if (jsonProduct.getString("category_type").toLowerCase().equals("book")) {
        modelItemPurchased.setType("book");
      } else if (jsonProduct.getString("category_type").toLowerCase().equals("epub")) {
        modelItemPurchased.setType("epub");
      } else if (jsonProduct.getString("category_type").toLowerCase().equals("html")) {
        modelItemPurchased.setType("html");
      } else {
        modelItemPurchased.setType("app");
      }
      modelItemPurchased.setSeller(jsonProduct.getString("seller"));
      modelItemPurchased.setProduct_price(jsonProduct.getString("product_price"));
      modelItemPurchased.setCategory(jsonProduct.getString("category_name"));
      modelItemPurchased.setTitle(jsonProduct.getString("product_title"));
      modelItemPurchased.setCover_price(jsonProduct.getInt("cover_price"));
      JSONArray creators = jsonProduct.getJSONArray("creator_name");
      String creator = "";
      // Joins the creator names with ", ", e.g. ["A", "B"] becomes "A, B"; an empty array gives
      // "".
      for (int i = 0; i < creators.length(); i++) {
        if (i != 0) {
          creator = creator + ", ";
        }
        creator = creator + creators.getString(i);
      }
      modelItemPurchased.setCreator(creator);
      modelItemPurchased.setDescription(jsonProduct.getString("product_description"));
      modelItemPurchased.setPublishedTime(jsonProduct.getString("product_time"));
      modelItemPurchased.setVersion(jsonProduct.getString("version"));
      // These keys are optional; booleans are stored as 1 or 0, and absent keys leave the model's
      // fields unset.
      if (jsonProduct.has("has_media")) {
        if (jsonProduct.getBoolean("has_media")) {
          modelItemPurchased.setHas_media(1);
        } else {
          modelItemPurchased.setHas_media(0);
        }
      }
      if (jsonProduct.has("has_quiz")) {
        if (jsonProduct.getBoolean("has_quiz")) {
          modelItemPurchased.setHas_quiz(1);
        } else {
          modelItemPurchased.setHas_quiz(0);
        }
      }
      if (jsonProduct.has("media_price")) {
        modelItemPurchased.setPrice_media(jsonProduct.getInt("media_price"));
      }
      if (jsonProduct.has("quiz_price")) {
        modelItemPurchased.setPrice_quiz(jsonProduct.getInt("quiz_price"));
      }

      return modelItemPurchased;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Asks the server which parts the token's user owns and what each costs; any parse error yields
   * null.
   */
  private QrCodeCheckBuyProduct qrCodeCheckBuyProduct(String bookId) {
    JSONParser jParser = new JSONParser();
    try {
      QrCodeCheckBuyProduct qrCodeCheckBuyProduct = new QrCodeCheckBuyProduct();
      String json = jParser.getJSONFromUrl("http://app.textbooks.example/cbw/default/qrcode_check_buy_product.json?product_id="
          + bookId + "&token=" + preferences.getString("token", ""), "get", null);
      JSONObject jsonObject = new JSONObject(json);
      qrCodeCheckBuyProduct.setMess(jsonObject.getString("mess"));
      qrCodeCheckBuyProduct.setPrice_media(jsonObject.getLong("price_media"));
      qrCodeCheckBuyProduct.setPrice_quiz(jsonObject.getLong("price_quiz"));
      qrCodeCheckBuyProduct.setPrice_pdf(jsonObject.getLong("price_pdf"));
      // JSONObject.isNull is true for both a missing key and JSON null, so in either case the
      // setter is skipped, which checkBoughtBook and calculatePriceNeedToBuy treat as neither
      // owned nor to be bought.
      if (!jsonObject.isNull("is_buy_media")) {
        qrCodeCheckBuyProduct.setBuy_media(jsonObject.getBoolean("is_buy_media"));
      }
      if (!jsonObject.isNull("is_buy_product")) {
        qrCodeCheckBuyProduct.setBuy_product(jsonObject.getBoolean("is_buy_product"));
      }
      if (!jsonObject.isNull("is_buy_quiz")) {
        qrCodeCheckBuyProduct.setBuy_quiz(jsonObject.getBoolean("is_buy_quiz"));
      }
      qrCodeCheckBuyProduct.setStatus_code(jsonObject.getInt("status_code"));

      return qrCodeCheckBuyProduct;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Ends the flow: clears isBuying and broadcasts back_to_shelf, then either registers and starts
   * a download or, when the PDF already exists, opens the item.
   */
  private void startDownload() {
    isBuying = false;
    Intent intent = new Intent();
    intent.setAction("com.norvetro.classbook.app");
    intent.putExtra("action", "back_to_shelf");
    mContext.sendBroadcast(intent);
    // Built the same way as in AddToShelfTask, so the download is recorded under the shelf key the
    // item was added to.
    String shelfDefault = StringU.toUrlFriendly(getString(R.string.shelf_default).toUpperCase());
    if(!isDownloadedProduct()) {
      Toast.makeText(mContext, "Bắt đầu tải", Toast.LENGTH_LONG).show();
      // Download-tracking entries are keyed by product code; totals for "<code>_pdf" and
      // "<code>_zip" start at 0 before FunctionHelper.startDownload.
      CacheValueManager.getInstance().hmDownloadItem.put(mItemPurchased.getCode(), shelfDefault);
      CacheValueManager.getInstance().hmDownloadCheck.put(mItemPurchased.getCode(), true);
      CacheValueManager.getInstance().hmDownloadPause.put(mItemPurchased.getCode(), true);
      CacheValueManager.getInstance().listPurchasedDownload.add(mItemPurchased);
      CacheValueManager.getInstance().hmDownloadTotal.put(mItemPurchased.getCode() + "_pdf", 0);
      CacheValueManager.getInstance().hmDownloadTotal.put(mItemPurchased.getCode() + "_zip", 0);
      FunctionHelper.startDownload(mContext, mItemPurchased);
    }else{
      FunctionHelper.openItem(FunctionHelper.convertPurchasedToItem(mItemPurchased), this);
    }
  }

  private boolean isDownloadedProduct() {
    // Downloaded means the file <code>/<code>.pdf exists under the Classbook folder, e.g.
    // Classbook/ABC/ABC.pdf for code "ABC"; mItemPurchased must be non-null.
    File fpdf = new File("/sdcard/Classbook/" + mItemPurchased.getCode() + "/" + mItemPurchased.getCode() + ".pdf");
    if(fpdf.exists()){
      return true;
    }else{
      return false;
    }
  }

  /**
   * Shared No handler for the download, price and top-up dialogs: each refusal ends in cancelBuy.
   */
  private void setBtNoClickListener(final DialogConfirm dialogConfirm) {
    dialogConfirm.btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialogConfirm.dismiss();
        cancelBuy();
      }
    });
  }

  private void cancelBuy() {
    progressDialog.dismiss();
    isBuying = false;
    // Restarts the camera and re-arms the preview with this activity as handler so the next scan
    // reaches handleResult.
    mScannerView.startCamera();
    mScannerView.resumeCameraPreview(this);
  }

  /**
   * Viewfinder with a square frame and the app's orange laser color.
   */
  private static class CustomViewFinderView extends ViewFinderView {
    public final Paint PAINT = new Paint();
    public static final int TRADE_MARK_TEXT_SIZE_SP = 40;

    public CustomViewFinderView(Context context) {
      super(context);
      init();
    }

    public CustomViewFinderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
    }

    private void init() {
      PAINT.setColor(Color.WHITE);
      PAINT.setAntiAlias(true);
      // Converts 40 sp to pixels with the display's scaled density, e.g. a scale of 2.0 gives 80
      // px.
      float textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
          TRADE_MARK_TEXT_SIZE_SP, getResources().getDisplayMetrics());
      PAINT.setTextSize(textPixelSize);
      setSquareViewFinder(true);
      setLaserColor(ContextCompat.getColor(getContext(), R.color.main_orange));
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
    }
  }

  /**
   * Asks the server whether the account can cover the total passed as price[0]; true continues to
   * PayTask.
   */
  private class CheckFundTask extends AsyncTask<Long, String, Boolean> {
    String err_code = "";

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage("Kiểm tra tài khoản");
      progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Long... price) {
      JSONParser jParser = new JSONParser();
      try {
        String json = jParser.getJSONFromUrl("http://app.textbooks.example/cbs20/users/check_valid_fund.json/"
            + preferences.getString("token", "") + "/" + price[0], "get", null);
        JSONObject res = new JSONObject(json);

        // When "result" is false the reason code is kept; if "code" is missing, getString throws
        // before err_code is set, so it stays "" and is handled like a connection failure.
        boolean success = res.getBoolean("result");
        if (!success) {
          err_code = res.getString("code");
        }
        return success;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
      super.onPostExecute(aBoolean);
      if (aBoolean) {
        new PayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
        // FUND_INVALID offers a top-up page opened in the browser with the URL-encoded username
        // and the token; Yes clears isBuying so onResume restarts the camera on return.
        if (err_code.equals("FUND_INVALID")) {
          progressDialog.dismiss();
          final DialogConfirm dialogConfirm = new DialogConfirm(mContext, "Tài khoản của bạn không đủ. Bạn có muốn nạp thêm không?", getString(R.string.report), false);
          dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              isBuying = false;
              dialogConfirm.dismiss();
              Intent i = new Intent(
                  Intent.ACTION_VIEW, Uri.parse("http://app.textbooks.example/nganluong?username="
                  + Uri.encode(preferences.getString("username", "")) + "&usertoken=" + preferences.getString("token", "") + "&autologin=true"));
              startActivity(i);
            }
          });
          setBtNoClickListener(dialogConfirm);
          dialogConfirm.show();
        } else if (err_code.equals("")) {
          cancelBuy();
          new DialogReport(mContext, getString(R.string.err_connection), "Thông báo").show();
        }
      }
    }
  }

  private class PayTask extends AsyncTask<String, String, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Only the message changes; the dialog is still showing from CheckFundTask.
      progressDialog.setMessage("Đang thanh toán");
    }

    @Override
    protected Boolean doInBackground(String... a) {
      try {
        JSONParser jParser = new JSONParser();
        // Each part with an explicit false flag is bought by its own request: PDF with a trailing
        // "/false", media with "/true", quiz through the "Exer" path.
        if (mCheckBuyProduct.isBuy_product() != null && !mCheckBuyProduct.isBuy_product()) {
          jParser.getJSONFromUrl("http://app.textbooks.example/cbs20/product/buy_product_divide.json/"
              + mItemPurchased.getCode() + "/WEB.MOBILE/" + preferences.getString("token", "")
              + "/false", "get", null);
        }
        if (mCheckBuyProduct.isBuy_media() != null && !mCheckBuyProduct.isBuy_media()) {
          jParser.getJSONFromUrl("http://app.textbooks.example/cbs20/product/buy_product_divide.json/"
              + mItemPurchased.getCode() + "/WEB.MOBILE/" + preferences.getString("token", "")
              + "/true", "get", null);
        }

        if (mCheckBuyProduct.isBuy_quiz() != null && !mCheckBuyProduct.isBuy_quiz()) {
          jParser.getJSONFromUrl("http://app.textbooks.example/cbs20/product/buy_product_divide.json/Exer/"
              + mItemPurchased.getCode() + "/WEB.MOBILE/" + preferences.getString("token", "") + "/true", "get", null);
        }

        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      Toast.makeText(mContext, "Thanh toán thành công", Toast.LENGTH_LONG).show();
      // Continues to the download question; with isExistProduct false, Yes runs AddToShelfTask
      // before startDownload.
      downloadBook(false);
    }
  }


  /**
   * Adds the purchased product to the local database and default shelf if missing, saves its cover
   * image, then hands over to startDownload.
   */
  private class AddToShelfTask extends AsyncTask<String, String, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage("Lấy thông tin sản phẩm");
      progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... a) {
      try {
        String shelfDefault = StringU.toUrlFriendly(getString(R.string.shelf_default).toUpperCase());
        if (!db.checkItemInDB(mItemPurchased.getCode())) {
          // Media flags are zeroed before the insert, whatever the server reported.
          mItemPurchased.setHas_media(0);
          mItemPurchased.setBuy_media(0);
          db.addNewItem(FunctionHelper.convertPurchasedToItem(mItemPurchased), shelfDefault, mContext);

          // Cover errors are caught here, so a failed image download does not undo the database
          // insert or stop the shelf step.
          try {
            File f1 = new File("/sdcard/Classbook/" + mItemPurchased.getCode() + "//book_config/cover.clsbi21");
            if (!f1.exists()) {
              URL url = new URL(mItemPurchased.getCover());
              HttpURLConnection conn = (HttpURLConnection) url.openConnection();
              InputStream is = null;
              OutputStream output = null;
              try {
                conn.connect();
                is = conn.getInputStream();
                if (!f1.exists()) {
                  try {
                    // Parent folders and the empty file are created before FileOutputStream opens
                    // it.
                    File dir2 = new File(f1.getParent());
                    dir2.mkdirs();
                    f1.createNewFile();
                  } catch (Exception f) {
                    f.printStackTrace();
                  }
                }
                output = new FileOutputStream(f1);
                Bitmap mIcon11 = BitmapFactory.decodeStream(is);
                // PNG is lossless, so the quality value 100 has no effect on the written bytes.
                mIcon11.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
                mIcon11.recycle();
              } finally {
                // Runs even if decoding or writing fails, closing both streams and the connection.
                FunctionHelper.closeQuietly(output);
                FunctionHelper.closeQuietly(is);
                conn.disconnect();
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // The add_shelf broadcast is sent only when insertNewShelf returns true.
        if (db.insertNewShelf(new ModelShelf(getString(R.string.shelf_default)))) {
          Intent intent = new Intent();
          intent.setAction("com.norvetro.classbook.app");
          intent.putExtra("action", "add_shelf");
          intent.putExtra("value", getString(R.string.shelf_default));
          intent.putExtra("insert", false);
          mContext.sendBroadcast(intent);
        }

        return true;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // Called whatever doInBackground returned, so the flow always reaches startDownload.
      startDownload();
    }
  }


}
