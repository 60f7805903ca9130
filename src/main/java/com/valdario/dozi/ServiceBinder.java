package com.valdario.dozi;

import android.os.Binder;

// the binder a service returns from onBind: hands a bound client the service itself
//
public class ServiceBinder<T> extends Binder
{
    private final T service ;

    public ServiceBinder( T service )
    {
        this.service = service ;
    }

    public T getService()
    {
        return service ;
    }
}
