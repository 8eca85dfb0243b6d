package cat.gencat.justicia.common.util;

/**
 * Error de sistema no controlat, creat a partir de la causa que l'ha provocat.
 */
public class JusticiaSystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JusticiaSystemException(Throwable cause) {
		super(cause);
	}
}
