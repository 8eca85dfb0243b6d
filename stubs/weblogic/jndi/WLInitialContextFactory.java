/*
 * Stand-in de la factoria JNDI de WebLogic, només per a les proves i l'exemple (no va al jar):
 * un context de noms en memòria d'aquesta màquina per a cada URL de proveïdor. bind hi desa un
 * objecte i lookup el retorna o llança NameNotFoundException; no ofereix res més.
 */
package weblogic.jndi;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {

	private static final Map<String, Context> contexts = new HashMap<String, Context>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		String url = String.valueOf(environment.get(Context.PROVIDER_URL));
		synchronized (contexts) {
			Context context = contexts.get(url);
			if (context == null) {
				context = new ContextMemoria();
				contexts.put(url, context);
			}
			return context;
		}
	}

	/** InitialContext en mode lazy: no busca cap factoria, només serveix bind i lookup. */
	private static class ContextMemoria extends InitialContext {

		private final Map<String, Object> objectes = new ConcurrentHashMap<String, Object>();

		ContextMemoria() throws NamingException {
			super(true);
		}

		@Override
		public void bind(String name, Object obj) {
			objectes.put(name, obj);
		}

		@Override
		public Object lookup(String name) throws NamingException {
			Object obj = objectes.get(name);
			if (obj == null) {
				throw new NameNotFoundException(name);
			}
			return obj;
		}
	}
}
