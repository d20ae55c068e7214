package com.belridor.st12offline;

import android.os.Binder;

/**
 The Binder a bound service returns, handing its client the service itself.
 */
public class ServiceBinder<T> extends Binder {
   private final T service;

   public ServiceBinder(T service) {
      this.service = service;
   }

   public T getService() {
      return service;
   }
}
