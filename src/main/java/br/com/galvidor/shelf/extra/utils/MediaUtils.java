/*
 * Wraps the platform AudioManager for media playback: it registers a BroadcastReceiver's class as
 * the media-button target, builds and registers a RemoteControlClient that broadcasts media-button
 * intents to that same class, creates MediaPlayer instances, and starts the background audio
 * service for a playable. The AudioManager is read once from MainApplication's context when the
 * injected singleton is built, so that context must exist before injection.
 */
package br.com.galvidor.shelf.extra.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.content.overlays.AudioPlayable;
import br.com.galvidor.shelf.extra.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
	{
	//  INJECTED FIELDS AND CONSTRUCTORS   /////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Inject
	public MediaUtils() {}

	//  MEMBER FIELDS !!!   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	final private AudioManager _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

	//  PUBLIC METHODS   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void registerMediaButtonEventReceiver(BroadcastReceiver receiver){
		String packageString = MainApplication.getAppContext().getPackageName();
		// Only the receiver's runtime class name and this app's package are used, so the system
		// addresses the receiver by component rather than holding the instance passed in.
		ComponentName remoteComponent = new ComponentName(packageString, receiver.getClass().getName());
		_audioManager.registerMediaButtonEventReceiver(remoteComponent);
	}//## registerMediaButtonEventReceiver

	public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver){
		// Registering the media-button receiver first means callers get both registrations from
		// this one call.
		registerMediaButtonEventReceiver(receiver);
		String packageString = MainApplication.getAppContext().getPackageName();
		ComponentName remoteComponent = new ComponentName(packageString, receiver.getClass().getName());
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(remoteComponent);
		// Uses request code 0 and no flags, so repeated calls with an equal intent yield a
		// matching PendingIntent.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);
		RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
		_audioManager.registerRemoteControlClient(remoteControlClient);
		// Only play, pause and stop are advertised as supported transport keys.
		int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
		            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
		remoteControlClient.setTransportControlFlags(flags);
		return remoteControlClient;
	}//## registerRemoteControlClient

	public void unregisterRemoteControlClient(RemoteControlClient client){
		_audioManager.unregisterRemoteControlClient(client);
	}//## unregisterRemoteControlClient

	public AudioManager getAudioManager(){    return _audioManager;}//##

	/**
	 * Each call returns a new MediaPlayer that the caller owns and must release.
	 */
	public MediaPlayer getMediaPlayer(){    return new MediaPlayer();}//##

	public void startBackgroundAudioService(AudioPlayable playable, String action){
		Intent startPlayAudioIntent = new Intent(action);
		// String.valueOf turns a null uri into the text "null" instead of throwing.
		startPlayAudioIntent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
		startPlayAudioIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
		MainApplication.getAppContext().startService(startPlayAudioIntent);
	}//## startBackgroundAudioService

	//  PRIVATE AND PROTECTED METHODS   ////////////////////////////////////////////////////////////////////////////////////////////////////////

	}//@@ MediaUtils
