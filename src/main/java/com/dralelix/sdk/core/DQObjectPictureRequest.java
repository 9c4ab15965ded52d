/*
 * Fetches one DQObjectPicture over HTTP and reports the decoded Drawable, or an error, to a
 * PictureRequestListener, guarded by a timeout on the main looper. Type 1 builds a GET for the
 * picture's id. Any other type leaves no request, so startRequest returns false and nothing is
 * sent. Success, failure and timeout each end in a listener call; success and failure first stop
 * the timer, so the timeout cannot fire afterwards.
 */
package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class DQObjectPictureRequest implements HttpResponseListener 
{
	PictureRequestListener listener = null;
	private DQObjectPicture picture = null;
	private HttpRequestTask request = null;
	private RequestTimer timer = null;
	private int timeoutMs;
	private int type;
	
	DQObjectPictureRequest(DQObjectPicture pict, int type, PictureRequestListener pictListener)
	{
		listener = pictListener;
		
		picture = pict;
		
		// Each request owns its own timer and timeout task, both bound to this instance and this
		// picture.
		timer = new RequestTimer(this, pict); 
		
		timeoutMs = 10000;
		
		this.type = type;
		
		switch(type)
		{
			case 0:
				request = null;				
				break;
			case 1:
				request = new HttpRequestTask(new HttpGet("http://server-api.example/api/v1/picture/" + pict.id), this);
				timeoutMs = 10000;
				break;
			default:
				request = null;
		}
	}
	
	int getType()
	{
		return type;
	}
	
	boolean startRequest()
	{
		if(request != null)
		{			
			// The timeout is posted right after the task is dispatched, so the 10000 ms count
			// starts from dispatch.
			request.execute();			
			timer.startTimer(timeoutMs);						
			return true;
		}
		
		return false;	
	}	
	
	@Override
	public void onResponse(String url, HttpResponse response)
	{								
		timer.stopTimer();
		
		try
		{		
			InputStream pictureStream = response.getEntity().getContent();
			// The source name handed to createFromStream is built from the picture id; a read
			// failure on the stream is reported to the listener as E_GENERIC by the catch below.
			Drawable drawable = Drawable.createFromStream(pictureStream, "dqobj-" + picture.id);		
			pictureStream.close();
			listener.onPictureReceived(picture, drawable);
		}
		catch(Exception e)
		{
			listener.onRequestError(picture, this, new DQError(DQError.E_GENERIC, e.getMessage()));
		}				
	}

	@Override
	public void onFailure(String url, String errorMessage)
	{		
		timer.stopTimer();
		DQError error = new DQError(DQError.E_GENERIC, errorMessage);
		listener.onRequestError(picture, this, error);
	}
	
	interface PictureRequestListener
	{
		void onPictureReceived(DQObjectPicture picture, Drawable pictureData);
		void onRequestError(DQObjectPicture picture, DQObjectPictureRequest request, DQError error);
	}		

	
	class RequestTimer
	{
		private Handler handler = null;
		private TimeoutTask timeoutTask = null;
		
		RequestTimer(DQObjectPictureRequest request, DQObjectPicture picture)
		{
			timeoutTask = new TimeoutTask(request, picture);
			// The Handler is bound to the main looper, so the timeout callback runs on the main
			// thread.
			handler = new Handler(Looper.getMainLooper()); 
		}
		
		private void postTask(Handler handler, TimeoutTask task, int delayMs)
		{
			// Removing the task before posting it keeps at most one pending timeout per timer.
			handler.removeCallbacks(task);
			handler.postDelayed(task, delayMs);
		}
		
		void startTimer(int delayMs)
		{
			postTask(handler, timeoutTask, delayMs);
		}
		
		void stopTimer()
		{
			handler.removeCallbacks(timeoutTask);
		}
		
		class TimeoutTask implements Runnable
		{
			protected final DQObjectPictureRequest owner;
			protected final DQObjectPicture picture;
			
			TimeoutTask(DQObjectPictureRequest request, DQObjectPicture picture)
			{
				this.owner = request;
				this.picture = picture;
			}

			public void run()
			{
				// request is non-null here, because the timer is started only from startRequest
				// after it has checked request. The HTTP task is cancelled before the timeout
				// error is reported.
				owner.request.cancel(true);
				if(owner.listener != null)
					owner.listener.onRequestError(picture, owner, new DQError(DQError.E_TIMEOUT, " DQObjectPictureRequest.performRequest()"));
			}
		}
	}		
}
