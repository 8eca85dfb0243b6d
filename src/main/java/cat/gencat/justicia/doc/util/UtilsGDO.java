package cat.gencat.justicia.doc.util;

import cat.gencat.justicia.common.util.JusticiaSystemException;
import cat.gencat.justicia.doc.model.xmlbeans.MetaData;
import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.XmlDate;
import org.apache.xmlbeans.XmlDouble;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlString;

public class UtilsGDO {

	private static final Logger logger = Logger.getLogger(UtilsGDO.class);
    

    public static final String BAIXAR_DOC = "baixardoc";
    public static final String PUJAR_DOC = "pujardoc";

    public static final String APLICACIO_ANONIMA = "EJCAT";
    public static final String USUARI_ANONIM = "anonymous";
    public static final String DOCUMENT_ANONIM = "document";

    private static final String PREFIX = "%s%d";
    private static final String SUFFIX = "_%s";
    
    private static final int MB_FITXER_SEGUR = 10;

    /**
     * Resolved once at class load from the classpath resource /shared_folder.<entorn>.properties,
     * using LOC when entorn is unset. A missing resource or read error leaves it empty, and every
     * method that needs it then throws IllegalArgumentException.
     */
    public static final String SHARED_FOLDER;
	static {
		
        final String fitxer;
        if (System.getProperty("entorn") == null) {
            fitxer = "/shared_folder.LOC.properties";
        } else {
            fitxer = "/shared_folder."+System.getProperty("entorn")+".properties";
        }
        Properties props = new Properties();
        InputStream stream = UtilsGDO.class.getResourceAsStream(fitxer);
        try {
	        if (stream != null) {
	            props.load(stream);
	        } else {
	            logger.error("fitxer no trobat " + fitxer);
	        }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            // Assigned in finally so the final field gets exactly one value on every path,
            // including after a failed load.
            SHARED_FOLDER = props.getProperty("gdo.shared_folder", "");
	        if (stream != null) {
	            try {
					stream.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
	        }
        }
    }


	/**
	 * Rejects null and the empty string before type dispatch. Only Integer, Double, Boolean,
	 * String and Date are converted; any other type, such as Long, throws
	 * IllegalArgumentException.
	 */
	public static MetaData toMeta(String key, Object value) {
		XmlAnySimpleType o = null;
		if (value==null || "".equals(value)) {
			throw new IllegalArgumentException("passing null " + key);
		}
		
		if (value instanceof Integer) {
			XmlInt np = XmlInt.Factory.newInstance();
			np.setIntValue(((Integer)value).intValue());
			o = np;
		} else if (value instanceof Double) {
			XmlDouble np = XmlDouble.Factory.newInstance();
			np.setDoubleValue(((Double)value).doubleValue());
			o = np;
		} else if (value instanceof Boolean) {
			XmlBoolean np = XmlBoolean.Factory.newInstance();
			np.setBooleanValue((Boolean)value);
			o = np;
		} else if (value instanceof String) {
			XmlString np = XmlString.Factory.newInstance();
			np.setStringValue((String)value);
			o = np;
		} else if (value instanceof Date) {
			XmlDate np = XmlDate.Factory.newInstance();
			np.setDateValue((Date)value);
			o = np;
		}
		
		if (o==null) {
			throw new IllegalArgumentException("cannot convert " + value + " " + value.getClass());
		}
		MetaData m = MetaData.Factory.newInstance();
		m.setKey(key);
		m.setValue(o);
		return m;
	}
	
	/**
     * Metode que retorna el path/nom d'un fitxer en base al nom del subdirectori, el nom d'usuari que esta fent la petició i el nom del document a baixar.
     * Aquest metode es fa servir QUAN ES BAIXA UN FITXER.
     * Donat un subdirectori, un nom d'usuari i un nom de fitxer, aquesta funció crea un fitxer buit al sharedfolder
     * i en retorna el path relatiu, el qual és generat a partir de les seves entrades.
     *
     * @param subdirectori Subdirectori assignat que serà utilitzat per determinar on crear el shared file. Pot ser null o estar buit.
     * @param nomUsuari Nom usuari amb el que s'està fent la petició.
     * @param nomFitxer Nom inicial del document. La part final contindrà aquest valor mes alguns caracters.
     * @return el path relatiu al sharedfolder del fitxer creat
     */
    public static String getRelativePathBaixar(String subdirectori, String nomUsuari, String nomFitxer){
    	logger.info("getRelativePathBaixar(): subdirectori=" + subdirectori + ", nomUsuari=" + nomUsuari + ", nomFitxer=" + nomFitxer);
        return getRelativePath(subdirectori, nomUsuari, nomFitxer, true);
    }
    
    /**
     * Metode que retorna el path/nom d'un fitxer en base al nom del subdirectori, el nom d'usuari que esta fent la petició i el nom del document.
     * Aquest metode es fa servir QUAN ES POSA UN FITXER.
     * Donat un subdirectori, un nom d'usuari i un nom de fitxer, aquesta funció crea un fitxer buit al sharedfolder
     * i en retorna el path relatiu, el qual és generat a partir de les seves entrades.
     *
     * @param subdirectori Subdirectori assignat que serà utilitzat per determinar on crear el shared file. Pot ser null o estar buit.
     * @param nomUsuari Nom usuari amb el que s'està fent la petició.
     * @param nomFitxer Nom inicial del document. La part final contindrà aquest valor mes alguns caracters.
     * @return el path relatiu al sharedfolder del fitxer creat
     */
    public static String getRelativePathPujar(String subdirectori, String nomUsuari, String nomFitxer){
    	logger.info("getRelativePathPujar(): subdirectori=" + subdirectori + ", nomUsuari=" + nomUsuari + ", nomFitxer=" + nomFitxer);
        return getRelativePath(subdirectori, nomUsuari, nomFitxer, false);
    }
    
    /**
     * Donat un subdirectori, un nom d'usuari i un nom de fitxer, aquesta funció crea un fitxer buit al sharedfolder
     * i en retorna el path relatiu, el qual és generat a partir de les seves entrades.
     *
     * @param subdirectori Subdirectori assignat que serà utilitzat per determinar on crear el shared file. Pot ser null o estar buit; en aquest cas es fa servir APLICACIO_ANONIMA.
     * @param nomUsuari Nom usuari amb el que s'està fent la petició. Es fa servir com a prefix del nom del fitxer.
     * @param nomFitxer Nom inicial del document. La part final contindrà aquest valor mes alguns caracters.
     * @param isBaixarDoc Indica si la funcio es utilitzada per baixar un fitxer
     * @return el path relatiu al sharedfolder del fitxer creat
     */
    private static String getRelativePath(String subdirectori, String nomUsuari, String nomFitxer, boolean isBaixarDoc){
        long milliseconds=System.currentTimeMillis();

        // normalize returns null for paths that climb above their root, and that case is caught by
        // the check below.
        String sharedFolderNorm = FilenameUtils.normalize(SHARED_FOLDER);
        
        // A subdirectory that climbs above its root also normalizes to null and falls back to
        // APLICACIO_ANONIMA.
        String subdirNorm = FilenameUtils.normalizeNoEndSeparator(subdirectori);
        String nomUsuariNorm = nomUsuari;
        // getName keeps only the last path element, so nomFitxer cannot add directories. For
        // example, "a/../b.pdf" becomes "b.pdf".
        String nomFitxerNorm = FilenameUtils.getName(nomFitxer);

        String operacio;

        if (isBaixarDoc) {
        	operacio = BAIXAR_DOC;
        } else {
        	operacio = PUJAR_DOC;
        }

        if (sharedFolderNorm == null || sharedFolderNorm.length() == 0) {
 	         throw new IllegalArgumentException("No s'ha trobat sharedFolder.");
         }
        
        // Si el subdirNorm es null o buit l'assignem a APLICACIO_ANONIMA.
        if (subdirNorm != null && subdirNorm.length() != 0) {
        	// Appending a separator makes getPath keep the whole subdirectory. getPath also drops
        	// any root prefix, so "/app/x" becomes "app/x/" and stays relative.
        	subdirNorm = FilenameUtils.getPath(subdirNorm.concat(File.separator));
        	if (subdirNorm == null || subdirNorm.length() == 0 || File.separator.equals(subdirNorm)) {
        		// Si el path es buit o és només el separador assignar el valor APLICACIO_ANONIMA
        		subdirNorm = APLICACIO_ANONIMA;
        	}
        } else {
        	subdirNorm = APLICACIO_ANONIMA;
        }
    	
        if (nomUsuariNorm == null || nomUsuariNorm.length() == 0) {
        	nomUsuariNorm = USUARI_ANONIM;
        } else {
        	// Si el nomUsuari te caracters '/' o '\', els reemplazem per '_'
        	nomUsuariNorm = nomUsuariNorm.replaceAll("/|\\\\", "_");
        }

        if (nomFitxerNorm == null || nomFitxerNorm.length() == 0) {
        	nomFitxerNorm = DOCUMENT_ANONIM;
        }
        
        // Montem l'estructura del directori (part relativa) + verifiquem existencia
        String path = FilenameUtils.concat(operacio, subdirNorm);
        File f = new File(FilenameUtils.concat(sharedFolderNorm, path));
        // Checked with canonical paths before any directory is created.
        comprovarDinsSharedFolder(sharedFolderNorm, f);
        
        if (!f.exists()) {
            try{
                if("S".equals(System.getProperty("entornFMO"))) {
                    crearDirectoryJDK7(f);
                }else{
                    FileUtils.forceMkdir(f);
                }
               
            }catch(Exception e){
                logger.error(e.getMessage(),e);
                throw new JusticiaSystemException(e);
            }
        }
        File tempFile=null;
        // Intentar crear el FILE tres vegades.
        int numIntents = 3;

        // The file name becomes user + milliseconds + random digits from createTempFile + "_" +
        // file name. For example, "anonymous42", random digits and "_informe.pdf". The millisecond
        // digits keep the prefix over the three characters createTempFile requires.
        final String prefix = String.format(PREFIX, nomUsuariNorm, milliseconds);
        final String suffix = String.format(SUFFIX, nomFitxerNorm);
        // Up to three attempts, and success sets numIntents to 0 to leave the loop. The third
        // failure throws, so tempFile is never null at the return.
        do{
        	try{
        		numIntents--;
                tempFile = File.createTempFile(prefix,suffix , f);
                numIntents=0;
                if("S".equals(System.getProperty("entornFMO"))) {
                    donarPermisosFileJDK7(tempFile);
                }
         
            }catch(IOException e){
               if (numIntents <= 0) {
                   throw new JusticiaSystemException(e);
               }
            }
        }while(numIntents>0);
        
    	// String retornat: pathRelatiu
        return FilenameUtils.concat(path, tempFile.getName());
    }

    
    /**
     * In the DES environment with entornFMO "S", read, write and execute for everyone are set on
     * the leaf directory only. Parents created by mkdirs keep default permissions.
     */
    protected static void crearDirectoryJDK7(File f) throws Exception {
        if (! f.exists()) {
            f.setExecutable(true,false);
            f.setReadable(true,false);
            f.setWritable(true,false);
            f.mkdirs();
            if("S".equals(System.getProperty("entornFMO")) && "DES".equals(System.getProperty("entorn"))) {
                Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
                perms.add(PosixFilePermission.OWNER_READ);
                perms.add(PosixFilePermission.OWNER_WRITE);
                perms.add(PosixFilePermission.OWNER_EXECUTE);
                perms.add(PosixFilePermission.GROUP_READ);
                perms.add(PosixFilePermission.GROUP_WRITE);
                perms.add(PosixFilePermission.GROUP_EXECUTE);
                perms.add(PosixFilePermission.OTHERS_READ);
                perms.add(PosixFilePermission.OTHERS_WRITE);
                perms.add(PosixFilePermission.OTHERS_EXECUTE);
                Files.setPosixFilePermissions(Paths.get(f.getAbsolutePath()),perms);
            }
        }
    }
    
    /**
     * Read and write for owner, group and others, without execute, and only in the DES environment
     * with entornFMO "S".
     */
    protected static void donarPermisosFileJDK7(File f) throws IOException {
        if("S".equals(System.getProperty("entornFMO")) && "DES".equals(System.getProperty("entorn"))) {
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_WRITE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_WRITE);
            Files.setPosixFilePermissions(Paths.get(f.getAbsolutePath()),perms);
        }
    }

    /**
     * Metode que valida un nom de fitxer i el retorna en forma d'objecte File.
     * La validacio consisteix en comprobar que el fitxer existeix al shared folder i que el seu contingut es llegible. 
     * @param relativePathFitxer Nom del fitxer amb el que es generara l'objecte File en base al directori del 
     * 							sharedFolder corresponent i el relativePathFitxer ja existent. El relativePathFitxer 
     * 							pot contenir o no el directori en el que stindrà (creat).
     * @return Fitxer file creat unicament en els casos on el fitxer existeixi i el seu contingut sigui llegible.
     */
    public static File getFileByRelativePath(String relativePathFitxer) {
		return getFileByRelativePath(relativePathFitxer, true);
	}
    
    /***
     * Metode que retorna obtenir un objecte File a partir d'un path relatiu.
     * @param relativePathFitxer Nom del fitxer amb el que es generara l'objecte File en base al directori del 
     * 							sharedFolder corresponent i el relativePathFitxer ja existent. El relativePathFitxer 
     * 							pot contenir o no el directori en el que stindrà (creat).
     * @param validaExisteix Indica si valida que el fitxer existeixi o no 
     * @return Objecte File amb el path relatiu; si es valida, nomes si el fitxer existeix i es pot llegir.
     */
    public static File getFileByRelativePath(String relativePathFitxer, boolean validaExisteix) {
    	String sharedFolderNorm=FilenameUtils.normalize(SHARED_FOLDER);
		if (sharedFolderNorm != null && sharedFolderNorm.length() != 0) {
			// getPath drops any root prefix, so the directory part is always joined under the
			// shared folder. concat returns null when ".." climbs too far.
			String relativePathFitxerNorm = FilenameUtils.getPath(relativePathFitxer);
			String fullPathDir = FilenameUtils.concat(sharedFolderNorm, relativePathFitxerNorm);
			if (fullPathDir == null) {
				throw new IllegalArgumentException("La ruta no és vàlida: " + relativePathFitxer);
			}

			File file = new File(fullPathDir, FilenameUtils.getName(relativePathFitxer));
			// The containment check runs even when existence is not validated.
			comprovarDinsSharedFolder(sharedFolderNorm, file);
			if (validaExisteix) {
				if (file.exists() && file.canRead() && file.isFile()) {
					return file;
				} else {
					throw new IllegalArgumentException("No s'ha trobat el document a la ruta: " + file.getPath());
				}
			} else {
		        return file;
			}
		} else {
	         throw new IllegalArgumentException("No s'ha trobat el shared folder.");
		}
	}


    /**
     * Canonical paths resolve "." and "..", and on most platforms symbolic links too. Comparing
     * against base plus separator stops a sibling such as "/shared2" from matching base "/shared".
     * An IOException is rethrown as IllegalArgumentException.
     */
    private static void comprovarDinsSharedFolder(String sharedFolderNorm, File file) {
        try {
            String base = new File(sharedFolderNorm).getCanonicalPath();
            String target = file.getCanonicalPath();
            String baseAmbSeparador = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(baseAmbSeparador)) {
                throw new IllegalArgumentException("La ruta és fora del shared folder: " + file.getPath());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Si el fitxer supera el valor MB_FITXER_SEGUR indica que s'ha tractat un fitxer gran en els logs.
     * @param classs Classe on se solicita la petició log
     * @param bytes byte[] on està el document
     */
    public static void logMidaFitxerSegur(final Class<?> classs, byte[] bytes) {

        if(bytes != null) {
            // A null array logs nothing. The method name is empty and no request is passed, so the
            // audit part has empty fields.
            logMidaFitxerSegur(classs, "", null, bytes.length);
        }
    }

    /**
     * Si el fitxer supera el valor MB_FITXER_SEGUR indica que s'ha tractat un fitxer gran en els logs.
     * @param classs Classe on se solicita la petició log
     * @param method Nom del mètode on s'ha tractat el fitxer
     * @param in Objecte PeticioWrapper. 
     * @param lengthBytes Mida del document en bytes
     */
    public static void logMidaFitxerSegur(final Class<?> classs, final String method,
    									   final PeticioWrapper in, final long lengthBytes) {

        // The threshold is 10 * 1024 * 1024 = 10485760 bytes, and the test is strictly greater.
        // The logged size is truncated to whole MB, so 15,000,000 bytes logs 14 MB.
        if(lengthBytes > (MB_FITXER_SEGUR * 1024 * 1024)) {

            String usuari = null;
            if(in != null) {
                usuari = in.getNomUsuari();
            }

            Logger.getLogger(classs).error(extreureAuditWrapper(in) +
                    "MIDA_FITXER_SEGUR a "+method+"||"+
                    "S'ha tractat un fitxer de: "+lengthBytes/1024/1024+" MB." +
                    "||usuari=" + usuari);
        }
    }

    /**
     * Always ends with "||" so the log text that follows is delimited. A null wrapper or null
     * fields give empty values, as in "aplicacio=||idUnitat=||".
     */
    public static String extreureAuditWrapper(PeticioWrapper wrapper){
        //Format: aplicacio=yyyy||idUnitat=zzzz||
        if(wrapper==null){
            return "aplicacio=||idUnitat=||";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("aplicacio=");
        if(wrapper.getCodiAplicacioEJusticiaCat()!=null){
            buf.append(wrapper.getCodiAplicacioEJusticiaCat());
        }
        buf.append("||idUnitat=");
        if(wrapper.getIdUnitat()!=null){
            buf.append(wrapper.getIdUnitat());
        }

        buf.append("||");

        return buf.toString();
    }

}
