/*
 * Shows three buttons and forwards each to a CommunicateServiceTTS created in onCreate with this
 * activity: Start calls connect, Send calls speak with a fixed text, and Stop calls disconnect.
 * onClick tells the buttons apart by view id and ignores any other id.
 */
package com.example.aidlexample2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.example.servicettsivona.R;
import com.bellavio.tvb.TTSService.CommunicateServiceTTS;

public class MainActivity extends Activity implements OnClickListener{
	
	/*Service TTS*/
	private CommunicateServiceTTS 	communicateServiceTTS;
	private Button 					btnSend, btnStart, btnStop;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		btnSend 	= (Button)findViewById(R.id.btnSend);
		btnStart 	= (Button)findViewById(R.id.btnStart);
		btnStop 	= (Button)findViewById(R.id.btnStop);
		
		btnSend.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		
		// Created once per activity instance, so every click uses the same CommunicateServiceTTS.
		communicateServiceTTS = new CommunicateServiceTTS(MainActivity.this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			communicateServiceTTS.speak("Hello World");
			break;
		case R.id.btnStart:
			communicateServiceTTS.connect();
			break;
		case R.id.btnStop:
			communicateServiceTTS.disconnect();
			break;
		}
	}

}
