/*
 * A broadcast receiver whose onReceive takes each delivered intent and does nothing with it.
 */
package galvetor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
