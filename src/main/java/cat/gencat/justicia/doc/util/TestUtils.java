/*
 * Test-client helpers. getEjb looks up remote beans by provider URL, home class and JNDI name and
 * caches the created instances. randomDocIdSize caches per-name document lists fetched
 * reflectively from such a bean and returns a random entry. The rest build random payloads and
 * request wrappers, check the DadesError in responses, and read or create test files under the
 * shared folder through UtilsGDO. Both caches are static and shared by all callers.
 */
package cat.gencat.justicia.doc.util;

import cat.gencat.justicia.doc.model.xmlbeans.DadesError;
import cat.gencat.justicia.doc.model.xmlbeans.Doc;
import cat.gencat.justicia.doc.model.xmlbeans.DocTFNillable;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

public class TestUtils {

	/**
	 * Keyed by search name; it holds only lists with at least two entries, as fetched by
	 * randomDocIdSize.
	 */
	public static Map<String, List<Object[]>> cacheDocIdSize = Collections.synchronizedMap(new HashMap<String, List<Object[]>>());

	public static class Param {

		public String url;
		public String cls;
		public String jndi;

		public Param(String _url, String _cls, String _jndi) {
			this.url = _url;
			this.cls = _cls;
			this.jndi = _jndi;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Param)) {
				return false;
			}
			Param other = (Param) obj;
			return Objects.equals(url, other.url) && Objects.equals(cls, other.cls) && Objects.equals(jndi, other.jndi);
		}

		@Override
		public int hashCode() {
			return Objects.hash(url, cls, jndi);
		}
	}

	private static Map<Param, Object> cached_ejb = new HashMap<Param, Object>();
	private static final Logger logger = Logger.getLogger(TestUtils.class);

	
	public synchronized static Object getEjb(String url, String cls, String jndi) {

		Param prop = new Param(url, cls, jndi);
		if (cached_ejb.containsKey(prop)) {
			return cached_ejb.get(prop);
		}
		Properties props = new Properties();

		props.put(Context.PROVIDER_URL, prop.url);
		props.put(Context.INITIAL_CONTEXT_FACTORY,
				"weblogic.jndi.WLInitialContextFactory");

		try {
			
			
			// The home class name travels as an extra context property, and the context factory
			// class is fixed.
			props.put("homeInterface",prop.cls);
			InitialContext ini = new InitialContext(props);
			Object pre_ejb = ini.lookup(jndi);
			// The looked-up home object must expose a public no-argument create method; its result
			// is what gets cached.
			Method meth = pre_ejb.getClass().getMethod("create");
			Object ejb = meth.invoke(pre_ejb);
			cached_ejb.put(prop, ejb);
			return ejb;
		} catch (Exception e) {
			// Failures are logged and yield null without caching, so a later call with the same
			// key retries the lookup.
			logger.error(e.getMessage(),e);
			return null;
		}
	}



	public static byte[] randomData(int size) {
		byte b[] = new byte[size];
		Random r = new Random();
		r.nextBytes(b);
		return b;
	}

	@SuppressWarnings("unchecked")
	public synchronized static Object [] randomDocIdSize(String name, Object ejb, PeticioWrapper pet) {
		// On a cache hit pet is ignored; the bean is queried only the first time a name is seen.
		List<Object[]> docs = cacheDocIdSize.get(name);
		if (docs == null) {
			try {
				Method testSearchDocs = ejb.getClass().getMethod("testSearchDocs", String.class, PeticioWrapper.class);
				docs = (List<Object[]>) testSearchDocs.invoke(ejb, name, pet);
			} catch (IllegalArgumentException e) {
				
				logger.error(e.getMessage(),e);
			} catch (IllegalAccessException e) {
				
				logger.error(e.getMessage(),e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(),e);

			} catch (SecurityException e) {
				logger.error(e.getMessage(),e);
				
			} catch (NoSuchMethodException e) {
				
				logger.error(e.getMessage(),e);
			}
			// Any reflective failure above leaves docs null and ends here. Lists with fewer than
			// two entries are also rejected and not cached, so the next call queries again.
			if (docs==null) {
				throw new NumberFormatException("not enough documents!! (null)");
			} else if (docs.size() < 2) {
				throw new NumberFormatException("not enough documents!! " + docs.size());
			}
			cacheDocIdSize.put(name, docs);
		}
		Random randomGenerator = new Random();
		int idx = randomGenerator.nextInt(docs.size());
		return docs.get(idx);
	}

	public static DocTFNillable randomTFNillableDoc(int size) {
		DocTFNillable doc = DocTFNillable.Factory.newInstance();
		doc.setDades(randomData(size));
		doc.setNilNom();
		doc.setNilTipusFitxer();
		return doc;
	}

	/**
	 * The string overloads parse the size with Integer.parseInt, so non-numeric text throws
	 * NumberFormatException.
	 */
	public static DocTFNillable randomTFNillableDoc(String size) {
		return randomTFNillableDoc(Integer.parseInt(size));
		
	}
	
	public static Doc randomDoc(int size) {
		Doc doc = Doc.Factory.newInstance();
		doc.setDades(randomData(size));
		doc.setNilNom();
		doc.setTipusFitxer("text");
		return doc;
	}

	public static Doc randomDoc(String size) {
		return randomDoc(Integer.parseInt(size));
		
	}

	public static String responseTime(Object ob) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// getDeclaredMethod searches only the object's own class, so an inherited getDadesError is
		// not found and NoSuchMethodException propagates.
		Method getDadesError = ob.getClass().getDeclaredMethod("getDadesError");
		if (getDadesError != null) {
			DadesError err = (DadesError) getDadesError.invoke(ob);
			// A non-zero return code is reported as text; otherwise the recorded execution time is
			// returned as a number string.
			if (err.getCodiRetorn() != 0) {
				return "bean returned error " + err.getCodiRetorn();
			} else {
				return Long.toString(err.getExecTime());
			}
		} else {
			return "bean does not have a 'getDadesError' method";
		}
	}


	public static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		InputStream is = new FileInputStream(file);
		try {
			long length = file.length();
			if (length > Integer.MAX_VALUE) {
				// File is too large
			   throw new IOException("file too big");
			}
			byte[] bytes = new byte[(int)length];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so the loop advances offset until the array
			// is full or read returns -1; a short file then fails below.
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "+file.getName());
			}
			return bytes;
		} finally {
			is.close();
		}
	}



/** Creación d'un fitxer de proves en el directori compratit.
 * 
 * @param numBytes Mida del fitxer de proves a generar
 * @param nomFitxer Nom del fitxer
 * @param valorPerOmplir Valor per omplir el fitxer. Per exemple, 0 o 1 -> 0b00000001
 * @return El path on s'ha creat el document 
 * @throws IOException
 */
	public static String crearFitxerProves(int numBytes, String nomFitxer, byte valorPerOmplir) throws IOException {

		// With null subdirectory and user, getRelativePathPujar already creates an empty file
		// under pujardoc/EJCAT with the anonymous prefix. getFileByRelativePath checks that it
		// exists before it is overwritten here.
		String relativePathFitxer = UtilsGDO.getRelativePathPujar(null, null, nomFitxer);
		File fitxerProves = UtilsGDO.getFileByRelativePath(relativePathFitxer);
		
	    byte[] contingutFitxerProves = new byte[numBytes];
	    // Every byte holds the same value; for example, numBytes 3 and valorPerOmplir 1 give 01 01
	    // 01.
	    Arrays.fill(contingutFitxerProves, valorPerOmplir);
	    
	    FileUtils.writeByteArrayToFile(fitxerProves, contingutFitxerProves);

	    return relativePathFitxer;
	}
	
/** Creació d'un fitxer de proves en el directori compratit.
 * 
 * @param subdir Subdirectori des d'on agafar el document
 * @param usuari Usuari que va fer la petició
 * @param contingut Contingut del fitxer
 * @param nomFitxer Nom del fitxer
 * @return El path on s'ha creat el document
 * @throws IOException
 */
	public static String crearFitxerProvesSF(String subdir, String usuari, byte[] contingut, String nomFitxer) throws IOException {

		// Same flow as crearFitxerProves, but the subdirectory and user shape the path and the
		// content is written as given.
		String relativePathFitxer = UtilsGDO.getRelativePathPujar(subdir, usuari, nomFitxer);
		File fitxerProves = UtilsGDO.getFileByRelativePath(relativePathFitxer);

	    FileUtils.writeByteArrayToFile(fitxerProves, contingut);

	    return relativePathFitxer;
	}
		
	public static void assertResult(Object in) throws Exception  {
		// XmlObject responses fail on a non-zero return code, a String fails only when equal to
		// "S", and any other type passes unchecked.
		if (in instanceof XmlObject) {
			Method getDadesError = in.getClass().getDeclaredMethod("getDadesError");
			DadesError err = (DadesError) getDadesError.invoke(in);
			
			if (err.getCodiRetorn() != 0) {
				throw new RuntimeException("failure " +err.getCodiRetorn());
			}
		} else if (in instanceof String) {
			if ("S".equals(in)) { // xapussa...
				throw new RuntimeException("failure " +in);
			}
		}
	}



	/**
	 * Returns a wrapper with fixed test defaults; newPet(docbase) changes only the docbase.
	 */
	public static PeticioWrapper newPet() {
		PeticioWrapper p = PeticioWrapper.Factory.newInstance();
		p.setCodiAplicacioEJusticiaCat("REG");
		p.setNilIdUnitat();
		p.setNomDocbase("GDO");
		p.setNomUsuari("nom usuari");
		return p;
	}
	public static PeticioWrapper newPet(String docbase) {
		PeticioWrapper p = newPet();
		p.setNomDocbase(docbase);
		return p;
	}
}
