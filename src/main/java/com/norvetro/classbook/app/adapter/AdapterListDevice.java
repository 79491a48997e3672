/*
 * Feeds a device list view whose first row is a header built in the constructor, and lets the user
 * delete or rename the other rows. The constructor also sets the shared
 * CacheValueManager.isRegisDevice flag according to whether this device's serial, from
 * FunctionHelper.getSerial, appears in the list. A delete tap opens a confirm dialog whose yes
 * button starts AnsDeleteDevice. On success that task removes the row, recomputes the same flag,
 * refreshes the list and broadcasts the removed serial.
 */
package com.norvetro.classbook.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvetro.classbook.app.FragmentInfo;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.app.component.DialogChangeDeviceName;
import com.norvetro.classbook.app.component.DialogConfirm;
import com.norvetro.classbook.app.model.ModelDeviceItem;
import com.norvetro.classbook.app.util.CacheValueManager;
import com.norvetro.classbook.app.util.CommonDefine;
import com.norvetro.classbook.app.util.ConnectionDetector;
import com.norvetro.classbook.app.util.FunctionHelper;
import com.norvetro.classbook.app.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdapterListDevice extends BaseAdapter implements CommonDefine {

	private LayoutInflater inflater = null;
	private Context context;
	private List<ModelDeviceItem> listDevice;
	private FragmentInfo fragInfo;
	
	private DialogConfirm dialogConfirm;
	private SharedPreferences _preferences;
	
	public AdapterListDevice(Context ct, List<ModelDeviceItem> list) {
		// The caller's items are copied behind a header item only when the list is non-empty. An
		// empty list is kept as given, so getCount returns 0 and no header is shown.
		if (list.size() > 0) {
			// first row is the table header
			List<ModelDeviceItem> listTemp = new ArrayList<ModelDeviceItem>();
			ModelDeviceItem itemTemp = new ModelDeviceItem("Mã thiết bị", "Tên thiết bị");
			listTemp.add(itemTemp);
			
			for (ModelDeviceItem item : list) {
				listTemp.add(item);
			}
			listDevice = listTemp;
			
			// The preferences are opened under the app_name string and hold the username and token
			// that AnsDeleteDevice sends. The context must be an Activity because of the cast.
			_preferences = ((Activity) ct).getSharedPreferences(
					ct.getString(R.string.app_name), Context.MODE_PRIVATE);
		} else {
			listDevice = list;
		}
		
		context = ct;
		
		// Any exception in this block is only logged, so construction still completes with
		// whichever fields were set before the failure.
		try {
			
			// inflater belongs to this adapter instance and its activity.
			inflater = ((Activity)ct).getLayoutInflater();
			dialogConfirm = new DialogConfirm(ct,
					"Bạn có muốn xóa thiết bị này khỏi tài khoản?", "Xóa thiết bị", false);
			
			String deviceSerial = FunctionHelper.getSerial();

			// The flag is reset before the scan so an earlier result does not carry over. The scan
			// walks the caller's list, not the copy with the header, and ignores case, so a serial
			// "abc1" matches an item "ABC1".
			CacheValueManager.getInstance().isRegisDevice = false;
			for (ModelDeviceItem item : list) {
				if (item.getDeviceSerial().equalsIgnoreCase(deviceSerial)) {
					CacheValueManager.getInstance().isRegisDevice = true;
					break;
				}
			}
			
			
		} catch (Exception ex) {
			Log.d("BOOKSHELF", "Create Adapter List device error: " + ex.getMessage());
		}
	}
	
	public void setFragInfo(FragmentInfo frag) {
		fragInfo = frag;
	}
	
	@Override
	public int getCount() {
		return listDevice.size();
	}

	@Override
	public ModelDeviceItem getItem(int position) {
		return listDevice.get(position);
	}

	/**
	 * Every row reports id 0, and hasStableIds keeps BaseAdapter's default of false.
	 */
	@Override
	public long getItemId(int id) {
		return 0;
	}

	/**
	 * Caches a row's child views so that a recycled row skips findViewById; it is stored as the
	 * row view's tag.
	 */
	public class Holder {
		TextView tv_record_title;
		TextView tv_delete;
		TextView tv_edit;
		TextView tv_device_name;
		LinearLayout rl_row;
		RelativeLayout layoutBottom;
		ImageView iv_delete;
		ImageView iv_change_name;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.p_row_category, null);
			Holder holder = new Holder();
			holder.tv_record_title = (TextView) convertView
					.findViewById(R.id.tv_record_title);
			holder.rl_row = (LinearLayout) convertView
					.findViewById(R.id.rl_row);
			holder.tv_device_name = (TextView) convertView
					.findViewById(R.id.tv_device_name);
			holder.iv_change_name = (ImageView) convertView.findViewById(R.id.iv_change_device_name);

			holder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
			
			holder.tv_delete = (TextView) convertView
					.findViewById(R.id.tv_delete);
			holder.tv_edit = (TextView) convertView.findViewById(R.id.tv_edit);
			holder.layoutBottom = (RelativeLayout) convertView.findViewById(R.id.layout_bottom);
			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();
			// Rows are recycled between header and data positions, so each branch sets the
			// visibility of every view the other branch changes. Row 0 shows bold column labels
			// and hides the icons; other rows show the icons with normal type.
			if (position == 0) {
				holder.layoutBottom.setVisibility(View.VISIBLE);

				holder.iv_change_name.setVisibility(View.INVISIBLE);
				holder.iv_delete.setVisibility(View.INVISIBLE);

				holder.tv_edit.setVisibility(View.VISIBLE);
				holder.tv_delete.setVisibility(View.VISIBLE);
				holder.tv_edit.setTypeface(null, Typeface.BOLD);
				holder.tv_delete.setTypeface(null, Typeface.BOLD);
				holder.tv_device_name.setTypeface(null, Typeface.BOLD);
				holder.tv_record_title.setTypeface(null, Typeface.BOLD);
			} else {
				holder.iv_change_name.setVisibility(View.VISIBLE);
				holder.iv_delete.setVisibility(View.VISIBLE);
				
				holder.tv_edit.setVisibility(View.GONE);
				holder.tv_delete.setVisibility(View.GONE);
				holder.tv_device_name.setTypeface(null, Typeface.NORMAL);
				holder.tv_record_title.setTypeface(null, Typeface.NORMAL);
				
				holder.layoutBottom.setVisibility(View.INVISIBLE);
			}

		holder.tv_record_title.setText(listDevice.get(position).getDeviceSerial());
		holder.tv_device_name.setText(listDevice.get(position).getDeviceName());
		
		// Listeners are attached only for data rows and cleared on row 0, so a header built from a
		// recycled data row keeps no delete or rename action.
		if (position > 0) {
			holder.iv_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The single confirm dialog is reused: its message and yes listener are
					// replaced on each tap, so the yes button acts on the row tapped last.
					dialogConfirm.tvMess.setText("Bạn có muốn xóa thiết bị " + listDevice.get(position).getDeviceName() + " không?");
					dialogConfirm.btnYes.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialogConfirm.dismiss();
							// The request starts only when a connection is detected; otherwise a
							// short toast is shown and the list is unchanged. THREAD_POOL_EXECUTOR
							// lets the task run alongside other AsyncTasks instead of waiting on
							// the serial executor.
							if (ConnectionDetector.isConnectingToInternet(context)) {
								new AnsDeleteDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listDevice.get(position).getDeviceSerial());
							} else {
								Toast.makeText(context, "Không có kết nối internet", Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialogConfirm.show();
				}
			});

			holder.iv_change_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new rename dialog is built for each tap and given the row's serial and
					// current name; this adapter does not change the row's name itself.
					final DialogChangeDeviceName dialog = new DialogChangeDeviceName(context);
					dialog.setDeviceSerial(listDevice.get(position).getDeviceSerial());
					dialog.setCurrName(listDevice.get(position).getDeviceName());
					dialog.show();
				}
			});
		} else {
			holder.iv_delete.setOnClickListener(null);
			holder.iv_change_name.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Sends the delete request off the main thread, then applies the result on it. mess holds the
	 * text shown on failure and serial the device to remove.
	 */
	class AnsDeleteDevice extends AsyncTask<String, String, Boolean> {
		String mess;
		Boolean sc = true;
		JSONObject jsonObj;
		String serial;
		
		@Override
		protected Boolean doInBackground(String... params) {
			serial = params[0];
			
			JSONParser jsonParser = new JSONParser();
			String url_res;
			try {
				// The request is a GET whose query carries the saved username, the device serial
				// and the saved token; a missing preference becomes an empty value.
				url_res = "https://api.bookstore.example/cbs/users/delete_device.json?username=" + _preferences.getString("username", "");
				url_res += "&" + "device_serial=" + params[0];
				url_res += "&" + "user_token=" + _preferences.getString("token", "");
				
				String jsonStr = jsonParser.getJSONFromUrl(url_res, "get", null);
				jsonObj = new JSONObject(jsonStr);
				
				// The raw response text is searched: a "CB_0011" key is checked first, then
				// "error", and that key's value becomes the message. Any other response counts as
				// success. Any exception, including a response that is not a JSON object, ends as
				// failure with the exception's message.
				if (jsonStr.contains("CB_0011")) {
					mess = jsonObj.getString("CB_0011");
					sc = false;
				} else if (jsonStr.contains("error")) {
					mess = jsonObj.getString("error");
					sc = false;
				} else {
					sc = true;
				}
			} catch (Exception ex) {
				Log.e("EROR DELETE DEVICE", ex.toString());
				sc = false;
				mess = ex.getMessage();
				ex.printStackTrace();
			}
			
			return sc;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) { 
				Toast.makeText(context, "Xóa thiết bị thành công!", Toast.LENGTH_SHORT).show();
				
				// Only the first row whose serial equals the deleted one is removed.
				for (int i = 0; i < listDevice.size(); i++) {
					if (listDevice.get(i).getDeviceSerial().equals(serial)) {
						listDevice.remove(i);
						break;
					}
				}

				// The flag is recomputed from the remaining rows using exact equals, and the
				// header row is included in the scan.
				CacheValueManager.getInstance().isRegisDevice = false;
				for (int i = 0; i <listDevice.size(); i++) {
					ModelDeviceItem item = listDevice.get(i);
					if (item.getDeviceSerial().equals(FunctionHelper.getSerial())) {
						CacheValueManager.getInstance().isRegisDevice = true;
					}
				}
				
				notifyDataSetChanged();
				
				// The intent carries action "delete_device_sc" and the serial, so receivers
				// registered for the app's action string can react to the removal.
				Intent intent = new Intent();
				intent.setAction("com.norvetro.classbook.app");
				intent.putExtra("action", "delete_device_sc");
				intent.putExtra("deviceSerial", serial);
				context.sendBroadcast(intent);
			} else {
				Toast.makeText(context, "Xóa thiết bị thất bại: " + mess, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
