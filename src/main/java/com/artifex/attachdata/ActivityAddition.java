/*
 * Shows one piece of extra book content, an image or a note, on a full-screen page with a title, a
 * description and a zoomable WebView. onCreate reads the type, data, title, description, scale and
 * load mode from the launching intent's extras and sets the header text from the type. It then
 * either renders the data string directly as HTML, or treats it as an entry path inside the
 * current book's zip and loads that entry through loadHtmlFromStream. The back arrow and the Back
 * key both go through shutdown, so the exit animation is the same either way.
 */
package com.artifex.attachdata;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.util.FunctionHelper;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class ActivityAddition extends Activity {

	String addType;
	String addDataSource;
	String addTitle;
	String addDescription;
	private String load;
	private int scale;
	private ImageView ivBack;
	private TextView tvHeader;
	private TextView tvTitle;
	private TextView tvDescription;
	private WebView wvAddition;
	
	private final String TAG = "ActivityAddition"; // tag phục vụ lệnh debug
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.t_activity_addition);
		
		Bundle extras = getIntent().getExtras();
		addType = extras.getString("type");
		addDataSource = extras.getString("data");
		addTitle = extras.getString("title");
		addDescription = extras.getString("description");
		// Bundle.getInt gives 0 when the key is absent, and setInitialScale(0) leaves the
		// WebView's default scaling.
		scale = extras.getInt("scale");
		load = extras.getString("load");
		Log.d(TAG, "dbg: " + addType + "/" + addDataSource + "/" + addTitle + "/" + addDescription + "/" + scale + "/" + load );
		
		ivBack = (ImageView) findViewById(R.id.imgBtnBack_header);
		tvHeader = (TextView) findViewById(R.id.txtText_header);
		tvTitle = (TextView) findViewById(R.id.txt_title_addtion_data);
		tvDescription = (TextView) findViewById(R.id.txtDescription);
		wvAddition = (WebView) findViewById(R.id.wvShowData);
		
		// Any other type leaves the header text as the layout sets it.
		if (addType.equals("img")) {
			tvHeader.setText("Hình ảnh");
		}
		else if (addType.equals("wiki")) {
			tvHeader.setText("Chú thích");
		}
		
		tvTitle.setText(addTitle);
		tvDescription.setText(addDescription);
		
		
		wvAddition.getSettings().setBuiltInZoomControls(true);
		wvAddition.getSettings().setSupportZoom(true);
		wvAddition.getSettings().setDisplayZoomControls(false);
		wvAddition.getSettings().setJavaScriptEnabled(true);
		wvAddition.getSettings().setLoadsImagesAutomatically(true);
		wvAddition.getSettings().setUseWideViewPort(true);
		
		wvAddition.getSettings().setLoadWithOverviewMode(true); 

		wvAddition.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.v("AdditionActivity", "dbg load image finish");
			}
		});
		
		
		// Loading html
		if (load.equals("text")) {
			// With a null base URL, relative references in the text cannot resolve against local
			// files.
			wvAddition.loadDataWithBaseURL(null, addDataSource, "text/html", "utf-8", null);
		}
		else {
			// In zip mode only the description stays visible above the page.
			tvTitle.setVisibility(View.GONE);
			loadHtmlFromStream(addDataSource);
		}


		wvAddition.setInitialScale(scale); 
		
		
		
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				shutdown();
			}
		});
	}
	
	
	public void shutdown() {
		this.finish();
		// Called right after finish so the closing uses the slide-out animation instead of the
		// system default.
		overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out_left);
	}
	
	@Override
	public void onBackPressed() {
		shutdown();
	}
	
	
	
	/**
	 * Loads html from stream.
	 *
	 * @param filePath the file path
	 */
	public void loadHtmlFromStream(String filePath) {
		ZipInputStream zipInputStream = null;
		try {
			// Open zip file
			String zipFilePath = MuPDFActivity.getCurrentPath() + File.separator + MuPDFActivity.getCurrentBookID() + ".zip";
			ZipFile zipFile = new ZipFile(new File(zipFilePath));
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			}
			
			// Get file HTML in zip file
			FileHeader fileHeaderFI = zipFile.getFileHeader(addDataSource);
			zipInputStream = zipFile.getInputStream(fileHeaderFI);
			
			// For "html/page1.htm" this gives "page1", so filesDir is "page1_files". A path with
			// no '.' after its last '/' makes substring throw, which the catch below absorbs.
			String tempString = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
			String filesDir = tempString + "_files";

			char[] charLenght = new char[1024];
			StringBuffer strBuffer = new StringBuffer();

			Reader fr = new InputStreamReader(zipInputStream, "utf-8");

			int cc = 0;
			// read returns -1 at end of stream, so the loop stops there.
			while ((cc = fr.read(charLenght)) > 0) {
				strBuffer.append(charLenght, 0, cc);
			}

			fr.close();
			String strData = strBuffer.toString();
			
			// Point image and media references at the extracted book files
			strData = strData.replace(".jpg", ".clsbi21");
			strData = strData.replace(".png", ".clsbi20");
			strData = strData.replaceAll(filesDir, "file://" + MuPDFActivity.getCurrentPath() + "/media/html/" + filesDir);

			wvAddition.loadDataWithBaseURL(null, strData, "text/html", "utf-8", null);
			
			System.runFinalization();
			System.gc();
			
		} catch (Exception e) {
		} finally {
			// Runs on both success and failure, so the zip stream is released even when reading
			// throws.
			FunctionHelper.closeQuietly(zipInputStream);
		}
	}
	
}
