/*
 * Binds the progress screen to the download service. On connect it stores the service taken from
 * the local binder and sends it message code 5 carrying the dialog's reply messenger. On
 * disconnect it clears the reference.
 */
package com.oa.wikimapia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

class MessengerConnection implements ServiceConnection
{

	final TwoProgressDialogNew dialog;

	MessengerConnection(TwoProgressDialogNew dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder)
	{
		// The cast works only when the service runs in the same process and returns a
		// DownloadBinder.
		DownloadBinder binder = (DownloadBinder)iBinder;
		dialog.service = binder.getService();

		try
		{
			// Registers this dialog's messenger with the service
			Message msg = Message.obtain(null, 5);
			msg.replyTo = dialog.replyMessenger;
			// A RemoteException is ignored, which leaves the service stored but without the reply
			// messenger.
			dialog.service.messenger.send(msg);
        }
		catch (RemoteException e)
		{
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		dialog.service = null;
	}

}
