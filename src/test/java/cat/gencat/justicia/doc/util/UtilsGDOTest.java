package cat.gencat.justicia.doc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import cat.gencat.justicia.doc.model.xmlbeans.MetaData;

public class UtilsGDOTest {

	@Test
	public void toMetaConverteixElsTipusAcceptats() {
		MetaData m = UtilsGDO.toMeta("mida", Integer.valueOf(42));
		assertEquals("mida", m.getKey());
		assertEquals("42", m.getValue().getStringValue());
		assertEquals("1.5", UtilsGDO.toMeta("k", Double.valueOf(1.5)).getValue().getStringValue());
		assertEquals("true", UtilsGDO.toMeta("k", Boolean.TRUE).getValue().getStringValue());
		assertEquals("text", UtilsGDO.toMeta("k", "text").getValue().getStringValue());
		Calendar c = new GregorianCalendar(2015, Calendar.MAY, 20);
		assertEquals("2015-05-20", UtilsGDO.toMeta("k", c.getTime()).getValue().getStringValue().substring(0, 10));
	}

	@Test
	public void toMetaRefusaNulBuitIAltresTipus() {
		for (Object valor : new Object[] { null, "", Long.valueOf(1) }) {
			try {
				UtilsGDO.toMeta("k", valor);
				fail("acceptat: " + valor);
			} catch (IllegalArgumentException e) {
				// esperat
			}
		}
	}
}
