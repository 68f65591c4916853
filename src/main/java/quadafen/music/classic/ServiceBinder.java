package quadafen.music.classic;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of the local services; a bound client casts getService() to the service it bound.
 */
final class ServiceBinder extends Binder
{
	private final Service service;

	ServiceBinder(Service service)
	{
		this.service = service;
	}

	/**
	 * The caller must cast to the class it bound; any other cast throws ClassCastException.
	 */
	Service getService()
	{
		return service;
	}
}
