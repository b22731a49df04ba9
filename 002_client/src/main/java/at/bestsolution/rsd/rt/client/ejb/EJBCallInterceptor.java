package at.bestsolution.rsd.rt.client.ejb;

import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;

/**
 * Intercepts the calls of EJB clients
 */
public interface EJBCallInterceptor extends RemoteCallInterceptor {
}
