package com.bellavio.tvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.bellavio.tvb.Ivona.RunIvona;
import com.bellavio.tvb.ServiceTTS.RemoteServiceTTS;
import com.bellavio.tvb.TTSService.CommunicateServiceTTS;
import com.bellavio.tvb.TTSService.OnHandleCompleteTextToSpeech;
import com.ivosoftware.jivonatts.JIvonaVoice;
import com.norvetro.classbook.app.service.ServiceConnectionTextToSpeech;
import com.norvetro.classbook.app.service.ServiceTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Text to speech: the reader's local service, the remote AIDL service with its client, the Ivona engine path. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechJobTest {

	@Test
	public void localRemoteAndIvonaSpeech() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the local service, bound as ActivityMain binds it (the host hands over the created service's binder)
		Intent local = new Intent(app, ServiceTextToSpeech.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(local, new ComponentName(app, ServiceTextToSpeech.class),
				Robolectric.buildService(ServiceTextToSpeech.class, local).create().get().onBind(local));
		ServiceConnectionTextToSpeech connection = new ServiceConnectionTextToSpeech(app);
		app.bindService(local, connection, Context.BIND_AUTO_CREATE);
		idle();
		TextToSpeech engine = connection.getService().getTTSGoogleSDK().getmTextToSpeech();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.UK, shadowOf(engine).getCurrentLanguage());

		// the remote service, reached by its action, through the app's client
		Intent remote = new Intent("com.cydara.dictionary.TextToSpeechIvona1").setPackage(app.getPackageName());
		RemoteServiceTTS service = Robolectric.buildService(RemoteServiceTTS.class, remote).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(remote, new ComponentName(app, RemoteServiceTTS.class),
				service.onBind(remote));
		CommunicateServiceTTS client = new CommunicateServiceTTS(app);
		final List<Boolean> told = new ArrayList<Boolean>();
		client.registerCompleteTTS(new OnHandleCompleteTextToSpeech() {
			@Override
			public void onHandleComplete(boolean isFinish) {
				told.add(isFinish);
			}

			@Override
			public void onHandleStartService() {
			}
		});
		client.connect();
		idle();
		client.speak("Xin chào");
		TextToSpeech remoteEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("Xin chào", shadowOf(remoteEngine).getLastSpokenText());
		assertTrue(client.isRunning());
		// the speech ends by itself: the client is told, and speaks the next one
		idle();
		assertEquals(Arrays.asList(true), told);
		assertFalse(client.isRunning());
		client.speak("Chào các em");
		assertTrue(client.isRunning());
		client.stop();
		assertEquals(Arrays.asList(true, false), told);
		assertFalse(client.isRunning());
		// a new speech after a stop (off the test's thread: a service that waits for ever fails the test)
		Thread again = new Thread(() -> client.speak("Tạm biệt"));
		again.setDaemon(true);
		again.start();
		again.join(5000);
		assertFalse(again.isAlive());
		assertEquals(Arrays.asList("Xin chào", "Chào các em", "Tạm biệt"), shadowOf(remoteEngine).getSpokenTextList());
		client.disconnect();

		// the Ivona path: the stand-in engine's speech streamed to an audio track, to its end or stopped
		final List<String> ends = new ArrayList<String>();
		RunIvona.onCompleteTTS report = new RunIvona.onCompleteTTS() {
			@Override
			public void setStatusCompleteTTS() {
				ends.add("complete");
			}

			@Override
			public void setStatusStopTTS() {
				ends.add("stop");
			}
		};
		JIvonaVoice voice = new JIvonaVoice();
		AudioTrack track = track(voice);
		RunIvona ivona = new RunIvona(voice, track, "Xin chào các em");
		ivona.setOnCompleteTTS(report);
		ivona.speaking();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		RunIvona stopped = new RunIvona(voice, track(voice), "Xin chào các em");
		stopped.setOnCompleteTTS(report);
		stopped.setFlag(true);
		stopped.speaking();
		assertEquals(Arrays.asList("complete", "stop"), ends);
	}

	private static AudioTrack track(JIvonaVoice voice) {
		return new AudioTrack(AudioManager.STREAM_MUSIC, voice.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
