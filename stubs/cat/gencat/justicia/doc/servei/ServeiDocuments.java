/*
 * Stand-in del bean del servei de documents, només per a les proves i l'exemple (no va al jar).
 * Els documents d'un docbase són els fitxers de la carpeta <arrel>/<nomDocbase>.
 */
package cat.gencat.justicia.doc.servei;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cat.gencat.justicia.doc.model.xmlbeans.PeticioWrapper;

public class ServeiDocuments {

	private final File arrel;

	ServeiDocuments(File arrel) {
		this.arrel = arrel;
	}

	/**
	 * Retorna {nom del document, mida en bytes} per a cada fitxer del docbase de la petició el nom
	 * del qual conté name.
	 */
	public List<Object[]> testSearchDocs(String name, PeticioWrapper pet) {
		List<Object[]> docs = new ArrayList<Object[]>();
		File[] fitxers = new File(arrel, pet.getNomDocbase()).listFiles();
		if (fitxers != null) {
			for (File f : fitxers) {
				if (f.isFile() && f.getName().contains(name)) {
					docs.add(new Object[] { f.getName(), f.length() });
				}
			}
		}
		return docs;
	}
}
