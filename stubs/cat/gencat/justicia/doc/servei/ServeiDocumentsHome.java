/*
 * Stand-in del home del servei de documents (EJB), només per a les proves i l'exemple (no va al jar).
 * create() retorna un ServeiDocuments que treballa sobre la carpeta arrel donada.
 */
package cat.gencat.justicia.doc.servei;

import java.io.File;

public class ServeiDocumentsHome {

	private final File arrel;

	public ServeiDocumentsHome(File arrel) {
		this.arrel = arrel;
	}

	public ServeiDocuments create() {
		return new ServeiDocuments(arrel);
	}
}
